/*
 * Backs an Android list of promotions and builds every row in code. The constructor makes
 * promotions, filteredPromotions and initialPromotions one shared list and keeps allPromotions as
 * a separate copy. filter rebuilds that shared list from allPromotions, so getCount, getItem and
 * getView then see the result. getView either builds a row with createRowLayout or looks up a
 * recycled row's children by id, storing them in the adapter's view fields, then binds the
 * promotion at that position. The mode fixed at construction decides which parts a row has (icon,
 * type line, check box, button) and which of them are bound.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;

import fr.minetor.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import n.o.t.i.f.e.e.d$$ExternalSyntheticCheckNotZero0;

public class PromotionListAdapter extends BaseAdapter {

    public Context context;
    public int mode;

    /**
     * These view fields always hold the children of the row currently being built or bound;
     * getView reassigns them before each bind, so they are only meaningful inside that call.
     */
    public AppCompatCheckBox checkBox = null;
    public Button showButton = null;
    public ArrayList<WMPromotionObject> promotions; //will be used to show in the Listview
    public ArrayList<WMPromotionObject> filteredPromotions; //will be fill when search for promotions
    public ArrayList<WMPromotionObject> initialPromotions; //will be initialized when initialize promotions
    public ArrayList<WMPromotionObject> snapshotPromotions;

    public ArrayList<WMPromotionObject> allPromotions; //copy of all promotions, used as the source when filtering
    public final HashMap<String, Boolean> checkedStates; //checked state per promotion id
    public TextView  titleView;

    public TextView typeView;
    public ImageView imageView;

    /**
     * The promotions list and checkedStates are kept by reference, not copied, so changes the
     * caller makes to checkedStates show up on the next bind.
     */
    public PromotionListAdapter(Context context, ArrayList<WMPromotionObject> promotions
            , int mode, HashMap<String, Boolean> checkedStates) {
        super();
        this.context = context;
        this.promotions = promotions;
        // Both aliases point at the same list object as promotions, so clearing or filling
        // filteredPromotions changes what the list displays.
        this.filteredPromotions = promotions;
        this.initialPromotions = promotions;
        this.snapshotPromotions = new ArrayList<>(this.filteredPromotions);
        // A separate copy, so clearing the shared list in filter does not lose the full set it
        // refills from.
        this.allPromotions = new ArrayList<>(this.filteredPromotions);

        this.mode = mode;
        this.checkedStates = checkedStates;
    }
    /**
     * Matching uses the default locale, and an empty string restores every promotion from
     * allPromotions.
     */
    public void filter(String text)
    {
        text = text.toLowerCase(Locale.getDefault());
        filteredPromotions.clear();
        if (text.length() == 0) {
            filteredPromotions.addAll(allPromotions);
        }
        else {
            for (WMPromotionObject prom : allPromotions) {

                // Matches on the lowercased name or on the raw id; e.g. text "Sale" becomes "sale"
                // and matches the name "Spring SALE", while the id is compared unchanged against
                // the lowercased text.
                if ( prom.mName != null && prom.mName.toLowerCase(Locale.getDefault()).contains(text) ||
                        prom.mPromotionId.contains(text)) {
                    filteredPromotions.add(prom);
                }
            }
        }
        // Needed so the ListView re-reads getCount and redraws after the shared list changed.
        notifyDataSetChanged();
    }
    /**
     * Returns a new list and leaves filteredProms untouched; filters holds display labels compared
     * as strings.
     */
    public final ArrayList<WMPromotionObject> filterByType(ArrayList<WMPromotionObject> filteredProms, ArrayList filters)
    {
        ArrayList<WMPromotionObject> un = new ArrayList<WMPromotionObject>();
        for (WMPromotionObject prom : filteredProms) {
            // Promotions whose mCls is 0 are never kept, whatever the filters.
            if(prom.mCls!=0)
            {
                // Each label is tied to mCls values through
                // ABBIFlags$EnumUnboxingSharedUtility.equals: 3, 2, 1 and 7 for the first four
                // labels, and either 8 or 6 for "Survey".
                if(filters.contains("Smart Walk-Thru")&&(ABBIFlags$EnumUnboxingSharedUtility.equals(prom.mCls, 3))||
                        filters.contains("Walk-Thru")&&(ABBIFlags$EnumUnboxingSharedUtility.equals(prom.mCls, 2))||
                        filters.contains("ShoutOut")&&(ABBIFlags$EnumUnboxingSharedUtility.equals(prom.mCls, 1))||
                        filters.contains("Launcher")&&(ABBIFlags$EnumUnboxingSharedUtility.equals(prom.mCls, 7))||
                        filters.contains("Survey")&&(ABBIFlags$EnumUnboxingSharedUtility.equals(prom.mCls, 8)||ABBIFlags$EnumUnboxingSharedUtility.equals(prom.mCls, 6))   ) {
                    un.add(prom);
                }
            }

        }
        return un;
    }
    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // An empty or null id gives 0; otherwise the id must be a decimal long, or Long.parseLong
        // throws NumberFormatException.
        return TextUtils.isEmpty(promotions.get(position).mPromotionId) ?0:Long.parseLong(promotions.get(position).mPromotionId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Any failure while binding is only logged, and the row is still returned in whatever
        // state it reached.
        try {

            if (convertView == null) {
                convertView = createRowLayout();
            } else {

                // Recycled rows are re-scanned by id; in a mode that never adds a check box or
                // button, findViewById returns null and those fields become null.
                this.titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);

                this.typeView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

                this.imageView =  convertView.findViewById(R.id.abbi_walk_power_mode_image_view);

                this.checkBox = convertView.findViewById(R.id.abbi_walk_power_mode_check_box_view);

                this.showButton = convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);

            }

            WMPromotionObject promotion = promotions.get(position);


            if (promotion != null) {
                String activeColor = "#FF00EB97";// green
                String inActiveColor = "#FFFF6060";// red
                if (titleView != null) {
                    titleView.setText(promotion.mName);
                }
                // Mode 4 rows have no icon or type line, so only the title and check box are
                // bound.
                if (mode != 4)
                {
                    // Clearing first keeps a recycled row from showing the previous promotion's
                    // type when this one has mCls 0.
                    if (typeView != null && ((mode == 2) || (mode == 1))) {
                        typeView.setText("");
                    }
                    if (((mode == 2) || (mode == 1))
                    && promotion.mCls != 0) {
                    if (typeView != null) {
                        typeView.setText(d$$ExternalSyntheticCheckNotZero0._a(promotion.mCls));
                    }
                    }
                    if (imageView != null) {
                        // The dot is green for an active promotion and red otherwise, built fresh
                        // on every bind.
                        GradientDrawable shape = this.createIconDrawable(promotion.mIsActive ? activeColor : inActiveColor);
                        imageView.setImageDrawable(shape);
                    }
                }



                // The check box only mirrors checkedStates keyed by promotion id; a missing id
                // shows unchecked.
                if (checkBox != null && (mode == 2 || mode == 4)) {

                    Boolean checked = checkedStates.get(promotion.mPromotionId);

                    if (checked != null) {
                        checkBox.setChecked((boolean) checked);
                    } else {
                        checkBox.setChecked(false);
                    }



                }
            }

            // The button is made visible but its text is left as createRowLayout set it.
            if (showButton != null && (mode == 6 || mode == 7)) {
                showButton.setVisibility(View.VISIBLE);

            }

        }

        catch (Exception ex) {

            SynoTorLog.error("failed to getView " + ex);

        }

        return convertView;
    }

    /**
     * Builds one row: an icon holder and a text column on the left, and, depending on mode, a
     * check box or a button aligned to the right.
     */
    public final RelativeLayout createRowLayout() {


        int paddingSize = 5;
        // Vertical padding is 5dp converted to pixels; the horizontal padding of 7 is raw pixels.
        int paddingPixel = WindowViewUtils.dpToPx(paddingSize);

        RelativeLayout rowLayout = new RelativeLayout(this.context);

        // Children cannot take focus, so taps go to the ListView row itself rather than to the
        // check box or button.
        rowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rowLayout.setPadding(7, paddingPixel, 7, paddingPixel);

        LinearLayout linearLayout = new LinearLayout(this.context);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearImageParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout ImageHolder = new LinearLayout(this.context);
        Integer smallPadding = WindowViewUtils.dpToPx(15);

        ImageHolder.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        linearImageParams.gravity = Gravity.LEFT;

        linearImageParams.gravity = Gravity.CENTER;

        ImageHolder.setLayoutParams(linearImageParams);

        // Assigning the adapter fields here means getView can bind a freshly built row without a
        // lookup.
        imageView = new ImageView(this.context);

        imageView.setId(R.id.abbi_walk_power_mode_image_view);

        ImageHolder.addView(imageView);

        LinearLayout textHolder = new LinearLayout(this.context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textHolder.setOrientation(LinearLayout.VERTICAL);
        textHolder.setPadding(paddingPixel, 0, paddingPixel, 0);

        textHolder.setLayoutParams(layoutParams);
        // add title
        titleView = new TextView(this.context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);

        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");
        // Layout direction is forced left-to-right, and any failure doing so is logged and
        // ignored.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable er) {
            SynoTorLog.error(er.getMessage());
        }
        titleView.setTextColor(Color.parseColor(ThemeConstants.colorDarkGray));
        titleView.setTextSize((float) 20.0);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleView.setLayoutParams(titleParams);
        textHolder.addView(titleView);

        // For promotion type
        typeView = new TextView(this.context);

        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0, paddingPixel / 2, 0, 0);
        typeView.setText("promotion type");
        typeView.setTextColor(Color.parseColor(ThemeConstants.colorTranslucentGray));
        typeView.setTextSize((float) 12);
        RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Its id is shared with the title view, so the rule uses the title's id.
        typeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeParams);
        // In mode 4 both the type line and the icon holder are left out.
        if(mode!=4)
        textHolder.addView(typeView);
