package abbi.io.abbisdk;

/**
 * A view that a form enables or disables (and dims) as its inputs become valid or not.
 */
public interface EnableableView {

    void setIsEnabled(boolean enabled);
}
