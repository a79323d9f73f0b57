package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Base of the power-mode side panels (power mode menu, preview toolbar, step editor). It is a
 * full-window overlay added to the current activity's decor: a header with the round icon, the
 * main title, an optional menu row and a close button, and below it an empty content area that
 * the subclasses fill. Showing and hiding are reported to the MenuListener.
 */
public abstract class BaseView extends RelativeLayout {

    ///////////
    // Public interface
    ///////////
    public interface MenuListener {
        /**
         * The panel was closed (close button, tap outside it, or dismiss by the presenter); the
         * presenter restores its bubble.
         */
        void onStartCapture();
    }

    /**
     * One entry of a panel menu: its label, the icon asset path and the click handler (null for a
     * disabled entry).
     */
    public static class MenuEntry {
        public String title;
        public String imagePath;
        public View.OnClickListener clickListener;

        public MenuEntry(String title, String imagePath, View.OnClickListener clickListener) {
            this.title = title;
            this.imagePath = imagePath;
            this.clickListener = clickListener;
        }
    }

    ///////////
    // Fields
    ///////////
    public MenuListener menuListener;
    /** Id given to the next child that other children position against. */
    public int nextViewId = 1;
    public boolean orientationIsLandscape;
    /** Landscape panels fill the window; portrait panels sit under the status area. */
    public boolean fullScreen;
    /** True while the panel is attached and shown. */
    public boolean open;
    public boolean busy;

    public RelativeLayout rootLayout;
    public RelativeLayout headerBar;
    public LinearLayout container;
    public RelativeLayout contentLayout;
    public ImageView iconView;
    public TextView titleView;
    public ImageButton closeButton;
    public ProgressBar busyView;
    public View headerShadow;
    /** Menu row of the header (built by buildMenuLayout). */
    public View menuLayout;
    /** Bottom menu bar of the panel (built by createMenu). */
    public View menuView;

    public int headerHeight = WindowViewUtils.dpToPx(70);

