/*
 * A single-choice form question as a radio group, whose value is the position of the checked
 * button among its children. It listens to its own check changes. Each change marks the question
 * answered, notifies the value listener, then stores the new value on the linked InputQuestion.
 * Both links are weak references, so they do not keep the listener or question alive.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.lang.ref.WeakReference;

public class RadioInputGroup extends RadioGroup implements FormWidget, RadioGroup.OnCheckedChangeListener {
    public long ctaId;
    public boolean mandatory = false;
    public boolean answered = false;
    public WeakReference<InputQuestion> inputWidget;
    public WeakReference<ValueChangeListener> listener;

    /**
     * Only a mandatory group can fail, and only until some button has been checked.
     */
    @Override
    public boolean isValid() {
        if(mandatory){
            return answered;
        }

        return true;
    }

    @Override
    public void setWidget(InputQuestion widget) {
        this.inputWidget = new WeakReference<>(widget);
    }

    @Override
    public void setListener(ValueChangeListener listener){
        this.listener = new WeakReference<>(listener);
    }


    /**
     * setValue also ends up here, because checking a button fires this listener, so a restored
     * value counts as an answer.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        answered = true;

        if(this.listener != null && this.listener.get() != null){
            this.listener.get().onValueChanged(this);
        }

        if(this.inputWidget != null && this.inputWidget.get() != null){
            this.inputWidget.get().value = this.getValue();
        }
    }

    @Override
    public String getType() {
        return "radio";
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
     * Returns the child index, not the view id: with three buttons and the second checked the
     * result is 1; with none checked it is -1.
     */
    @Override
    public Object getValue() {
        int id = -1;
        if(this.getCheckedRadioButtonId() != -1) {
            try {
                id = this.indexOfChild(this.findViewById(this.getCheckedRadioButtonId()));
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }

        return id;
    }

    /**
     * The value's text must be an integer child index; null and -1 are ignored, while a
     * non-number, an out-of-range index or a child that is not an AppCompatRadioButton is logged
     * and skipped.
     */
    @Override
    public void setValue(Object value) {
        if(value == null){
            return;
        }

        try {
            int i = Integer.parseInt(value.toString());

            if (i != -1) {
                AppCompatRadioButton radioButton = (AppCompatRadioButton)this.getChildAt(i);
                radioButton.setChecked(true);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to setValue " + e.getMessage());
        }
    }

    public RadioInputGroup(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }
}