if(mode!=4)
        linearLayout.addView(ImageHolder);
        linearLayout.addView(textHolder);

        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
try {
    rowLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
} catch (Throwable er) {
    SynoTorLog.error(er.getMessage());
}
        rowLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Keeps the text block left of the check box; if there is no view with that id, the rule
        // has nothing to anchor to.
        layoutParams3.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);

        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_START);
        linearLayout.setLayoutParams(layoutParams3);
        // Called after setLayoutParams, but it still takes effect because it changes the same
        // params object.
        layoutParams3.setMargins(0, 0, paddingPixel, 0);


        rowLayout.addView(linearLayout);

        // Only modes 2 and 4 get a check box, matching the modes in which getView binds it.
        if (mode == 2 || mode == 4) {

            int checkBoxPaddingPixel = paddingPixel;

            checkBox = new AppCompatCheckBox(this.context, null);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view); // checkbox
            checkBox.setPadding(checkBoxPaddingPixel, checkBoxPaddingPixel, checkBoxPaddingPixel * 2, checkBoxPaddingPixel);


            RelativeLayout.LayoutParams cbLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cbLayout.addRule(RelativeLayout.CENTER_VERTICAL);


            // -1 is RelativeLayout.TRUE, pinning the view to the parent's right edge.
            cbLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

            checkBox.setLayoutParams(cbLayout);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            // Not clickable, so toggling has to go through the row click and checkedStates.
            checkBox.setClickable(false);
            // A negative state id means "state absent", so the first entry, silver, applies when
            // unchecked and azure when checked.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked

            };

            int[] colors = new int[]{
                    Color.parseColor(ThemeConstants.colorSilver),
                    Color.parseColor(ThemeConstants.colorAzure)
            };

            ColorStateList myList = new ColorStateList(states, colors);
            checkBox.setButtonTintList(myList);

            rowLayout.addView(checkBox);


        }
        //mode 6 shows a "Recapture" button
        //mode 7 shows a "Show" button
        if (mode == 6|| mode == 7) {
            // Placed at the right edge like the check box; non-focusable and non-clickable so the
            // row keeps receiving clicks.
            showButton = new Button(this.context);
            showButton.setBackgroundColor(Color.TRANSPARENT);
            showButton.setGravity(Gravity.CENTER);
            showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
            showButton.setPadding(paddingPixel, paddingPixel, paddingPixel * 2, paddingPixel);
            RelativeLayout.LayoutParams cbLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cbLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            cbLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

            showButton.setLayoutParams(cbLayout);
            showButton.setFocusable(false);
            showButton.setFocusableInTouchMode(false);
            showButton.setClickable(false);

            if(mode == 6)
            {
                showButton.setText("Recapture");
            }
            else{
                showButton.setText("Show");
            }
            rowLayout.addView(showButton);
        }

        return rowLayout;
    }




    /**
     * Builds a 23dp filled circle; strColor must be a format Color.parseColor accepts, such as
     * "#AARRGGBB", or it throws IllegalArgumentException.
     */
    public final GradientDrawable createIconDrawable(String strColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int iconSize = WindowViewUtils.dpToPx(23);
        shape.setSize(iconSize, iconSize);
        shape.setColor(Color.parseColor(strColor));

        return shape;
    }
}
