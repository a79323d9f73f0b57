package abbi.io.abbisdk;

/**
 * An ImageTarget for a single view (ImageView, CtaButton...), held weakly as every ImageTarget is;
 * when the view is gone by the time the bitmap arrives, getTarget()/get() return null and the
 * bitmap is dropped.
 */
public abstract class WeakTarget<T> extends ImageTarget<T> {

    public WeakTarget(T view) {
        super(view);
    }
}
