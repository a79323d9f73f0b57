/*
 * Builds the toolbar shown while a campaign is being previewed, on top of PromotionView2. The
 * constructor creates a menu with refresh and stop entries, a step panel with a "STEP #:" row and
 * a "TEXT:" row, two hidden icon views filled from the image cache, and wires the close button to
 * PreviewMenuClickListener. The menu and the step panel are never attached together:
 * switchContainer detaches one from its parent and adds the other to rootLayout. onCellEvent shows
 * the panel for a valid step and restores the menu otherwise, clearSelection restores the menu,
 * and onLayoutReady reapplies the orientation-dependent panel size.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

public class PreviewToolbar extends PromotionView2 {

    /**
     * Adds no members; it only lets the constructor require this specific listener type.
     */
    public interface PreviewToolbarListener extends PromotionListener {

    }

    /**
     * Shows the step text written by onCellEvent.
     */
    public TextView stepTextView;
    /**
     * Shows the step number written by onCellEvent.
     */
    public TextView stepNumberView;

    /**
     * Kept so switchContainer can attach or detach the step panel and onLayoutReady can resize it;
     * assigned near the end of the constructor.
     */
    public RelativeLayout containerLayout;
    public View dividerView;

    /**
     * Same object as the listener given to the base class; both menu entries cast it to
     * PromotionPreviewActivity.
     */
    public PreviewToolbarListener listener2;
    /**
     * Replaced on each close-button click by PreviewMenuClickListener and closed by dismissPopup.
     */
    public PopupMenu popupMenu;

    /**
     * Never added to the layout; these views only hold the drawables that PreviewMenuClickListener
     * copies into the popup entries.
     */
    public ImageView languageIcon;
    public ImageView previewIcon;

    /**
     * The listener must be a PromotionPreviewActivity, because both menu entries cast listener2 to one
     * when clicked. Any other PreviewToolbarListener throws ClassCastException on click.
     */
    public PreviewToolbar(Context context, WMPromotionObject promotion, final PreviewToolbarListener listener, boolean orientationIsLandscape) {
        super(context, promotion, listener, orientationIsLandscape);
        listener2 = listener;

        // Each entry gives createMenu a label, an image asset key and a click handler.
        ArrayList<MenuEntry> spec = new ArrayList<>();
        spec.add(new MenuEntry("REFRESH CAMPAIGN", BubbleAssetKeys.refreshPreviewPath, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The busy state is set before the refresh starts; the stop entry and dismissPopup
                // set it back to false.
                setBusy(true);
                if (listener2 != null) {
                    PromotionPreviewActivity controller = (PromotionPreviewActivity) listener2;
                    WMPromotionObject activePromotion = PromotionDataManager.instance.activePromotion;
                    WMPromotionObject previewedPromotion = controller.mPromo;
                    // a different campaign became active, drop the cached preview
                    if (previewedPromotion != null && activePromotion != null && !previewedPromotion.mPromotionId.equals(activePromotion.mPromotionId)) {
                        // The index is cleared only when both promotions exist and their ids
                        // differ; if either is null the saved index is kept.
                        controller.selectedStepIndex = null;
                    }
                    controller.refreshCampaign();
                }
            }
        }));
        spec.add(new MenuEntry("STOP PREVIEW", BubbleAssetKeys.exitPreviewPath, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Busy is cleared first. Then the campaigns are dismissed before the power mode
                // menu replaces the preview, so closing happens while the preview is still current.
                setBusy(false);
                if (listener2 != null) {
                    PromotionPreviewActivity controller = (PromotionPreviewActivity) listener2;
                    SynoTorLog.debug("Stop preview");
                    controller.dismissAllCampaigns();
                    controller.dismissPanelIfOpen();
                    // The preview is replaced by a PowerModeMenu built on the controller's host.
                    controller.replaceCurrent(new PowerModeMenu(controller.host));
                }
            }
        }));

        // Assigns the inherited menuView field that switchContainer swaps with the step panel.
        menuView = createMenu(context, spec);

        RelativeLayout.LayoutParams containerParams;

        // This local hides the field of the same name until it is stored at the end of the layout
        // code.
        RelativeLayout containerLayout = new RelativeLayout(context);
        // Landscape gives a 240x64dp panel centred vertically with a 48dp right margin; portrait
        // gives a full-width 72dp strip at the bottom. Both are right-aligned, and onLayoutReady
        // repeats these values, so the two must be changed together.
        if (this.orientationIsLandscape) {
            containerParams = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(240), WindowViewUtils.dpToPx(64));
            containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
            containerParams.rightMargin = WindowViewUtils.dpToPx(48);
        } else {
            containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(72));
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        containerParams.addRule((RelativeLayout.ALIGN_PARENT_RIGHT));
        containerLayout.setLayoutParams(containerParams);

        RelativeLayout stepRow = new RelativeLayout(context);
        RelativeLayout textRow = new RelativeLayout(context);

        TextView stepLabel = new TextView(context);
        stepLabel.setText("STEP #:");
        stepLabel.setTextColor(Color.parseColor("#aabed2"));
        stepLabel.setTextSize(13);
        // Each id comes from nextViewId so that the RIGHT_OF rules below can refer to the labels;
        // the id must be set before getId() is read.
        stepLabel.setId(nextViewId++);
        int stepLabelId = stepLabel.getId();

        // The labels are 80dp wide with a 16dp left margin. This same params object is reused for
        // textLabel, so an edit here changes both labels.
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(80), RelativeLayout.LayoutParams.MATCH_PARENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.leftMargin = WindowViewUtils.dpToPx(16);
        stepRow.addView(stepLabel, labelLayoutParams);

        TextView textLabel = new TextView(context);
        textLabel.setText("TEXT:");
        textLabel.setTextColor(Color.parseColor("#aabed2"));
        textLabel.setTextSize(13);
        textLabel.setId(nextViewId++);

        int textLabelId = textLabel.getId();
        textRow.addView(textLabel, labelLayoutParams);


        stepNumberView = new TextView(context);
        stepNumberView.setTextColor(Color.parseColor("#202225"));
        stepNumberView.setTextSize(15);

        // Each value is 200dp wide and placed to the right of its own label by id.
        RelativeLayout.LayoutParams valueLayoutParams = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(200), RelativeLayout.LayoutParams.MATCH_PARENT);
        valueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        valueLayoutParams.addRule(RelativeLayout.RIGHT_OF, stepLabelId);
        stepRow.addView(stepNumberView, valueLayoutParams);

        stepTextView = new TextView(context);
        stepTextView.setTextColor(Color.parseColor("#202225"));
        stepTextView.setTextSize(15);

        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(200), RelativeLayout.LayoutParams.MATCH_PARENT);
        textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, textLabelId);
        textRow.addView(stepTextView, textViewLayoutParams);

        // Each row is 24dp tall and the second sits 8dp below the first, so the rows take
        // 24+8+24=56dp, which fits in both the 64dp landscape and the 72dp portrait panel.
        RelativeLayout.LayoutParams rowLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(24));
        rowLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rowLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerLayout.addView(stepRow, rowLayoutParams1);
        // The row gets its id before rowLayoutParams2 uses it in the BELOW rule.
        stepRow.setId(nextViewId++);

        RelativeLayout.LayoutParams rowLayoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(24));
        rowLayoutParams2.addRule(RelativeLayout.BELOW, stepRow.getId());
        rowLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rowLayoutParams2.topMargin = WindowViewUtils.dpToPx(8);
        containerLayout.addView(textRow, rowLayoutParams2);


        // The divider is a 1dp line on the panel's left edge; in portrait it is made INVISIBLE,
        // not GONE, so it still takes its place in the layout.
        dividerView = new View(context);
        dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));
        RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(1), RelativeLayout.LayoutParams.MATCH_PARENT);
        dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        dividerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        containerLayout.addView(dividerView, dividerLayoutParams);

        dividerView.setVisibility(this.orientationIsLandscape ? View.VISIBLE : View.INVISIBLE);


        this.containerLayout = containerLayout;
        // The toolbar starts with the menu attached, the step panel detached and the close button
        // visible.
        switchContainer(false);

        ImageButton closeButton = this.closeButton;
        if (closeButton != null) {
            // In this toolbar the close button opens the preview popup menu instead of closing
            // anything directly.
            closeButton.setOnClickListener(new PreviewMenuClickListener(this));
        }
        languageIcon = new ImageView(context);
        previewIcon = new ImageView(context);

        // Both icons load through ImageCache into the hidden views, and the popup reads them only
        // when it is opened.
        LanguageIconTarget iconCallback = new LanguageIconTarget(languageIcon);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.languagePath, iconCallback);

        PreviewIconTarget iconCallback2 = new PreviewIconTarget(previewIcon);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.previewAnotherPath, iconCallback2);

    }


    @Override
    public void onCellEvent(int stepNum, String text) {

        // A step number of -1 or a null text means there is no step to show, so the menu returns.
        if (stepNum == -1 || text == null) {
            switchContainer(false);
        } else {
            if (containerLayout != null) {
                // For example, stepNum 3 is shown as "3".
                if (stepNumberView != null) { stepNumberView.setText(String.format("%d", stepNum));}
                if (stepTextView != null) { stepTextView.setText(text); }
            }

            switchContainer(true);
        }
    }

    @Override
    public void dismissPopup() {
        // Clears the busy state as well as closing any popup still open.
        setBusy(false);
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    public void onPointSelected(Point point) {
        super.onPointSelected(point);
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        // After the base class clears the selection, the step panel is replaced by the menu.
        switchContainer(false);
    }

    @Override
    public ImageView createIconView(Context context) {

        ImageView iconView = new ImageView(context);

        ViewHelper3.loadImageInto(WindowViewUtils.dpToPx(1), BubbleAssetKeys.previewWtPath, iconView);
        // The preview icon sits on a green oval, and CENTER_INSIDE keeps the image inside the
        // oval's bounds.
        GradientDrawable backgroundDrawble = new GradientDrawable();
        backgroundDrawble.setShape(GradientDrawable.OVAL);
        backgroundDrawble.setColor(Color.parseColor(ThemeConstants.colorGreen));
        WindowViewUtils.setViewBackground(iconView, backgroundDrawble);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return iconView;

    }


    @Override
    public void onLayoutReady() {
        // The base layout runs first; then the panel size and divider visibility are applied again
        // from the current orientationIsLandscape value, using the same numbers as the
        // constructor.
        super.onLayoutReady();


        if (containerLayout != null) {

            RelativeLayout.LayoutParams containerParams;

            if (orientationIsLandscape) {
                containerParams = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(240), WindowViewUtils.dpToPx(64));
                containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
                containerParams.rightMargin = WindowViewUtils.dpToPx(48);
            } else {
                containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(72));
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            containerParams.addRule((RelativeLayout.ALIGN_PARENT_RIGHT));
            containerLayout.setLayoutParams(containerParams);
        }

        if (dividerView != null) {
            dividerView.setVisibility(orientationIsLandscape ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Swaps the menu and the step panel. The view being hidden is removed from whatever parent
     * holds it, and the other is added to rootLayout only if it has no parent, because adding a
     * view that already has one throws IllegalStateException. If rootLayout is null nothing is
     * added. The close button is hidden while the step panel shows.
     */
    public final void switchContainer(boolean showContainer) {

        View view2add = showContainer ? containerLayout : menuView;
        View view2Remove = showContainer ? menuView : containerLayout;

        if (view2Remove != null && view2Remove.getParent() != null) {
            ((ViewGroup)view2Remove.getParent()).removeView(view2Remove);
        }

        if (rootLayout != null && view2add != null && view2add.getParent() == null) {
            rootLayout.addView(view2add);
        }
        ImageButton closeButton = this.closeButton;
        if (closeButton != null) {
            closeButton.setVisibility(showContainer ? View.INVISIBLE : View.VISIBLE);
        }

    }

    @Override
    public String getMainTitle() {
        return "PREVIEWING";
    }

    @Override
    public int getLayoutMode() {
        return 0;
    }

}
