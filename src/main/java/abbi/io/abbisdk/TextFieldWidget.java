/*
 * EditText form field that watches its own text: after every change it notifies the registered
 * ValueChangeListener and writes the current text into the attached InputQuestion's value. Both
 * are held weakly, so the field does not keep them alive and skips them once they are collected.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;

public class TextFieldWidget extends AppCompatEditText implements FormWidget, TextWatcher {
    public WeakReference<ValueChangeListener> listenerRef;
    public WeakReference<InputQuestion> widgetRef;
    public boolean mandatory = false;
    public long ctaId;
    public TextFieldWidget(Context context) {
        super(context, null);
        // Registering itself here means every edit, including programmatic setText, reaches
        // afterTextChanged.
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onValueChanged(this);
        if (widgetRef != null && widgetRef.get() != null)
            widgetRef.get().value = getValue();
    }

    @Override
    public void setListener(ValueChangeListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Null is ignored; any other value is shown through toString. setText then fires
     * afterTextChanged, so the listener and the question are updated as well.
     */
    @Override
    public void setValue(Object value) {
        if (value != null)
            setText(value.toString());
    }

    @Override
    public void setWidget(InputQuestion widget) {
        widgetRef = new WeakReference<>(widget);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    /**
     * An optional field is always valid; a mandatory one needs non-empty text.
     */
    @Override
    public boolean isValid() {
        return !mandatory || !TextUtils.isEmpty(getText().toString());
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public String getType() {
        return "text";
    }
}
