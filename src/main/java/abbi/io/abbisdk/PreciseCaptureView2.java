/*
 * Horizontal, pill-shaped bar of six image buttons, kept in a map by key and all hidden after
 * construction. Two setters show subsets by state number: one for the non-level buttons and one
 * for the "level" buttons, and each first hides only its own group, so the two groups can be set
 * independently. The cancel, start and confirm buttons forward to the listener. The level buttons
 * change the depth of the ElementCaptureWalker reached through host.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;

public class PreciseCaptureView2 extends LinearLayout {

    /**
     * Keys are "x", "startPrecise", "startPreciseGreyed", "levelDown", "levelUp" and "v". The
     * setters split them by whether the key starts with "level". On-screen order comes from the
     * addView calls, not from map order.
     */
    public HashMap<String, ImageButton> buttons = new HashMap<>();

    /**
     * Stays null until setPreciseCaptureListener is called; until then, the cancel, start and
     * confirm clicks do nothing.
     */
    public PreciseCaptureListener listener;

    public BubbleLayout.BubbleCallback host;

    /**
     * height and paddingHorizontal are in dp. Each button is a square of the converted height: 40
     * dp at density 2 gives 80 px buttons.
     */
    public PreciseCaptureView2(Context context, BubbleLayout.BubbleCallback host, int height, int paddingHorizontal) {
        super(context);
        int elementHeight = WindowViewUtils.dpToPx(height);

        this.host = host;

        setClickable(false);
        setFocusable(false);

        // The width wraps the visible buttons, with equal margins on the left and right.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, elementHeight);
        params.leftMargin = WindowViewUtils.dpToPx(paddingHorizontal);
        params.rightMargin = WindowViewUtils.dpToPx(paddingHorizontal);

        setLayoutParams(params);

        try {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            SynoTorLog.error(t.getMessage());
        }

        setOrientation(HORIZONTAL);

        // Add shadow below the bubble
        ViewCompat.setElevation(this, 12.0f);

        // Set background to bubble
        GradientDrawable background = new GradientDrawable();
        // The large radius rounds both ends; the fill is opaque white.
        background.setCornerRadius(100.0f);
        background.setColor(0xffffffff);
        WindowViewUtils.setViewBackground(this, background);

        // Add buttons
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(elementHeight, elementHeight);

        ImageButton closeBtn = new ImageButton(context);
        XButtonIconTarget closeBtnTarget = new XButtonIconTarget(closeBtn);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.captureRegionCancelPath, closeBtnTarget);

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }});
        buttons.put("x", closeBtn);
        addView(closeBtn);

        ImageButton v1Btn = new ImageButton(context);
        StartPreciseIconTarget startPreciseBtnTarget = new StartPreciseIconTarget(v1Btn);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.preciseIconActivePath, startPreciseBtnTarget);

        v1Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStartPrecise();
                }
            }});
        buttons.put("startPrecise", v1Btn);
        addView(v1Btn);

        ImageButton startPreciseGreyedBtn = new ImageButton(context);
        StartPreciseGreyedIconTarget startPreciseGreyedBtnTarget =
                new StartPreciseGreyedIconTarget(startPreciseGreyedBtn);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.preciseIconInactivePath, startPreciseGreyedBtnTarget);

        // The greyed button still receives clicks but does nothing with them.
        startPreciseGreyedBtn.setOnClickListener(new NoOpClickListener());
        buttons.put("startPreciseGreyed", startPreciseGreyedBtn);
        addView(startPreciseGreyedBtn);

        ImageButton downImageButton = new ImageButton(context);
        LevelDownIconTarget levelDownBtnTarget = new LevelDownIconTarget(downImageButton);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.captureRegionNarrowPath, levelDownBtnTarget);

        downImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // host must be an OverlayController; any other BubbleCallback throws
                // ClassCastException here.
                BubbleLayout.BubbleCallback host = PreciseCaptureView2.this.host;
                if (host != null && ((OverlayController) host).resultView != null) {
                    ElementCaptureWalker resultView = ((OverlayController) host).resultView.probeState;

                    // The depth moves first. A resolved current capture then advances to its
                    // parent; otherwise the walker searches at the new depth. The level-up button
                    // repeats this logic with depth raised instead.
                    resultView.depth--;
                    CaptureTask currentView = resultView.currentCapture;

                    if (currentView != null && currentView.isResolved()) {
                        resultView.advanceToParent();
                    } else {
                        resultView.findViewAtDepth(true);
                    }
                }
            }});
        buttons.put("levelDown", downImageButton);
        addView(downImageButton);

        ImageButton upImageButton = new ImageButton(context);
        LevelUpIconTarget levelUpBtnTarget = new LevelUpIconTarget(upImageButton);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.captureRegionExpandPath, levelUpBtnTarget);

        upImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BubbleLayout.BubbleCallback host = PreciseCaptureView2.this.host;
                if (host != null && ((OverlayController) host).resultView != null) {
                    ElementCaptureWalker resultView = ((OverlayController) host).resultView.probeState;

                    resultView.depth++;
                    CaptureTask currentView = resultView.currentCapture;

                    if (currentView != null && currentView.isResolved()) {
                        resultView.advanceToParent();
                    } else {
                        resultView.findViewAtDepth(true);
                    }
                }
            }});
        buttons.put("levelUp", upImageButton);
        addView(upImageButton);

        ImageButton v2Btn = new ImageButton(context);
        VButtonIconTarget vButtonIconTarget = new VButtonIconTarget(v2Btn);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.captureRegionConfirmPath, vButtonIconTarget);

        v2Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }});
        buttons.put("v", v2Btn);
        addView(v2Btn);

        // After this loop every button is hidden, with its icon centered, no background and the
        // shared square size.
        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            entry.getValue().setScaleType(ImageView.ScaleType.CENTER);
            entry.getValue().setLayoutParams(iconParams);
            entry.getValue().setBackgroundResource(0);
            entry.getValue().setVisibility(GONE);
        }
    }

    /**
     * Any nonzero state makes the bar visible; 0 leaves the bar as it is and hides every non-level
     * button. The level buttons are left unchanged.
     */
    public void setPreciseCaptureButtonsState(int viewCaptureState) {

        if (viewCaptureState != 0) {
            setVisibility(VISIBLE);
        }

        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            if (!entry.getKey().startsWith("level")) {
                entry.getValue().setVisibility(GONE);
            }
        }

        // Show only the buttons that belong to the given state
        switch (viewCaptureState) {
            // 11 shows cancel and confirm, 8 shows start only, 9 shows greyed start with cancel,
            // and 10 shows greyed start alone; other values show none.
            case 11: {
                if (buttons.get("x") != null) {
                    buttons.get("x").setVisibility(VISIBLE);
                }
                if (buttons.get("v") != null) {
                    buttons.get("v").setVisibility(VISIBLE);
                }
                break;
            }
            case 8: {
                if (buttons.get("startPrecise") != null) {
                    buttons.get("startPrecise").setVisibility(VISIBLE);
                }
                break;
            }
            case 9: {
                if (buttons.get("startPreciseGreyed") != null) {
                    buttons.get("startPreciseGreyed").setVisibility(VISIBLE);
                }
                if (buttons.get("x") != null) {
                    buttons.get("x").setVisibility(VISIBLE);
                }
                break;
            }
            case 10: {
                if (buttons.get("startPreciseGreyed") != null) {
                    buttons.get("startPreciseGreyed").setVisibility(VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Hides both level buttons. Any state other than 4 shows the bar, then 6 shows up and down, 5
     * shows up only, and 7 shows down only. 4 and unlisted values leave both hidden.
     */
    public void setPreciseCaptureLevelsState(int preciseCaptureState) {

        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            if (entry.getKey().startsWith("level")) {
                entry.getValue().setVisibility(GONE);
            }
        }

        if (preciseCaptureState != 4) {
            setVisibility(VISIBLE);
        }

        // Show only the level buttons that belong to the given state
        switch (preciseCaptureState) {
            case 6 : {
                if (buttons.get("levelUp") != null) {
                    buttons.get("levelUp").setVisibility(VISIBLE);
                }
                if (buttons.get("levelDown") != null) {
                    buttons.get("levelDown").setVisibility(VISIBLE);
                }
                break;
            }
            case 5 : {
                if (buttons.get("levelUp") != null) {
                    buttons.get("levelUp").setVisibility(VISIBLE);
                }
                break;
            }
            case 7 : {
                if (buttons.get("levelDown") != null) {
                    buttons.get("levelDown").setVisibility(VISIBLE);
                }
                break;
            }
        }
    }

    public void setPreciseCaptureListener(PreciseCaptureListener callback) {
        this.listener = callback;
    }
}
