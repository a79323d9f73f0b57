package abbi.io.abbisdk;

/**
 * An input of a native survey form (text field, radio group, checkbox group, rating). It reports
 * changes to its ValueChangeListener and mirrors its value into the InputQuestion it was built
 * from.
 */
public interface FormWidget {

    void setListener(ValueChangeListener listener);

    void setWidget(InputQuestion widget);

    void setValue(Object value);

    Object getValue();

    /** The answer kind used in the stored key: "text", "radio", "checkbox", "rate". */
    String getType();

    long getCtaId();

    /** False while a mandatory input has no answer. */
    boolean isValid();
}
