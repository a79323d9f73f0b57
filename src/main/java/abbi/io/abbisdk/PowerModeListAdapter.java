/*
 * Builds list rows for screen entries. Each row shows a status image chosen by the entry's flag, a
 * title over a description, and a checkbox whose state comes from a map of selected keys. A row is
 * built in code the first time, and recycled rows are bound again by finding their child views by
 * id. The titleView, subtitleView, imageView and checkBox fields are overwritten on every getView
 * call, so they always refer to the row currently being bound.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;

import fr.minetor.pro.R;

import java.util.HashMap;
import java.util.List;

public class PowerModeListAdapter extends SearchableAdapter {

    /**
     * The selection map is kept by reference, so changes the caller makes to it show the next time
     * a row is bound.
     */
    public PowerModeListAdapter(Context c, List<? extends ScreenEntry> items, HashMap<Long, Boolean> keysSelectedMap) {
        super(c, items);
        this.selectedMap = keysSelectedMap;
    }

    @Override
    public View getView(int index, View row, ViewGroup parent) {
        // A row is built only when the list supplies no recycled view.
        if (row == null) {
            int margin = WindowViewUtils.dpToPx(5);
            RelativeLayout tableRow = new RelativeLayout(context);
            // Blocking descendant focus, together with the non-focusable, non-clickable children
            // below, lets the list row itself receive item clicks.
            tableRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Horizontal padding is 7 raw pixels, while vertical padding is 5 dp converted to
            // pixels.
            tableRow.setPadding(7, margin, 7, margin);

            LinearLayout internalLayout = new LinearLayout(context);
            internalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout imageLinearLayout =  new LinearLayout(context);
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            int padding = WindowViewUtils.dpToPx(15);
            imageLinearLayout.setPadding(padding,padding, padding, padding);
            imageLayoutParams.gravity = Gravity.LEFT;
            // This second assignment replaces LEFT, so the image container ends up centred.
            imageLayoutParams.gravity = Gravity.CENTER;
            imageLinearLayout.setLayoutParams(imageLayoutParams);
            imageView = new ImageView(context);
            // Every child gets an id so that the recycled-row branch below can find it again.
            imageView.setId(R.id.abbi_walk_power_mode_image_view);
            imageLinearLayout.addView(imageView);

            LinearLayout textLinearLayout = new LinearLayout(context);
            ViewGroup.LayoutParams textLayoutParams = new ViewGroup.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            textLinearLayout.setOrientation(LinearLayout.VERTICAL);
            textLinearLayout.setPadding(margin, 0, margin, 0);

            textLinearLayout.setLayoutParams(textLayoutParams);
            titleView = new TextView(context);
            titleView.setFocusable(false);
            titleView.setFocusableInTouchMode(false);
            titleView.setClickable(false);
            titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
            // Placeholder text, replaced by the entry's title during binding.
            titleView.setText("title");
            try {
                // Layout-direction calls are wrapped in a Throwable catch that only logs, so a
                // failure does not stop the row from being built.
                ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                SynoTorLog.error(e.getMessage());
            }
            titleView.setTextColor(Color.parseColor(ThemeConstants.colorDarkGray));
            titleView.setTextSize(20);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(titleParams);

            textLinearLayout.addView(titleView);

            subtitleView = new TextView(context);
            subtitleView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
            subtitleView.setPadding(0, margin / 2, 0, 0);
            subtitleView.setText("type");
            subtitleView.setTextColor(Color.parseColor(ThemeConstants.colorTranslucentGray));
            subtitleView.setTextSize(12);
            RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
            subtitleView.setLayoutParams(subtitleParams);

            textLinearLayout.addView(subtitleView);

            internalLayout.addView(imageLinearLayout);
            internalLayout.addView(textLinearLayout);
            internalLayout.setGravity(Gravity.CENTER_VERTICAL);

            RelativeLayout.LayoutParams tableLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            try {
                tableRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                tableRow.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable e) {
                SynoTorLog.error(e.getMessage());
            }
            // Keeps the image-and-text block to the left of the checkbox by id; RelativeLayout
            // resolves the rule at layout time, so it works even though the checkbox is added
            // afterwards.
            tableLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            tableLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            internalLayout.setLayoutParams(tableLayoutParams);
            // The margins are set after setLayoutParams but on the same params object, so they
            // still apply.
            tableLayoutParams.setMargins(0, 0, margin, 0);
            tableRow.addView(internalLayout);

            checkBox = new AppCompatCheckBox(context, null);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
            checkBox.setPadding(margin, margin, margin * 2, margin);
            RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            checkboxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            checkBox.setLayoutParams(checkboxParams);

            // The checkbox cannot be clicked or focused, so its state changes only through
            // selectedMap when the row is bound.
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);
            // A negative state attribute matches its absence, so the first colour tints unchecked
            // boxes and the second tints checked ones.
            ColorStateList colorStates = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.parseColor(ThemeConstants.colorSilver), Color.parseColor(ThemeConstants.colorAzure)
                    }
            );
            checkBox.setButtonTintList(colorStates);
            tableRow.addView(checkBox);

            row = tableRow;
        } else {

            // A recycled row already has its views; they are found by the ids assigned when it was
            // built.
            titleView = row.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            subtitleView = row.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            imageView = row.findViewById(R.id.abbi_walk_power_mode_image_view);
            checkBox = row.findViewById(R.id.abbi_walk_power_mode_check_box_view);
        }

        // Binding runs for both new and recycled rows, so every visible field is reset for the
        // entry at this index.
        ScreenEntry surveyRecord = items.get(index);
        if (titleView != null)
            titleView.setText(surveyRecord.title);
        if (subtitleView != null)
            subtitleView.setText(surveyRecord.description);
        if (imageView != null)
            imageView.setImageDrawable(createBackground((surveyRecord.flag) ? "#FF00EB97" : "#FFFF6060"));
        if(selectedMap != null && checkBox != null){
            // Long.parseLong throws for a null or non-numeric key, and nothing here catches it.
            // The box is checked only when the map has the key mapped to true; for example, key
            // "42" with {42L: false} stays unchecked.
            Long key = Long.parseLong(surveyRecord.key);
            checkBox.setChecked(selectedMap.containsKey(key) && selectedMap.get(key) != null && selectedMap.get(key));
        }
        return row;
    }
}
