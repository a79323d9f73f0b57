/*
 * Renders one step of a flow as a clickable card holding an icon, a title, a step number and
 * optional markers. setObject stores a StepElement and calls bindStep, which picks the icon path
 * and title from the step's width code and flags and toggles child visibility. draw() then paints
 * connectors, arrows and a corner frame over the children, but only for disabled steps. A click
 * can mark the step enabled, rebinds it and reports the step's position to the
 * OnPointClickListener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class StepBadgeView extends RelativeLayout implements View.OnClickListener {

    /**
     * Step being shown; null hides the badge through alpha 0, and draw() then paints nothing
     * beyond the children.
     */
    public StepElement currentStep;

    public ImageView iconView;
    public TextView numberTextView;
    public TextView centerTextView;
    public TextView bottomTextView;
    public TextView edgeBadgeTextView;

    public View dimOverlayView;
    public View badgeDotView;
    /**
     * Icon path last handed to ImageCache; bindStep compares against it, ignoring case, so
     * rebinding the same step neither reloads nor resizes the icon.
     */
    public String lastIconUrl;
    public ImageView logoIcon;
    public TextView titleView;
    /**
     * paint fills the arrow and strokes the corner brackets, switching style and path effect
     * within draw(); arrowPaint outlines the cancel arrow, borderPaint dashes the frame edges and
     * connectorPaint draws connector lines.
     */
    public Paint paint, arrowPaint, borderPaint, connectorPaint;
    public OnPointClickListener pointListener;
    /**
     * Makes enabled, visible steps of width 0 or 1 use the re-capture icon and title instead of
     * the default icon with PREVIEW STEP.
     */
    public boolean previewMode;

    public StepBadgeView(Context context, OnPointClickListener listener, boolean previewMode) {
        super(context);
        this.previewMode = previewMode;
        this.pointListener = listener;
        RelativeLayout.LayoutParams params = new LayoutParams(WindowViewUtils.dpToPx(136), WindowViewUtils.dpToPx(96));

        setLayoutParams(params);
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(this);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(11);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        // Title is one ellipsized line in a 32 dp strip along the bottom edge.
        LayoutParams labelParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(32));
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(titleView, labelParams);

        iconView = new ImageView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = WindowViewUtils.dpToPx(16);
        // Icon size starts as wrap content; bindStep sets it to 24 or 40 dp square when a new path
        // loads.
        ViewCompat.setElevation(iconView, 2);

        addView(iconView, params);

        numberTextView = new TextView(context);
        numberTextView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        numberTextView.setTextSize(11);
        numberTextView.setTextColor(Color.parseColor("#202225"));
        // Top-left step counter; bindStep fills it from maxDisplays and shows it only for enabled
        // steps.
        params = new LayoutParams(WindowViewUtils.dpToPx(24), WindowViewUtils.dpToPx(16));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = WindowViewUtils.dpToPx(4);
        params.leftMargin = WindowViewUtils.dpToPx(8);

        addView(numberTextView, params);

        logoIcon = new ImageView(context);
        logoIcon.setVisibility(INVISIBLE);
        // Logo loads once here and stays hidden until bindStep shows it for an enabled but not
        // visible step, re-centring it on the icon.
        ImageCache.getInstance().loadImage(BubbleAssetKeys.gotoStepPath, new ImageViewTarget(logoIcon));

        params = new LayoutParams(WindowViewUtils.dpToPx(24), WindowViewUtils.dpToPx(18));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = WindowViewUtils.dpToPx(16);
        addView(logoIcon, params);

        bottomTextView = new TextView(context);
        // The bottom and center texts are only shown for disabled split steps (width 5): NO at the
        // bottom and the step name in the center.
        bottomTextView.setVisibility(INVISIBLE);
        bottomTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomTextView.setTextColor(Color.parseColor("#ff9634"));
        bottomTextView.setTextSize(10);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(16));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(bottomTextView, params);

        centerTextView = new TextView(context);
        centerTextView.setVisibility(INVISIBLE);
        centerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        centerTextView.setTextColor(Color.parseColor("#ff9634"));
        centerTextView.setTextSize(13);
        centerTextView.setTextColor(Color.parseColor("#333333"));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(16));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = WindowViewUtils.dpToPx(48);
        addView(centerTextView, params);

        edgeBadgeTextView = new TextView(context);
        // MODIFIED pill for enabled animated steps, anchored to the right edge 8 dp below the top.
        edgeBadgeTextView.setText("MODIFIED");
        edgeBadgeTextView.setTextColor(Color.WHITE);
        edgeBadgeTextView.setTextSize(8);
        edgeBadgeTextView.setGravity(Gravity.CENTER);
        edgeBadgeTextView.setVisibility(INVISIBLE);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#ff3299"));
        int radius = WindowViewUtils.dpToPx(8);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the left corners
        // are rounded and the pill sits flush on the right edge.
        shape.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});

        edgeBadgeTextView.setBackground(shape);

        params = new LayoutParams(WindowViewUtils.dpToPx(47), WindowViewUtils.dpToPx(16));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = WindowViewUtils.dpToPx(8);
        addView(edgeBadgeTextView, params);

        // 16 dp dot for disabled animated steps, 33 dp in from the right; it and the pill are
        // never shown together, since one needs isEnabled and the other its absence.
        badgeDotView = new TextView(context);
        badgeDotView.setVisibility(INVISIBLE);

        GradientDrawable redDot = new GradientDrawable();
        redDot.setShape(GradientDrawable.OVAL);
        redDot.setColor(Color.parseColor("#ff3299"));
        redDot.setCornerRadius(WindowViewUtils.dpToPx(8));
        badgeDotView.setBackground(redDot);

        params = new LayoutParams(WindowViewUtils.dpToPx(16), WindowViewUtils.dpToPx(16));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = WindowViewUtils.dpToPx(8);
        params.rightMargin = WindowViewUtils.dpToPx(33);
        addView(badgeDotView, params);

        // Half-transparent light layer over the whole badge, shown by bindStep for dimmed steps.
        dimOverlayView = new View(context);
        dimOverlayView.setBackgroundColor(Color.parseColor("#fafafa"));
        dimOverlayView.setAlpha(0.5f);
        dimOverlayView.setVisibility(INVISIBLE);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(dimOverlayView, params);
        paint = new Paint();
        paint.setColor(Color.parseColor("#01b768"));
        paint.setStrokeWidth(WindowViewUtils.dpToPx(1));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#FF8B2E"));
        arrowPaint.setStrokeWidth(WindowViewUtils.dpToPx(1));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint.setPathEffect(new CornerPathEffect(WindowViewUtils.dpToPx(4)));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(WindowViewUtils.dpToPx(1));
        borderPaint.setColor(Color.parseColor("#9bc6e2"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{WindowViewUtils.dpToPx(2), WindowViewUtils.dpToPx(2)}, 0));

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        connectorPaint = new Paint();
        connectorPaint.setColor(Color.parseColor("#ff9634"));
        connectorPaint.setStrokeWidth(WindowViewUtils.dpToPx(1));
        connectorPaint.setStyle(Paint.Style.STROKE);

    }

    /**
     * Rebuilds the badge from currentStep on every setObject and click: hides each optional
     * marker, picks icon and title from the width code, lets isDismissible override them, loads
     * the icon if its path changed, then re-shows the markers the flags call for.
     */
    public final void bindStep() {
        if (currentStep == null) {
            // Alpha 0 hides the badge but keeps it in layout, where it still receives clicks.
            setAlpha(0);
        } else {
            setAlpha(1);
            dimOverlayView.setVisibility(currentStep.isDimmed ? VISIBLE : INVISIBLE);
            // Reset markers first so a reused badge does not keep ones from a previous step.
            edgeBadgeTextView.setVisibility(INVISIBLE);
            badgeDotView.setVisibility(INVISIBLE);
            bottomTextView.setVisibility(INVISIBLE);
            centerTextView.setVisibility(INVISIBLE);
            titleView.setVisibility(VISIBLE);
            setBackgroundColor(currentStep.isEnabled ? Color.WHITE : Color.TRANSPARENT);
            // Enabled steps become a white raised card; others stay flat and transparent, showing
            // only icon, title and draw() decorations.
            ViewCompat.setElevation(this, currentStep.isEnabled ? 20 : 0);
            iconView.setVisibility(VISIBLE);
            numberTextView.setText(String.format("%d", currentStep.maxDisplays));
            numberTextView.setVisibility(currentStep.isEnabled ? VISIBLE : INVISIBLE);

            String stepPath;
            String title = null;
            // width acts as a step-type code: each case picks an icon path and title, and a
            // disabled step of any known type shows its name. For example width 2, enabled and
            // visible, gives the popup icon with PREVIEW STEP; enabled but not visible gives GO TO
            // THIS STEP.
            switch (currentStep.width) {

                case 0:
                case 1:
                    // Only enabled, visible steps in preview mode get the re-capture icon; the
                    // same step outside preview mode gets the default icon titled PREVIEW STEP.
                    stepPath = currentStep.isEnabled && currentStep.isVisible && previewMode
                            ? BubbleAssetKeys.wtRecaptureStepPath : BubbleAssetKeys.wtDefaultStepPath;
                    if (currentStep.isEnabled) {
                        if (currentStep.isVisible) {
                            title = previewMode ? "RE-CAPTURE STEP" : "PREVIEW STEP";
                        } else {
                            title = "GO TO THIS STEP";
                        }
                    } else {
                        title = currentStep.name;
                    }
                    break;
                case 2:
                    stepPath = BubbleAssetKeys.wtPopupStepPath;
                    if (currentStep.isEnabled) {
                        title = currentStep.isVisible ? "PREVIEW STEP" : "GO TO THIS STEP";
                    } else {
                        title = currentStep.name;
                    }
                    break;
                case 3:
                    stepPath = BubbleAssetKeys.wtWaitforStepPath;
                    if (currentStep.isEnabled) {
                        title = currentStep.isVisible ? "PREVIEW STEP" : "GO TO THIS STEP";
                    } else {
                        title = currentStep.name;
                    }
                    break;
                case 4:
                    stepPath = BubbleAssetKeys.wtActionStepPath;
                    if (currentStep.isEnabled) {
                        title = "GO TO THIS STEP";
                    } else {
                        title = currentStep.name;
                    }
                    break;
                case 5:
                    // split step
                    stepPath = BubbleAssetKeys.splitOutlinedPath;
                    if (currentStep.isEnabled) {
                        title = "GO TO THIS SPLIT";
                    } else {
                        title = currentStep.name;
                    }
                    // Disabled split steps move the name into the center text, show NO at the
                    // bottom and hide the normal title; draw() then joins them with a line.
                    if (!currentStep.isEnabled) {
                        bottomTextView.setVisibility(VISIBLE);
                        bottomTextView.setText("NO");
                        centerTextView.setVisibility(VISIBLE);
                        centerTextView.setText(title);
                        titleView.setVisibility(INVISIBLE);
                    }
                    break;
                case 6:
                    // capture step
                    stepPath = currentStep.isEnabled ? BubbleAssetKeys.wtCapturePendingStepPath
                            : BubbleAssetKeys.wtCaptureStepPath;
                    if (currentStep.isEnabled) {
                        title = currentStep.isVisible ? "CAPTURE STEP" : "GO TO THIS STEP";
                    } else {
                        title = currentStep.name;
                    }
                    break;
                // Campaign steps take their icon path from the step's own title field rather than
                // a fixed asset key.
                case 7:
                    // campaign step
                    stepPath = currentStep.title;
                    if (currentStep.isEnabled) {
                        title = "Preview Campaign";
                    } else {
                        title = currentStep.name;
                    }
                    break;
                case 8:
                    stepPath = BubbleAssetKeys.wtWdataStepPath;
                    if (currentStep.isEnabled) {
                        title = "GO TO THIS STEP";
                    } else {
                        title = currentStep.name;
                    }
                    break;
                // Unknown codes leave stepPath null, so the previous icon stays and, unless
                // isDismissible, the title is blank.
                default:
                    stepPath = null;
                    break;
            }

            // isDismissible overrides whatever the type switch chose: the auto-step icon, or the
            // re-capture icon when enabled and visible.
            if (currentStep.isDismissible) {

                stepPath = currentStep.isEnabled && currentStep.isVisible ? BubbleAssetKeys.wtRecaptureStepPath : BubbleAssetKeys.wtAutoStepPath;
                if (currentStep.isEnabled) {
                    title = currentStep.isVisible ? "RE-CAPTURE STEP" : "GO TO THIS STEP";
                } else {
                    title = currentStep.name;
                }
            }

            titleView.setText(title == null ? "" : title);
            // Reload only when the path differs from the last one, ignoring case, and resize at
            // the same time: 24 dp square for the split asset, 40 dp for others. Going from a
            // split to a popup step reloads the icon and grows it from 24 to 40 dp.
            if ((stepPath != null) && !stepPath.equalsIgnoreCase(lastIconUrl)) {
                ImageCache.getInstance().loadImage(stepPath, new ImageViewTarget(iconView));
                lastIconUrl = stepPath;
                int height = WindowViewUtils.dpToPx(stepPath.equalsIgnoreCase(BubbleAssetKeys.splitOutlinedPath) ? 24 : 40);
                LayoutParams params = (LayoutParams) iconView.getLayoutParams();
                params.height = height;
                params.width = height;
            }
            // Enabled steps not yet visible show the logo centred on the icon's middle: with a 40
            // dp icon at a 16 dp top margin, topMargin = 16 + 40/2 - 18/2 = 27 dp.
            if (currentStep.isEnabled && !currentStep.isVisible) {
                logoIcon.setVisibility(VISIBLE);
                LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
                LayoutParams logoParams = (LayoutParams) logoIcon.getLayoutParams();
                logoParams.topMargin = iconParams.topMargin + iconParams.height / 2 - logoParams.height / 2;
            } else {
                logoIcon.setVisibility(INVISIBLE);
                if (currentStep.isVisible) {
                    invalidate();
                }
            }

            // Animated steps get a marker: the MODIFIED pill when enabled, the dot when not.
            if (currentStep.isAnimated) {
                if (currentStep.isEnabled) {
                    edgeBadgeTextView.setVisibility(VISIBLE);
                } else {
                    badgeDotView.setVisibility(VISIBLE);
                }
            }

        }
    }

    /**
     * Paints over the children after super.draw; enabled or missing steps get no decoration.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (currentStep == null || currentStep.isEnabled) {
            return;
        }
        // height 1 picks #c479a0, any other value #01b768, for the corner brackets and filled
        // arrow below.
        paint.setColor(Color.parseColor(currentStep.height == 1 ? "#c479a0" : "#01b768"));
        // Split steps get a centred vertical line from the top of the NO text up to the bottom of
        // the center text, and a horizontal line from the icon's right edge to the badge's right
        // edge at the icon's middle height.
        if (currentStep.width == 5) {
            canvas.drawLine(getWidth() >> 1, bottomTextView.getY(), getWidth() >> 1, centerTextView.getY() + centerTextView.getHeight(), connectorPaint);
            canvas.drawLine(iconView.getX() + iconView.getWidth(), iconView.getY() + (iconView.getHeight() >> 1), getWidth(), iconView.getY() + (iconView.getHeight() >> 1), connectorPaint);
        }
        // Unless the position's y is 1, a vertical line runs from the top edge down to the icon; a
        // null position draws none.
        if (currentStep.position != null && currentStep.position.y != 1) {
            canvas.drawLine(getWidth() >> 1, 0, getWidth() >> 1, iconView.getY(), connectorPaint);
        }
        // Cancelable steps get an outlined arrow left of the icon, pointing right with its tip 3
        // dp from it, 15 dp long and 24 dp tall.
        if (currentStep.isCancelable) {
            int px = (int) iconView.getX() - WindowViewUtils.dpToPx(3), py = (int) iconView.getY() + (iconView.getHeight() / 2);
            Path arrowPath = new Path();
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
            arrowPath.moveTo(px, py);
            arrowPath.lineTo(px - WindowViewUtils.dpToPx(15), py - WindowViewUtils.dpToPx(12));
            arrowPath.lineTo(px - WindowViewUtils.dpToPx(15), py + WindowViewUtils.dpToPx(12));
            arrowPath.lineTo(px, py);
            arrowPath.close();
            canvas.drawPath(arrowPath, arrowPaint);
        }
        // The framed outline and filled arrow below are only for visible steps.
        if (!currentStep.isVisible) {
            return;
        }
        // Each corner gets an L of two 20 dp arms with 8 dp rounded joins, stroked; paint returns
        // to fill for the arrow afterwards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new CornerPathEffect(WindowViewUtils.dpToPx(8)));
        int dist = WindowViewUtils.dpToPx(20);
        Path path = new Path();
        path.moveTo(0, dist);
        path.lineTo(0, 0);
        path.lineTo(dist, 0);
        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo(0, getHeight() - dist);
        // The -1 keeps right and bottom strokes on the last pixel row or column, since getHeight()
        // and getWidth() lie just outside the view.
        path.lineTo(0, getHeight() - 1);
        path.lineTo(dist, getHeight() - 1);
        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo(getWidth() - 1, dist);
        path.lineTo(getWidth() - 1, 0);
        path.lineTo(getWidth() - dist, 0);
        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo(getWidth() - 1, getHeight() - dist);
        path.lineTo(getWidth() - 1, getHeight() - 1);
        path.lineTo(getWidth() - dist, getHeight() - 1);
        canvas.drawPath(path, paint);

        // Dashed edges join the brackets, inset 20 dp at both ends so they start where the bracket
        // arms stop.
        canvas.drawLine(dist, 0, getWidth() - dist, 0, borderPaint);
        canvas.drawLine(dist, getHeight() - 1, getWidth() - dist, getHeight() - 1, borderPaint);
        canvas.drawLine(0, dist, 0, getHeight() - dist, borderPaint);
        canvas.drawLine(getWidth() - 1, dist, getWidth() - 1, getHeight() - dist, borderPaint);

        if (iconView != null) {
            paint.setPathEffect(new CornerPathEffect(WindowViewUtils.dpToPx(4)));
            paint.setStyle(Paint.Style.FILL);

            // Filled arrow with its tip 8 dp left of the icon at its middle height, 16 dp long and
            // 24 dp tall, pointing right.
            int px = (int) iconView.getX() - WindowViewUtils.dpToPx(8), py = (int) iconView.getY() + (iconView.getHeight() / 2);
            Path arrowPath = new Path();
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
            arrowPath.moveTo(px, py);
            arrowPath.lineTo(px - WindowViewUtils.dpToPx(16), py - WindowViewUtils.dpToPx(12));
            arrowPath.lineTo(px - WindowViewUtils.dpToPx(16), py + WindowViewUtils.dpToPx(12));
            arrowPath.lineTo(px, py);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
        }
    }

    /**
     * Marks the step enabled unless it is modal; a width 7 step is enabled only when neither
     * visible nor of height 1, so a visible width 7 step stays disabled. The step is rebound
     * either way, then the listener gets its position, or null without a step.
     */
    @Override
    public void onClick(View v) {
        if (currentStep != null) {
            if (!currentStep.isModal
                    && (currentStep.width != 7 || !currentStep.isVisible && currentStep.height != 1)) {
                currentStep.isEnabled = true;
            }
            bindStep();
        }
        if (pointListener != null) {
            pointListener.onPointSelected(currentStep != null ? currentStep.position : null);
        }
    }

    public StepElement getCurrentObject() {
        return currentStep;
    }

    /**
     * Stores the step and rebinds at once; passing null hides the badge.
     */
    public void setObject(StepElement currentStep) {
        this.currentStep = currentStep;
        bindStep();
    }

    /**
     * Receives the clicked step's position, or null when no step is bound.
     */
    public interface OnPointClickListener {
        public void onPointSelected(Point p);
    }
}
