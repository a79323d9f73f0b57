/*
 * A form widget that stores the checked states of its checkboxes as a comma-separated list of
 * booleans. Each check change rebuilds the answers array in checkBoxes order, updates
 * hasSelection, notifies the listener and writes the serialized value into the linked
 * InputQuestion. setValue goes the other way: it parses such a string back into checked states by
 * position. The listener and the question are held through weak references, so each is updated
 * only while it is still reachable.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckboxGroupWidget extends LinearLayout implements FormWidget, CheckBox.OnCheckedChangeListener{
    public boolean mandatory = false;
    public JSONArray answers;
    public long ctaId;
    public WeakReference<ValueChangeListener> listenerRef;
    public WeakReference<InputQuestion> widgetRef;
    public boolean hasSelection = false;


    @Override
    public boolean isValid() {
        // A non-mandatory group is always valid. A mandatory one is valid only if at least one box
        // was checked as of the last change.
        return !mandatory || hasSelection;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    public String getValue() {

        // Strips the JSON brackets, so [true,false] becomes "true,false". Before any change,
        // answers is null and the result is "".
        return answers != null ? answers.toString().replace("[","").replace("]","") : "" ;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(ValueChangeListener listener) {
        this.listenerRef = new WeakReference<ValueChangeListener>(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public List<AppCompatCheckBox> checkBoxes = new ArrayList<>();

    public CheckboxGroupWidget(Context context) {
        super(context);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The state is rebuilt from every box, not only the one that changed, so answers and
        // hasSelection always match all boxes.
        this.hasSelection = false;
        answers = new JSONArray();
        for (AppCompatCheckBox checkbox : checkBoxes) {
            if(checkbox.isChecked()) {
                this.hasSelection = true;
            }
            answers.put(checkbox.isChecked());
        }

        if(listenerRef != null && listenerRef.get() != null){
            listenerRef.get().onValueChanged(this);
        }
        if(widgetRef != null && widgetRef.get() != null){
            widgetRef.get().value = getValue();
        }

    }

    @Override
    public void setValue(Object value) {
        if(value == null)
            return;
        try {
            // Accepts the bare "true,false" form that getValue produces by adding the missing
            // brackets before parsing.
            if(!value.toString().startsWith("[")){
                value = "["+value;
            }
            if(!value.toString().endsWith("]")){
                value = value+"]";
            }
            JSONArray array = new JSONArray(value.toString());
            for (int i = 0; i < array.length(); i++) {
                // Entries apply to boxes by position. An entry past the last checkbox throws, and
                // the catch below logs it, leaving the earlier boxes already set.
                checkBoxes.get(i).setChecked(array.getBoolean(i));
            }
        }catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void setWidget(InputQuestion serverWidget) {
        widgetRef = new WeakReference<>(serverWidget);
    }
}
