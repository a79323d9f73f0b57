package abbi.io.abbisdk;

/**
 * A CtaListener that also collects a form: its input widgets report each new value, and the
 * views that submit the form are registered so they can be enabled only while the input is valid.
 */
public interface ValueChangeListener extends ActionHandler.CtaListener {

    /** A bound widget has a new value. */
    void onValueChanged(FormWidget widget);

    /** A widget was built for the form; the listener binds itself to it. */
    void onWidgetBound(FormWidget widget);

    /** A view whose CTA is "abbi://submit". */
    void registerSubmitView(EnableableView view);
}
