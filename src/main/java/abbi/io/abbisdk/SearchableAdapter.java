/*
 * Abstract list adapter for ScreenEntry rows that builds each row view in code and narrows the
 * shown rows by a text query. The constructor keeps the caller's list as both items and
 * filteredItems, which are the same list object, and copies it once into allItems as the
 * unfiltered source. filter() builds the matching subset from allItems and swaps it into that
 * shared list. As a result getCount, getItem and getItemId, which all read items, follow the
 * current filter. createLayout builds one row view and keeps its image, title and button views in
 * fields so the caller can fill them.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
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
import java.util.List;
import java.util.Locale;

public abstract class SearchableAdapter extends BaseAdapter {

    public Context context;
    public List<? extends ScreenEntry> items;
    public List<ScreenEntry> filteredItems;
    public List<ScreenEntry> allItems;
    public HashMap<Long, Boolean> selectedMap;
    public Button showButton;
    public TextView titleView;
    public TextView subtitleView;
    public AppCompatCheckBox checkBox;
    public ImageView imageView;

    public SearchableAdapter(Context context, List<? extends ScreenEntry> items) {
        this.context = context;
        this.items = items;
        // The cast makes filteredItems the very list held in items, so filter() changes what the
        // adapter shows in place; allItems is a separate copy that this class only reads.
        this.filteredItems = (List<ScreenEntry>) items;
        this.allItems = new ArrayList<>(filteredItems);
    }

    @Override
    public long getItemId(int i) {
        String l;
        long n = -1L;

        if ((l = items.get(i).key) != null)
            n = Long.parseLong(l);
        return n;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    /**
     * Builds one row: a RelativeLayout with the Show button pinned right and centred vertically,
     * and to its left a horizontal LinearLayout holding the image box and the title column. Each
     * call replaces imageView, titleView and showButton with the new row's views, so those fields
     * always refer to the last row built.
     */
    public RelativeLayout createLayout() {
        int padding = WindowViewUtils.dpToPx(5);
        RelativeLayout dialogView = new RelativeLayout(this.context);
        // Descendants cannot take focus, so focus and selection stay with the row as a whole.
        dialogView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        dialogView.setPadding(7, padding, 7, padding);

        LinearLayout linear = new LinearLayout(this.context);
        linear.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageWidget = new LinearLayout(this.context);
        LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int imagePadding = WindowViewUtils.dpToPx(15);
        imageWidget.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

        paramsA.gravity = Gravity.START;
        paramsA.gravity = Gravity.CENTER;
        imageWidget.setLayoutParams(paramsA);

        imageView = new ImageView(this.context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageWidget.addView(imageView);

        LinearLayout textWidget = new LinearLayout(this.context);
        ViewGroup.LayoutParams paramsB = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textWidget.setOrientation(LinearLayout.VERTICAL);
        textWidget.setPadding(padding, 0, padding, 0);
        textWidget.setLayoutParams(paramsB);

        titleView = new TextView(this.context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");

        // Layout direction is forced left-to-right, and a failure is only logged so the row is
        // still built.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            SynoTorLog.error(e.getMessage());
        }

        titleView.setTextColor(Color.parseColor(ThemeConstants.colorDarkGray));
        titleView.setTextSize(ThemeConstants.cornerRadius);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params);

        textWidget.addView(titleView);

        linear.addView(imageWidget);
        linear.addView(textWidget);

        linear.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        try {
            dialogView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            dialogView.setTextDirection(View.TEXT_DIRECTION_LTR);
        } catch (Throwable e) {
            SynoTorLog.error(e.getMessage());
        }

        // Places the title block left of the button by its id; RelativeLayout resolves this
        // against the sibling at layout time, and -1 is RelativeLayout.TRUE for the parent-start
        // rule.
        imageParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        linear.setLayoutParams(imageParams);

        // imageParams is the same object already set on linear, so this end margin still takes
        // effect.
        imageParams.setMargins(0, 0, padding, 0);

        showButton = new Button(this.context);

        showButton.setBackgroundColor(0);
        showButton.setGravity(Gravity.CENTER);
        showButton.setTextColor(Color.parseColor(ThemeConstants.colorBlue));
        showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
        // End padding is twice the rest, so with 5dp padding the right side gets 10dp.
        showButton.setPadding(padding, padding, padding * 2, padding);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        showButton.setLayoutParams(layoutParams);

        showButton.setFocusable(false);
        showButton.setFocusableInTouchMode(false);
        // Neither focusable nor clickable, the button works only as a label inside the row.
        showButton.setClickable(false);
        showButton.setText("Show");
        showButton.setTextSize(ThemeConstants.cornerRadius);

        dialogView.addView(showButton);
        dialogView.addView(linear);

        return dialogView;
    }

    /**
     * Lowercases the query in the default locale, and an empty query restores every entry from
     * allItems. Otherwise an entry is kept when its lowercased title or its key text contains the
     * query. For example "ab" keeps the title "Abbey" and the key "12ab", while the key is not
     * lowercased, so "AB12" is dropped.
     */
    public void filter(String filterValue) {
        String lc = filterValue.toLowerCase(Locale.getDefault());
        final List<ScreenEntry> newItems = new ArrayList<>();
        if (lc.length() == 0) {
            newItems.addAll(allItems);
        } else {
            for (ScreenEntry item : allItems) {
                String ttl = item.title;
                if ((ttl != null && ttl.toLowerCase(Locale.getDefault()).contains(lc)) || String.valueOf(item.key).contains(lc)) {
                    newItems.add(item);
                }
            }
        }

        // Skips the refresh when the result is unchanged.
        // The list update and the notification run on the UI thread whichever thread calls
        // filter; other threads post them to the main looper.
        Runnable update = new Runnable() {
            @Override
            public void run() {
                if (!newItems.equals(filteredItems)) {
                    // Clearing and refilling the shared list instead of assigning a new one keeps
                    // items, and with it getCount, pointing at the filtered rows.
                    filteredItems.clear();
                    filteredItems.addAll(newItems);
                    notifyDataSetChanged();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            new Handler(Looper.getMainLooper()).post(update);
        }
    }

    /**
     * Returns a 23dp-square oval filled with the given color; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public GradientDrawable createBackground(String colorString) {
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.OVAL);
        int size = WindowViewUtils.dpToPx(23);
        backgroundShape.setSize(size, size);
        backgroundShape.setColor(Color.parseColor(colorString));
        return backgroundShape;
    }
}
