/*
 * Backs a list of filter rows built from (type, text) pairs. The type picks a title row, a bottom
 * action-button row, or a checkbox row whose icon is either a loaded asset or a colored shape. The
 * constructor starts loading five icon assets into BitmapHolder fields through their callbacks,
 * and getView reads those holders when it builds each row. selectedNames is shared with the
 * caller: it decides which checkboxes start checked and whether the action button is gray, and
 * callers call updateButtonColor after changing it. Every getView call builds a fresh row instead
 * of reusing the recycled view.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class FilterAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<Pair<String, String>> filters;
    /**
     * Called with a null parent, a null view and a position and id of zero when the action button
     * is clicked, so it must not rely on those arguments.
     */
    public AdapterView.OnItemClickListener itemClickListener;
    /**
     * Names of the checked filters, compared against each row's text once its trailing count is
     * removed.
     */
    public ArrayList<String> selectedNames;
    /**
     * The button of the most recently built button row.
     */
    public Button actionButton;
    /**
     * Refers to the icon of the filter row built last; createFilterRow sets it and getView fills
     * it right after.
     */
    public ImageView iconView;
    /**
     * Each holder is filled by its callback when ImageCache delivers the bitmap, and rows read
     * whatever the holder has at build time.
     */
    public BitmapHolder walkThruImage, swtImage, shoutOutImage, launcherImage, surveyImage;

    public FilterAdapter(Context context, ArrayList<Pair<String,String>> filters, ArrayList<String> selectedNames) {
        this.context = context;
        this.filters = filters;
        this.selectedNames = selectedNames;

        walkThruImage = new BitmapHolder();
        swtImage = new BitmapHolder();
        shoutOutImage = new BitmapHolder();
        launcherImage = new BitmapHolder();
        surveyImage = new BitmapHolder();

        // The adapter never redraws existing rows when a holder fills later, so a row built before
        // its load finishes keeps the bitmap read at that moment.
        WalkThruIconCallback iconCallback = new WalkThruIconCallback(walkThruImage);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.walkthruPath, iconCallback);
        SwtIconCallback iconCallback1 = new SwtIconCallback(swtImage);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.smartWalkthruPath, iconCallback1);
        ShoutOutIconCallback iconCallback2 = new ShoutOutIconCallback(shoutOutImage);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.shoutoutPath, iconCallback2);
        LauncherIconCallback iconCallback3 = new LauncherIconCallback(launcherImage);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.launcherPath, iconCallback3);
        SurveyIconCallback iconCallback4 = new SurveyIconCallback(surveyImage);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.surveyPath, iconCallback4);
    }

    @Override
    public int getCount() {
        // The row count equals the number of pairs, including title and button entries.
        return filters.size();
    }

    @Override
    public Object getItem(int location) {
        return filters.get(location);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        // The first element of the pair is the row kind or icon key, and the second is the
        // displayed text; for example, ("Survey", "Surveys (2)") gives a checkbox row with the
        // survey icon.
        try {
            Pair<String, String> currentFilterObj = filters.get(position);
            String type = currentFilterObj.first;

            switch (type) {
                case "Button":
                    return createButtonRow(currentFilterObj.second);
                case "Title":
                    return createTitleRow(currentFilterObj.second);
                default:
                    // view is assigned before the icon switch, so if the icon step throws, the row
                    // is still returned without an icon.
                    view = createFilterRow(currentFilterObj.second);

                    if (iconView != null) {
                        switch (currentFilterObj.first) {
                            case "WalkThru":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), walkThruImage.bitmap));
                                break;
                            case "SWT":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), swtImage.bitmap));
                                break;
                            case "ShoutOut":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), shoutOutImage.bitmap));
                                break;
                            case "Launcher":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), launcherImage.bitmap));
                                break;
                            case "Survey":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), surveyImage.bitmap));
                                break;
                            // These two color strings get a circle; any other unmatched type is
                            // parsed as a color and drawn as a 23dp square.
                            case "#FF00EB97":
                            case "#FFFF6060": {
                                GradientDrawable circle= new GradientDrawable();
                                circle.setShape(GradientDrawable.OVAL);
                                // Size of the circle in dp
                                int size = WindowViewUtils.dpToPx(23);
                                circle.setSize(size, size);
                                circle.setColor(Color.parseColor(currentFilterObj.first));
                                iconView.setImageDrawable(circle);
                                break;
                            }
                            default: {
                                GradientDrawable square= new GradientDrawable();
                                square.setShape(GradientDrawable.RECTANGLE);
                                // Size of the square in dp
                                int size = WindowViewUtils.dpToPx(23);
                                square.setSize(size, size);
                                // An unmatched type that is not a color string makes parseColor
                                // throw, and the catch below logs it.
                                square.setColor(Color.parseColor(currentFilterObj.first));
                                iconView.setImageDrawable(square);
                                break;
                            }
                        }
                    }
            }
        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("Failed to create filter ")));
        }

        // If createFilterRow itself throws, view still holds the convertView that was passed in,
        // which may be null.
        return view;
    }

    /**
     * Builds the action row. actionButton is replaced on every call, so updateButtonColor only
     * affects the newest button.
     */
    public final RelativeLayout createButtonRow(String filterName) {

        int padding = WindowViewUtils.dpToPx(15);

        RelativeLayout mainLayout = new RelativeLayout(context);

        // Child View
        LinearLayout bottomLinearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomLinearLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLinearLayout.setLayoutParams(layoutParams);
        bottomLinearLayout.setBackgroundColor(Color.WHITE);
        bottomLinearLayout.setGravity(Gravity.RIGHT);

        // Button
        actionButton = new Button(context);
        actionButton.setText(filterName);
        actionButton.setTextSize(14);
        // The background is transparent, so only the right-aligned text shows.
        actionButton.setBackgroundColor(0x00000000);
        actionButton.setPadding(padding, padding, padding, padding);
        actionButton.setGravity(Gravity.RIGHT);
        // The text starts gray when nothing is selected; otherwise the default text color stays
        // until updateButtonColor sets it to black.
        if (selectedNames.isEmpty()) {
            actionButton.setTextColor(Color.GRAY);
        }
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        actionButton.setLayoutParams(layoutParams1);

        // The click handler does not check selectedNames, so the listener is called even while the
        // button is gray.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null,null,0,0);
                }

                SynoTorLog.debug("");
            }
        });

        bottomLinearLayout.addView(actionButton);
        mainLayout.addView(bottomLinearLayout);

        return mainLayout;
    }

    /**
     * Recolors the last built button to match selectedNames, gray when empty and black otherwise;
     * it does nothing before any button row exists.
     */
    public void updateButtonColor() {
        if (actionButton != null) {
            actionButton.setTextColor(selectedNames.isEmpty() ? Color.GRAY : Color.BLACK);
        }
    }

    /**
     * Builds a gray title row that holds only the text, with 15dp padding.
     */
    public final RelativeLayout createTitleRow(String filterName) {

        int padding = WindowViewUtils.dpToPx(15);

        RelativeLayout mainLayout = new RelativeLayout(context);

        // Text
        TextView title = new TextView(context);
        title.setText(filterName);
        title.setTextColor(Color.GRAY);
        title.setTextSize(16);
        title.setBackgroundColor(Color.WHITE);
        title.setPadding(padding, padding, padding, padding);
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mainLayout.addView(title);

        return mainLayout;
    }

    /**
     * Builds a row with an icon, the text and a right-aligned checkbox, and stores its ImageView
     * in iconView so getView can fill it.
     */
    public final RelativeLayout createFilterRow(String filterName) {

        int padding = WindowViewUtils.dpToPx(5);

        RelativeLayout mainLayout = new RelativeLayout(context);
        // Descendants cannot take focus, and the checkbox is neither clickable nor focusable, so
        // taps reach the list's item click instead of the checkbox.
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mainLayout.setPadding(7, padding, 7, padding);

        // Child View
        LinearLayout gridItemLayout = new LinearLayout(context);
        gridItemLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Icon
        LinearLayout iconLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int iconPadding = WindowViewUtils.dpToPx(15);
        iconLayout.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        layoutParams2.gravity = Gravity.LEFT;
        layoutParams2.gravity = Gravity.CENTER;
        iconLayout.setLayoutParams(layoutParams2);

        iconView = new ImageView(context);
        iconView.setId(R.id.abbi_walk_power_mode_image_view);
        iconLayout.addView(iconView);

        // text
        LinearLayout textLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(padding, 0, padding, 0);
        textLayout.setLayoutParams(layoutParams1);

        TextView name = new TextView(context);
        name.setFocusable(false);
        name.setFocusableInTouchMode(false);
        name.setClickable(false);
        name.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        name.setText(filterName);
        try {
            ViewCompat.setLayoutDirection(name,0);
        } catch (Throwable e) {
            SynoTorLog.error(e.getMessage());
        }
        name.setTextColor(Color.parseColor(ThemeConstants.colorDarkGray));
        name.setTextSize(20);
        name.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        textLayout.addView(name);
        gridItemLayout.addView(iconLayout);
        gridItemLayout.addView(textLayout);
        gridItemLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams layoutParamsGridItem = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        try {
            mainLayout.setLayoutDirection(0);
        } catch (Throwable e) {
            SynoTorLog.error(e.getMessage());
        }

        mainLayout.setTextDirection(3);

        // The text block is placed left of the checkbox by the checkbox's id, so the checkbox must
        // keep that id, set below, for this rule to resolve.
        layoutParamsGridItem.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
        layoutParamsGridItem.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        gridItemLayout.setLayoutParams(layoutParamsGridItem);

        // The params object is already attached to the view, so this right margin still applies
        // when the row is laid out.
        layoutParamsGridItem.setMargins(0, 0, padding, 0);

        mainLayout.addView(gridItemLayout);

        AppCompatCheckBox checkBox = new AppCompatCheckBox(context,null);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(padding, padding, padding * 2, padding);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(layoutParams);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);

        // Strips the trailing count: for "Tours (3)", lastIndexOf("(") is 6, so length is 5 and
        // the name checked is "Tours". Text without "(" gives -2, substring throws, and getView
        // catches the exception.
        int length = filterName.lastIndexOf("(") - 1;
        if (selectedNames.contains(filterName.substring(0, length))) {
            checkBox.setChecked(true);
        }

        // A leading minus in a state set means the state is absent, so the first entry matches
        // unchecked boxes and gets the silver tint.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked

        };

        int[] colors = new int[] {
                Color.parseColor(ThemeConstants.colorSilver),
                Color.parseColor(ThemeConstants.colorAzure)
        };
        ColorStateList myList = new ColorStateList(states, colors);

        checkBox.setButtonTintList(myList);

        mainLayout.addView(checkBox);
        mainLayout.setBackgroundColor(Color.WHITE);

        return mainLayout;
    }

}
