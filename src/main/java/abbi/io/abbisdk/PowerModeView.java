/*
 * Builds the power mode panel on top of BaseView: a menu with APP INFO and EXIT POWER MODE
 * entries, plus a content area of two button rows (new capture and captured items, then preview
 * and simulate). Every click handler first hides the menu and then calls into the listener, which
 * it casts to PowerModeMenu, so that cast must hold for the buttons to act. The editable flag
 * decides whether NEW CAPTURE gets a handler and whether the preview button reads PREVIEW or
 * PREVIEW & EDIT. updateLayout recomputes the content layout parameters by the same rules the
 * constructor uses.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PowerModeView extends BaseView {

    ///////////
    // Public interface
    ///////////
    public interface PowerModeListener extends MenuListener {
    }

    ///////////
    // Fields and constructor
    ///////////
    public PowerModeListener listener;
    /**
     * Vertical container holding the two button rows; kept as a field so updateLayout can replace
     * its layout parameters.
     */
    public LinearLayout contentLayout;
    /**
     * When false, NEW CAPTURE gets no click handler and is shown dimmed.
     */
    public boolean editable;

    public PowerModeView(Context context, PowerModeListener listener, boolean editable) {
        super(context, listener);
        // Requests the six icons from the image cache with no target before any view is built;
        // buildButtonRow later requests the four button icons again, this time with a
        // MenuBitmapTarget.
        ImageCache.getInstance().loadImage(BubbleAssetKeys.capturePath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.capturedItemsPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.previewPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.simulatePath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.appInfoPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.exitPowermodePath, null);
        this.listener = listener;
        this.editable=editable;
        List<MenuEntry> menuEntries = new ArrayList<>();
        // APP INFO opens WMPromotionsActivity from the current activity, passing activity_state 3
        // and whether the session's SessionInfo allows content editing; nothing starts when no
        // current activity is found.
        menuEntries.add(new MenuEntry("APP INFO", BubbleAssetKeys.appInfoPath, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuHidden(true);

                if (PowerModeView.this.listener != null) {
                    PowerModeMenu powerModeMenu = ((PowerModeMenu) PowerModeView.this.listener);
                    Context currentContext = AppInspector.getInstance().findCurrentActivity();

                    if (currentContext != null) {
                        boolean allowEdit = ((SessionInfo) powerModeMenu.context.sessionInfo).canEditContent();
                        Intent intent = new Intent(currentContext, WMPromotionsActivity.class);
                        intent.putExtra("activity_state", 3);
                        intent.putExtra("is_allow_to_edit", allowEdit);
                        currentContext.startActivity(intent);
                    }
                }
            }
        }));
        // EXIT POWER MODE only hides the menu and asks the PowerModeMenu to reset the session.
        menuEntries.add(new MenuEntry("EXIT POWER MODE",BubbleAssetKeys.exitPowermodePath, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuHidden(true);

                if (PowerModeView.this.listener != null) {
                    ((PowerModeMenu) PowerModeView.this.listener).resetSession();
                }
            }
        }));

        // menuLayout, container, titleView, rootLayout and fullScreen come from BaseView; each
        // view is added only if the base class created it.
        menuLayout = buildMenuLayout(context, menuEntries);
        if (container != null)
            container.addView(menuLayout);

        if (titleView != null)
            titleView.setText(UserData.getInstance().appName);

        List<MenuEntry> buttonEntries = new ArrayList<>();


        // A null handler when not editable makes buildButtonRow dim this button and leave it
        // unclickable.
        buttonEntries.add(new MenuEntry("NEW CAPTURE", BubbleAssetKeys.capturePath, editable?(new NewCaptureClickListener(this)):null));
        buttonEntries.add(new MenuEntry("CAPTURED ITEMS", BubbleAssetKeys.capturedItemsPath, new CapturedItemsClickListener(this)));
        LinearLayout captureLayout = buildButtonRow(context, buttonEntries);

        // Clearing is safe because buildButtonRow has already turned the entries into views; the
        // list is then reused for the second row.
        buttonEntries.clear();

        String previewString = !editable ?"PREVIEW":"PREVIEW & EDIT";
        buttonEntries.add(new MenuEntry(previewString, BubbleAssetKeys.previewPath, new PreviewClickListener(this)));
        buttonEntries.add(new MenuEntry("SIMULATE", BubbleAssetKeys.simulatePath, new SimulateClickListener(this)));
        LinearLayout previewLayout = buildButtonRow(context, buttonEntries);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The gray divider is drawn only between the two rows, not above or below them.
        ColorDrawable dividerDrawable = new ColorDrawable(Color.parseColor("#7f7f7f"));
        contentLayout.setDividerDrawable(dividerDrawable);
        contentLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        contentLayout.addView(captureLayout);
        contentLayout.addView(previewLayout);
        RelativeLayout.LayoutParams contentParams;

        // In full screen the panel fills the root, with 20dp top and bottom margins. Otherwise its
        // height is 86% of the screen width and it is pinned to the top with a 36dp margin; a 1080
        // px wide screen gives (int) 928.8 = 928 px.
        if (fullScreen) {
            contentParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            contentParams.topMargin = WindowViewUtils.dpToPx(20);
            contentParams.bottomMargin = WindowViewUtils.dpToPx(20);
        } else {
            Point screenSize = WindowViewUtils.getScreenSize();
            float panelWidth = screenSize.x * 0.86f;
            contentParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) panelWidth);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentParams.topMargin = WindowViewUtils.dpToPx(36);
        }
        // The 15dp side margins apply in both modes.
        contentParams.leftMargin = WindowViewUtils.dpToPx(15);
        contentParams.rightMargin = WindowViewUtils.dpToPx(15);

        if (rootLayout != null)
            rootLayout.addView(contentLayout, contentParams);
    }

    ///////////
    // UI methods
    ///////////
    @Override
    public void updateLayout() {
        // The base layout is updated first, then the content parameters are rebuilt from the
        // current screen size. This block must stay in step with the constructor's, or the panel
        // changes shape after a layout update.
        super.updateLayout();

        if (contentLayout != null) {
            RelativeLayout.LayoutParams contentParams;

            if (fullScreen) {
                contentParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                contentParams.topMargin = WindowViewUtils.dpToPx(20);
                contentParams.bottomMargin = WindowViewUtils.dpToPx(20);
            } else {
                Point screenSize = WindowViewUtils.getScreenSize();
                float panelWidth = screenSize.x * 0.86f;
                contentParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) panelWidth);
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentParams.topMargin = WindowViewUtils.dpToPx(36);
            }
            contentParams.leftMargin = WindowViewUtils.dpToPx(15);
            contentParams.rightMargin = WindowViewUtils.dpToPx(15);
            contentLayout.setLayoutParams(contentParams);
        }
    }

    @Override
    public String getMainTitle() {
        return "POWER MODE";
    }

    @Override
    public ImageView createIconView(Context context) {
        // Logo image on a blue oval background; CENTER_INSIDE centers it and only scales it down
        // when it is larger than the view.
        ImageView logo = new ImageView(context);
        ViewHelper3.loadImageInto(WindowViewUtils.dpToPx(1), BubbleAssetKeys.synotorLogoPath, logo);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor(ThemeConstants.colorBlue));
        WindowViewUtils.setViewBackground(logo, background);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return logo;
    }

    ///////////
    // helpers
    ///////////
    public final LinearLayout buildButtonRow(Context context, List<MenuEntry> menuEntries) {
        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (MenuEntry entry : menuEntries) {

            String text = entry.title;
            String path = entry.imagePath;
            View.OnClickListener listener = entry.clickListener;

            int menuItemWidth = WindowViewUtils.dpToPx(140);
            int menuItemHeight = WindowViewUtils.dpToPx(114);
            int menuItemFontSize = 13;
            String menuTextColor = "#202225";

            // Each cell is an outer RelativeLayout holding a centered 140x114dp button container,
            // with the title 80dp from that container's top. The icon is added to the outer cell,
            // 26dp from the cell's top and centered horizontally.
            RelativeLayout menuItem = new RelativeLayout(context);
            RelativeLayout buttonContainer = new RelativeLayout(context);
            RelativeLayout.LayoutParams menuItemParams = new RelativeLayout.LayoutParams(
                    menuItemWidth,
                    menuItemHeight);
            menuItemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            menuItem.addView(buttonContainer, menuItemParams);

            TextView menuItemTitle = new TextView(context);
            menuItemTitle.setText(text);
            menuItemTitle.setTextColor(Color.parseColor(menuTextColor));
            if (listener == null) {
                menuItemTitle.setAlpha(0.5f);
            }
            menuItemTitle.setTextSize(menuItemFontSize);
            menuItemTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams menuItemTitleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            menuItemTitleParams.topMargin = WindowViewUtils.dpToPx(80);
            menuItemTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            buttonContainer.addView(menuItemTitle, menuItemTitleParams);

            ImageView icon = new ImageView(context);
            RelativeLayout.LayoutParams menuItemIconParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            menuItemIconParams.topMargin = WindowViewUtils.dpToPx(26);
            menuItemIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            menuItem.addView(icon, menuItemIconParams);

            // The icon is filled in whenever the cache delivers the bitmap; the target only sets
            // it if the view is still there.
            MenuBitmapTarget target = new MenuBitmapTarget(icon);
            ImageCache.getInstance().loadImage(path, target);
            // A null handler dims both title and icon to half alpha and leaves the container
            // without a click listener. Only the inner container, not the whole cell, receives
            // clicks.
            if (listener == null) {
                icon.setAlpha(0.5f);
            }

            if (listener != null) {
                buttonContainer.setOnClickListener(listener);
            }

            LinearLayout.LayoutParams menuItemContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            menuItemContainerParams.weight = 1;
            menuItem.setLayoutParams(menuItemContainerParams);
            menuLayout.addView(menuItem);
        }

        ColorDrawable dividerDrawable = new ColorDrawable(Color.parseColor("#7f7f7f"));
        menuLayout.setDividerDrawable(dividerDrawable);
        menuLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        menuLayoutParams.weight = 1;
        menuLayout.setLayoutParams(menuLayoutParams);
        return menuLayout;
    }

}
