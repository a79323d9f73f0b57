/*
 * Builds a horizontal row of overlay bubbles that sits at the top centre of a RelativeLayout
 * parent, just below the status bar. The constructor stores the callback and then builds every
 * child: a loader bubble, a precise-capture button row, a status bubble, a small white round "!"
 * badge and a navigate bubble. The bubbles share one size and one padding value. Children are
 * added left to right in a fixed order and all start GONE, so callers reach them through the
 * public fields or getters and show the ones they need.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import fr.minetor.pro.R;

public class BubbleLayout extends LinearLayout {

  public BubbleLoaderView mainBubbleView;
  public PreciseCaptureView2 preciseCaptureButtonsLayout;
  public StatusBubbleView secondaryBubbleView;
  public TextView editWtBadge;
  public BubbleView navigateBubbleView;
  public BubbleCallback listener;

  public BubbleLayout(Context context, BubbleCallback listener) {
    super(context);
    this.listener = listener;
    // The listener must be assigned before this call, because setMainLayout passes it on to the
    // precise-capture view.
    setMainLayout(context);
  }


  private void setMainLayout(Context context) {
    // The capture, status and navigate views get the same size and padding values as the loader
    // bubble; animateDistance is passed only to the loader.
    int bubbleSize = 45;
    int paddingSize = 10;
    int animateDistance = 80;

    // Main bubble animation
    mainBubbleView = new BubbleLoaderView(context, animateDistance, bubbleSize, paddingSize);
    // The id gives the badge's ALIGN_RIGHT rule a view to refer to.
    mainBubbleView.setId(R.id.abbi_walk_me_bubble_view);

    // Initialize precise capture buttons.
    preciseCaptureButtonsLayout = new PreciseCaptureView2(context,listener,bubbleSize,paddingSize);

    // Initialize secondary bubble view
    secondaryBubbleView = new StatusBubbleView(context, bubbleSize, paddingSize);
    secondaryBubbleView.setId(R.id.abbi_walk_me_secondary_bubble_view);

    TextView editWtBadge = new TextView(context);
    int markerSize = WindowViewUtils.dpToPx(25);
    RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(markerSize, markerSize);

    markerParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
    // The negative left margin of 20 dp pulls the badge back over the right part of the bubble
    // added just before it, and the 4 dp top margin drops it slightly.
    markerParams.setMargins(-WindowViewUtils.dpToPx(20), WindowViewUtils.dpToPx(4), 0, 0);
    editWtBadge.setText("!");
    editWtBadge.setGravity(Gravity.CENTER);

    editWtBadge.setTextSize(12);
    editWtBadge.setTextColor(Color.parseColor(ThemeConstants.colorPinkDark));
    editWtBadge.setTypeface(null, Typeface.BOLD);
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(100);
    shape.setColor(Color.WHITE);
    editWtBadge.setBackground(shape);
    // The raised elevation makes the badge draw on top of the bubble it overlaps.
    ViewCompat.setElevation(editWtBadge, 20);

    editWtBadge.setLayoutParams(markerParams);

    this.editWtBadge = editWtBadge;

    navigateBubbleView = new BubbleView(context, bubbleSize, paddingSize);

    // Clipping is turned off so a child drawn past its bounds, such as the badge pulled left by
    // its negative margin, is not cut off.
    setClipToPadding(false);
    setClipChildren(false);

    setGravity(Gravity.CENTER_VERTICAL);

    // Forcing left-to-right keeps the child order the same in right-to-left locales; a failure is
    // only logged and setup carries on.
    try {
      setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    } catch (Throwable e) {
      SynoTorLog.error(e.getMessage());
    }

    setClipToOutline(false);

    // These params assume the parent is a RelativeLayout; the top margin equals the status bar
    // height so the row starts just under it.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    layoutParams.topMargin = WindowViewUtils.getStatusBarHeight(context);
    setLayoutParams(layoutParams);

    // The add order fixes the left-to-right order: status, capture buttons, loader, badge,
    // navigate.
    addView(secondaryBubbleView);
    addView(preciseCaptureButtonsLayout);
    addView(mainBubbleView);
    addView(editWtBadge);
    addView(navigateBubbleView);

    // Everything starts hidden.
    mainBubbleView.setVisibility(GONE);
    secondaryBubbleView.setVisibility(GONE);
    preciseCaptureButtonsLayout.setVisibility(GONE);
    editWtBadge.setVisibility(GONE);
    navigateBubbleView.setVisibility(GONE);
  }

  /**
   * Declares no methods; it is only handed on to the precise-capture view.
   */
  public interface BubbleCallback {

  }

  public TextView getEditWtBadge() {
    return editWtBadge;
  }

  public BubbleLoaderView getMainBubbleView() {
    return mainBubbleView;
  }

  public BubbleView getNavigateBubbleView() {
    return navigateBubbleView;
  }

  public PreciseCaptureView2 getPreciseCaptureButtonsLayout() {
    return preciseCaptureButtonsLayout;
  }

  public StatusBubbleView getSecondaryBubbleView() {
    return secondaryBubbleView;
  }
}