    public BaseView(Context context, MenuListener listener) {
        super(context);
        this.menuListener = listener;
        readOrientation(context);

        setBackgroundColor(Color.parseColor("#99000000"));
        setClickable(true);
        // A tap on the dimmed area outside the panel closes it.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        // Full-window layer the subclasses position their panels and bars on.
        rootLayout = new RelativeLayout(context);
        addView(rootLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header: icon, title, menu row container, busy indicator and close button.
        headerBar = new RelativeLayout(context);
        headerBar.setId(nextViewId++);
        headerBar.setClickable(true);
        headerBar.setBackgroundColor(Color.parseColor("#f4f6f9"));
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        iconView = createIconView(context);
        if (iconView != null) {
            iconView.setId(nextViewId++);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    WindowViewUtils.dpToPx(40), WindowViewUtils.dpToPx(40));
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconParams.leftMargin = WindowViewUtils.dpToPx(15);
            headerBar.addView(iconView, iconParams);
        }

        closeButton = new ImageButton(context);
        closeButton.setId(nextViewId++);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.closePath, new BitmapTarget(closeButton));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                WindowViewUtils.dpToPx(40), WindowViewUtils.dpToPx(40));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeParams.rightMargin = WindowViewUtils.dpToPx(10);
        headerBar.addView(closeButton, closeParams);

        busyView = new ProgressBar(context);
        busyView.setIndeterminate(true);
        busyView.setVisibility(View.GONE);
        headerBar.addView(busyView, new RelativeLayout.LayoutParams(closeParams));

        titleView = new TextView(context);
        titleView.setId(nextViewId++);
        titleView.setTextColor(Color.parseColor("#202225"));
        titleView.setTextSize(11);
        titleView.setSingleLine(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.topMargin = WindowViewUtils.dpToPx(12);
        titleParams.leftMargin = WindowViewUtils.dpToPx(10);
        if (iconView != null) {
            titleParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        }
        headerBar.addView(titleView, titleParams);

        // The main title sits under the name given by the subclass (promotion or app name).
        TextView mainTitle = new TextView(context);
        mainTitle.setText(getMainTitle());
        mainTitle.setTextColor(Color.parseColor("#aabed2"));
        mainTitle.setTextSize(13);
        RelativeLayout.LayoutParams mainTitleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainTitleParams.addRule(RelativeLayout.BELOW, titleView.getId());
        mainTitleParams.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        headerBar.addView(mainTitle, mainTitleParams);

        // Menu row between the titles and the close button.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        headerBar.addView(container, containerParams);

        // Content below the header; subclasses add their views to it or to rootLayout.
        contentLayout = new RelativeLayout(context);
        contentLayout.setClickable(true);
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.parseColor("#f4f6f9"));
        panelBackground.setCornerRadius(fullScreen ? 0 : WindowViewUtils.dpToPx(ThemeConstants.cornerRadius));
        WindowViewUtils.setViewBackground(contentLayout, panelBackground);
        rootLayout.addView(contentLayout, createContentParams());
        rootLayout.addView(headerBar, headerParams);

        // Shown under the header once the content is scrolled beneath it.
        headerShadow = new View(context);
        headerShadow.setBackgroundColor(Color.parseColor("#7f7f7f"));
        headerShadow.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(1));
        shadowParams.addRule(RelativeLayout.BELOW, headerBar.getId());
        rootLayout.addView(headerShadow, shadowParams);
    }

    ///////////
    // Subclass hooks
    ///////////
    public abstract String getMainTitle();

    public abstract ImageView createIconView(Context context);

    /**
     * Called once the panel is attached, and again when it is shown anew.
     */
    public void onLayoutReady() {
        updateLayout();
    }

    /**
     * Reads the orientation again and resizes the panel for it.
     */
    public void updateLayout() {
        readOrientation(getContext());
        if (contentLayout != null) {
            contentLayout.setLayoutParams(createContentParams());
        }
    }

    /**
     * Clears whatever the panel had selected: the menu bar comes back.
     */
    public void clearSelection() {
        setMenuVisible(true);
    }

    /**
     * Called when the panel goes away; closes popups the panel opened.
     */
    public void dismissPopup() {
        setBusy(false);
    }

    /**
     * True when the content is scrolled under the header: the header shows its shadow line.
     */
    public void onVisibilityChanged(boolean scrolled) {
        if (headerShadow != null) {
            headerShadow.setVisibility(scrolled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Called by the presenter; true hides the panel as if closed by the user.
     */
    public void onVisibilityChanged2(boolean hide) {
        if (hide) {
            dismiss(true);
        } else {
            show();
        }
    }

    ///////////
    // Show / hide
    ///////////
    public void show() {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null) {
            return;
        }
        animate().cancel();
        setAlpha(1f);
        WindowViewUtils.addViewToDecor(activity, this, true);
        setVisibility(View.VISIBLE);
        open = true;
        onLayoutReady();
    }

    public void open() {
        show();
    }

    /**
     * Removes the panel from its window and tells the listener. animated fades it out first.
     */
    public void dismiss(boolean animated) {
        if (!open) {
            return;
        }
        open = false;
        dismissPopup();
        if (animated) {
            animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    WindowViewUtils.removeFromDecor(BaseView.this);
                    setAlpha(1f);
                }
            }).start();
        } else {
            WindowViewUtils.removeFromDecor(this);
        }
        if (menuListener != null) {
            menuListener.onStartCapture();
        }
    }

    public void dismiss() {
        dismiss(false);
    }

    public void close(boolean animated) {
        dismiss(animated);
    }

    /**
     * The app went to the background: the panel is taken down without animation.
     */
    public void pause() {
        dismiss(false);
    }

    /**
     * After a configuration change: the panel is laid out again for the new orientation.
     */
    public void refresh() {
        updateLayout();
        if (open) {
            onLayoutReady();
        }
    }

    /**
     * true hides the whole panel (a menu action was chosen), false shows it again.
     */
    public void setMenuHidden(boolean hidden) {
        if (hidden) {
            dismiss(false);
        } else {
            show();
        }
    }

    public void setMenuVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (menuView != null) {
            menuView.setVisibility(visibility);
        }
        if (menuLayout != null) {
            menuLayout.setVisibility(visibility);
        }
    }

    /**
     * Shows the spinner in place of the close button while a request runs.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        if (busyView != null) {
            busyView.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
        if (closeButton != null && closeButton.getVisibility() != View.INVISIBLE) {
            closeButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        }
    }

    ///////////
    // Menus
    ///////////
    /**
     * The header menu: one text button per entry, separated by thin dividers. Entries without a
     * click handler are dimmed.
     */
    public LinearLayout buildMenuLayout(Context context, List<MenuEntry> entries) {
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.HORIZONTAL);
        menu.setGravity(Gravity.CENTER_VERTICAL);
        menu.setDividerDrawable(new ColorDrawable(Color.parseColor("#7f7f7f")));
        menu.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        for (MenuEntry entry : entries) {
            TextView item = new TextView(context);
            item.setText(entry.title);
            item.setTextSize(11);
            item.setTextColor(Color.parseColor(ThemeConstants.colorBlue));
            item.setPadding(WindowViewUtils.dpToPx(8), 0, WindowViewUtils.dpToPx(8), 0);
            if (entry.clickListener != null) {
                item.setOnClickListener(entry.clickListener);
            } else {
                item.setAlpha(0.5f);
            }
            menu.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return menu;
    }

    /**
     * The bottom menu bar: icon over label for each entry, sharing the width evenly. The caller
     * attaches it (to rootLayout).
     */
    public View createMenu(Context context, List<MenuEntry> entries) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setDividerDrawable(new ColorDrawable(Color.parseColor("#7f7f7f")));
        bar.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        for (MenuEntry entry : entries) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);

            ImageView icon = new ImageView(context);
            ImageCache.getInstance().loadImage(entry.imagePath, new MenuBitmapTarget(icon));
            item.addView(icon, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView label = new TextView(context);
            label.setText(entry.title);
            label.setTextSize(11);
            label.setTextColor(Color.parseColor("#202225"));
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            item.addView(label, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (entry.clickListener != null) {
                item.setOnClickListener(entry.clickListener);
            } else {
                item.setAlpha(0.5f);
            }
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            itemParams.weight = 1;
            bar.addView(item, itemParams);
        }
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(72));
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bar.setLayoutParams(barParams);
        return bar;
    }

    ///////////
    // helpers
    ///////////
    public final void readOrientation(Context context) {
        if (context != null && context.getResources() != null) {
            orientationIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        fullScreen = orientationIsLandscape;
    }

    /**
     * The content panel sits under the header: full width in landscape, with 15dp side margins
     * and a 20dp bottom margin in portrait.
     */
    public final RelativeLayout.LayoutParams createContentParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (headerBar != null) {
            params.addRule(RelativeLayout.BELOW, headerBar.getId());
        }
        if (!fullScreen) {
            params.bottomMargin = WindowViewUtils.dpToPx(20);
            params.leftMargin = WindowViewUtils.dpToPx(15);
            params.rightMargin = WindowViewUtils.dpToPx(15);
        }
        return params;
    }
}
