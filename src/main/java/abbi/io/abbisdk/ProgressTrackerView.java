/*
 * Draws a one-row step progress bar across the screen width: a colored cell per step, markers for
 * some step kinds, a sliding highlight box with a downward pointer over the current step, the
 * total count, and a close area at the right end. updateData copies a PromotionState and calls
 * updateLayout, which sizes the cells, decides whether labels overlap, builds cellRects and then
 * either positions or animates the highlight. onDraw paints from those fields. The Paint objects
 * are shared and changed while drawing, so a color or shadow set for one element carries into
 * later ones unless reset. toggleOffset switches between a full-width and an inset layout and lays
 * out again.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import abbi.io.abbisdk.model.PromotionStep;

import java.util.ArrayList;
import java.util.List;

public class ProgressTrackerView extends View {

    /**
     * Sizes in pixels, converted from dp once when the class is initialized.
     */
    public static final int CELL_SPACING = WindowViewUtils.dpToPx(12);
    public static final int CURRENT_STEP_WIDTH = WindowViewUtils.dpToPx(34);
    public static final int ROW_HEIGHT = WindowViewUtils.dpToPx(20);
    public static final int SEPARATOR_HEIGHT = WindowViewUtils.dpToPx(10);
    public static final int ARROW_HEIGHT = WindowViewUtils.dpToPx(7);
    public static final int BUTTON_ARC_HEIGHT = WindowViewUtils.dpToPx(16);
    public static final int TEXT_SIZE = WindowViewUtils.dpToPx(15);
    public static final int CLOSE_BUTTON_WIDTH = WindowViewUtils.dpToPx(50);

    /**
     * Number of steps; cellWidth divides by it, so zero makes updateLayout fail and log, and
     * onDraw draws nothing.
     */
    public int stepCount;
    /**
     * Zero-based index into steps and cellRects, shown to the user as currentStep + 1.
     */
    public int currentStep;

    public float textBaselineY;
    public float cellWidth;

    /**
     * One rect per step, rebuilt by buildCells; cellColors holds the matching layoutFlags tag but
     * stays empty when steps is null, so readers check its size first.
     */
    public ArrayList<RectF> cellRects = new ArrayList<>();
    public ArrayList<Integer> cellColors = new ArrayList<>();
    public float currentStepStartX;
    /**
     * Left edge of the first cell; set to offset by reset and toggleOffset, and moved left by
     * animateStep when labels overlap.
     */
    public float cellStartX = 0;
    /**
     * End of the last cell minus the screen width, captured by buildCells while it is -1 and used
     * to spread the leftward shift over stepCount - 1 animations.
     */
    public float overflowWidth;

    /**
     * Step shown at the last layout; -1 means none yet, so the next updateLayout adopts the
     * current step without animating.
     */
    public int lastStep;
    /**
     * Above zero, cells and highlight use the pink palette from setCellColor and
     * setCurrentStepColor; otherwise green and mint.
     */
    public int status;
    /**
     * Horizontal inset on both sides, 0 or 20dp as switched by toggleOffset.
     */
    public int offset = 0;

    public Paint cellPaint;
    public Paint stepPaint;
    public Paint highlightPaint;
    public Paint separatorPaint;
    public Paint textPaint;
    public Paint checkmarkPaint;
    public Paint warningPaint;
    public Paint arrowPaint;

    public Boolean isIconOpen = true;
    public Boolean showLeadingEdge = false;
    /**
     * Suppresses the current step number in onDraw; updateLayout clears it.
     */
    public boolean isHidden;

    public List<PromotionStep> steps;
    /**
     * True when steps are too dense for per-cell labels; the current cell then gets
     * CURRENT_STEP_WIDTH and the total count gets its own box at the right edge.
     */
    public boolean labelsOverlap;
    public BitmapHolder closeIcon = new BitmapHolder();
    public BitmapHolder openIcon = new BitmapHolder();

    public ProgressTrackerView(Context context) {
        super(context);

        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(true);
        cellPaint.setStrokeWidth(1);

        stepPaint = new Paint();
        stepPaint.setStyle(Paint.Style.FILL);
        stepPaint.setAntiAlias(true);
        stepPaint.setStrokeWidth(1);
        stepPaint.setColor(Color.parseColor(ThemeConstants.colorMint));
        // Besides the shadow, applyShadow puts the view on a hardware layer.
        applyShadow(stepPaint, 5, 0, 0);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(1);
        highlightPaint.setColor(Color.parseColor(ThemeConstants.colorMint));

        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(ThemeConstants.colorWhite));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(ThemeConstants.colorWhite));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        checkmarkPaint = new Paint();
        checkmarkPaint.setColor(Color.parseColor(ThemeConstants.colorMint));
        checkmarkPaint.setStyle(Paint.Style.FILL);
        checkmarkPaint.setTextSize(TEXT_SIZE);
        checkmarkPaint.setTextAlign(Paint.Align.CENTER);

        warningPaint = new Paint();
        warningPaint.setColor(Color.parseColor(ThemeConstants.colorMint));
        warningPaint.setStyle(Paint.Style.FILL);
        warningPaint.setTextSize(TEXT_SIZE);
        warningPaint.setTextAlign(Paint.Align.CENTER);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor(ThemeConstants.colorNavyBlue));
        arrowPaint.setStyle(Paint.Style.FILL);

        // The targets write into the two BitmapHolder fields when loading finishes;
        // drawCloseButton skips the icon while the holder's bitmap is null.
        PrimaryIconTarget closeTarget = new PrimaryIconTarget(closeIcon);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.dockUpPath, closeTarget);

        SecondaryIconTarget openTarget = new SecondaryIconTarget(openIcon);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.dockDownPath, openTarget);

        // Top of the short separator lines, 5dp below the row top.
        textBaselineY = 0 + WindowViewUtils.dpToPx(5);

        // Puts the sentinel values in place before the first updateData.
        reset();
    }

    /**
     * Copies the state: status comes from state.editedStepCount and currentStep from
     * state.currentStepId. A failure is only logged, and the previous values stay.
     */
    public void updateData(PromotionState state) {
        // The fields must be set before updateLayout, which reads stepCount, currentStep and
        // steps.
        try {
            stepCount = state.stepCount;
            currentStep = state.currentStepId;
            steps = state.steps;
            status = state.editedStepCount;
            updateLayout();
        } catch (Exception e) {
            SynoTorLog.error("Could not update progress tracker data: " + e.getMessage());
        }
    }

    /**
     * Lays out one rect per step from cellStartX rightwards, each cellWidth wide, or
     * CURRENT_STEP_WIDTH for the current step when labels overlap. Example: cellStartX 0,
     * cellWidth 132 and three steps give 0..132, 132..264 and 264..396. A failure is logged and
     * the rects built so far stay.
     */
    public final void buildCells() {
        try {
            int maxWidth = getScreenWidth();
            float startX = cellStartX;
            cellRects.clear();
            cellColors.clear();

            for (int i = 0; i < stepCount; i++) {
                float endX = startX + ((labelsOverlap && i == currentStep) ? CURRENT_STEP_WIDTH : cellWidth);
                // Cells past the right screen edge collapse to zero width at that edge, so after
                // each cell startX is at most the screen width.
                if (endX > maxWidth) {
                    endX = maxWidth;
                }

                // When this step and the previous one both have layout flags, the left edge moves
                // 1px right after endX is fixed, leaving a 1px gap and a cell 1px narrower.
                boolean sameType = (i > 0 && steps != null && steps.get(i - 1).hasLayoutFlags() && steps.get(i).hasLayoutFlags());
                if (sameType) {
                    startX += 1;
                }

                RectF rect = new RectF(startX, 0, endX, 0 + ROW_HEIGHT);
                cellRects.add(rect);
                if (steps != null) {
                    cellColors.add(steps.get(i).layoutFlags);
                }
                startX = endX;
            }

            // Captured only on the first build after reset, so the rebuilds during the shift
            // animation do not change the per-step shift.
            if (labelsOverlap && overflowWidth == -1) {
                overflowWidth = startX - getScreenWidth();
            }
        } catch (Exception e) {
            SynoTorLog.error("Could not update progress tracker cells data: " + e.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (stepCount > 0) {
            if (cellPaint != null) {
                // Full-row background between the insets; cellPaint keeps this color unless
                // setCellColor changes it.
                cellPaint.setColor(Color.parseColor(status > 0 ? ThemeConstants.colorPinkDark : ThemeConstants.colorGreen));
                applyShadow(cellPaint, 1, 0, 0);
                RectF bgRect = new RectF(offset, 0, getScreenWidth() - offset, 0 + ROW_HEIGHT);
                canvas.drawRect(bgRect, cellPaint);
            }

            // Cell backgrounds
            try {
                // Reset each frame because the current-step label further down may leave
                // checkmarkPaint mint.
                if (checkmarkPaint != null) {
                    checkmarkPaint.setColor(Color.parseColor(ThemeConstants.colorYellow));
                }

                if (warningPaint != null) {
                    warningPaint.setColor(Color.DKGRAY);
                }

                int circleSize = WindowViewUtils.dpToPx(5);
                for (int i = 0; i < stepCount; i++) {
                    // cellColors can be shorter than stepCount; then cellPaint keeps the color of
                    // the previous cell or of the background.
                    if (i < cellColors.size()) {
                        setCellColor(cellColors.get(i));
                    }
                    RectF cellRect = cellRects.get(i);
                    // Shadows set by applyShadow stay on cellPaint, so they are cleared for plain
                    // cells; the highlight paint keeps its own.
                    Paint paint = (i == currentStep) ? highlightPaint : cellPaint;
                    if (paint != null && (paint != highlightPaint)) {
                        paint.clearShadowLayer();
                    }

                    // In the inset layout, a rounded cap is drawn centered on the first cell's
                    // left edge before the cell, so the cell covers its right half.
                    if (showLeadingEdge && i == 0) {
                        drawRoundCell(canvas, paint, cellRect.left);
                    }

                    canvas.drawRect(cellRect, paint);

                    // Markers go only on cells other than the current one, centered in the cell,
                    // with radius circleSize unless the cell is narrower; with a 15px circleSize
                    // and a 10px cell the radius is 10px.
                    if (i != currentStep && steps != null && steps.get(i).isCoverStep()) {
                        float x = cellRect.centerX();
                        float y = cellRect.centerY();
                        float radius = (circleSize < cellRect.width()) ? circleSize : cellRect.width();
                        canvas.drawCircle(x, y, radius, checkmarkPaint);
                    }

                    if (i != currentStep && steps != null && steps.get(i).isStepType4()) {
                        float x = cellRect.centerX();
                        float y = cellRect.centerY();
                        float radius = (circleSize < cellRect.width()) ? circleSize : cellRect.width();
                        canvas.drawCircle(x, y, radius, warningPaint);
                    }

                    if (i != currentStep && steps != null && steps.get(i).isAutomationEnabled()) {
                        Path path = new Path();
                        path.setFillType(Path.FillType.EVEN_ODD);

                        // Right-pointing triangle: from half a circleSize left of center and
                        // circleSize above it, to circleSize right of center, to the mirror point
                        // below, then back.
                        float arrowStartX = cellRect.centerX()-(circleSize/2);
                        float arrowStartY = cellRect.centerY()-circleSize;
                        path.moveTo(arrowStartX, arrowStartY);

                        float arrowPointX = cellRect.centerX()+circleSize;
                        float arrowPointY = cellRect.centerY();
                        path.lineTo(arrowPointX, arrowPointY);

                        float arrowEndX = cellRect.centerX()-(circleSize/2);
                        float arrowEndY = cellRect.centerY()+circleSize;
                        path.lineTo(arrowEndX, arrowEndY);
                        path.lineTo(cellRect.centerX()-(circleSize/2), cellRect.centerY()-circleSize);
                        path.close();

                        canvas.drawPath(path, arrowPaint);
                    }
                }

                if (cellPaint != null) {
                    // A copy, so the darkening does not alter cellPaint. Its color here is
                    // whatever the last cell set, so the close area follows the last cell. Each
                    // channel is scaled by 0.9 with alpha kept: red 200, green 100, blue 50 become
                    // 180, 90, 45.
                    Paint closePaint = new Paint(cellPaint);

                    int color = cellPaint.getColor();
                    int alpha = Color.alpha(color);
                    float reducer = 0.9f;
                    int red = Math.round(reducer * Color.red(color));
                    int green = Math.round(reducer * Color.green(color));
                    int blue = Math.round(reducer * Color.blue(color));

                    closePaint.setColor(Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255)));
                    // Rounded cap centered on the bar's right edge, then the close button drawn
                    // over it.
                    drawRoundCell(canvas, closePaint, getScreenWidth() - offset);
                    drawCloseButton(canvas, closePaint);
                }
            } catch (Exception e) {
                SynoTorLog.error("Draw progress tracker cells error: " + e.getMessage());
            }

            // Draw separators
            try {
                for (int i = 0; i < cellRects.size(); i++) {
                    // Short lines from textBaselineY down SEPARATOR_HEIGHT mark cell boundaries;
                    // the last cell also gets a full-height line at its right edge.
                    if (isSeparatorVisible(i)) {
                        float x = cellRects.get(i).left;
                        canvas.drawLine(x, textBaselineY, x, textBaselineY + SEPARATOR_HEIGHT, separatorPaint);
                    }

                    if (i == cellRects.size() - 1) {
                        float x = cellRects.get(i).right;
                        canvas.drawLine(x, 0, x, 0 + ROW_HEIGHT, separatorPaint);
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error("Draw progress tracker separator error: " + e.getMessage());
            }

            // Current step highlight
            RectF currentCellRect;
            String stepCountText = Integer.toString(stepCount);
            // When labels overlap, the total count gets its own CURRENT_STEP_WIDTH box at the far
            // right; otherwise it is centered in the last cell.
            if (labelsOverlap) {
                currentCellRect = new RectF(getScreenWidth() - CURRENT_STEP_WIDTH, 0, getScreenWidth(), 0 + ROW_HEIGHT);
                if (stepPaint != null) {
                    stepPaint.setColor(Color.parseColor(status > 0 ? ThemeConstants.colorPlum : ThemeConstants.colorMint));
                    canvas.drawRect(currentCellRect, stepPaint);
                }
            } else {
                currentCellRect = cellRects.get(cellRects.size() - 1);
            }
            canvas.drawText(stepCountText, currentCellRect.centerX(), getTextBaseline(currentCellRect), textPaint);

            // The highlight box at currentStepStartX, set by updateLayout or by the animation, is
            // painted over the cells.
            setCurrentStepColor(stepPaint);
            canvas.drawRect(currentStepStartX, 0, currentStepStartX + CURRENT_STEP_WIDTH, 0 + ROW_HEIGHT, stepPaint);

            // Downward pointer below the row: from the box's bottom-left corner to ARROW_HEIGHT
            // below its middle and back to its bottom-right corner.
            float startX = currentStepStartX;
            float startY = 0 + ROW_HEIGHT;
            float pointX = startX + (CURRENT_STEP_WIDTH / 2);
            float pointY = startY + ARROW_HEIGHT;
            float endX = startX + CURRENT_STEP_WIDTH;

            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(startX, startY);
            path.lineTo(pointX, pointY);
            path.lineTo(endX, startY);
            path.lineTo(startX, startY);
            path.close();

            if (stepPaint != null) {
                // This shadow stays on stepPaint and replaces the constructor's one for later
                // frames.
                applyShadow(stepPaint, 2, 0, 2);
                canvas.drawPath(path, stepPaint);
            }

            if (!isHidden) {
                try {
                    // The label is centered horizontally on the highlight box and vertically on
                    // the current cell.
                    String stepText = Integer.toString(currentStep + 1);
                    if (cellRects != null && currentStep < cellRects.size()) {
                        RectF currentStepRect = cellRects.get(currentStep);
                        float x = currentStepStartX + (CURRENT_STEP_WIDTH / 2);
                        float y = getTextBaseline(currentStepRect);
                        Paint paint = textPaint;

                        // Cover steps use checkmarkPaint for the label: yellow with the pink
                        // palette, mint otherwise.
                        if (steps != null && steps.get(currentStep).isCoverStep() && checkmarkPaint != null) {
                            if (status > 0 && currentStep < cellColors.size()) {
                                paint = checkmarkPaint;
                                paint.setColor(Color.parseColor(ThemeConstants.colorYellow));
                            } else {
                                paint = checkmarkPaint;
                                paint.setColor(Color.parseColor(ThemeConstants.colorMint));
                            }
                        }
                        canvas.drawText(stepText, x, y, paint);
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Recomputes cell sizes and the highlight. The order matters: computeOverlap reads cellWidth
     * and buildCells reads labelsOverlap. cellWidth comes from integer division, e.g. screen 1080,
     * close button 150, no offset and 7 steps give 930 / 7 = 132.
     */
    public final void updateLayout() {
        try {
            isHidden = false;
            cellWidth = (getScreenWidth() - CLOSE_BUTTON_WIDTH - (2 * offset)) / stepCount;
            computeOverlap();
            buildCells();

            // First layout after reset: no previous step, so no animation.
            if (lastStep == -1) {
                lastStep = currentStep;
            }

            if (lastStep != currentStep) {
                animateStep();
                lastStep = currentStep;
            } else {
                setCurrentStepColor(highlightPaint);
                try {
                    // Centers the box on the current cell, e.g. cell 264..396 and box width 102
                    // give 330 - 51 = 279; on the first step, a cell narrower than the box pins it
                    // to 0 instead.
                    currentStepStartX = (currentStep == 0 && cellWidth < CURRENT_STEP_WIDTH) ? 0 : cellRects.get(currentStep).centerX() - (CURRENT_STEP_WIDTH / 2);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }

        } catch (Exception e) {
            SynoTorLog.error("Could not update progress tracker view: " + e.getMessage());
        }
    }

    public static void applyCurrentStepColor(ProgressTrackerView progressTrackerView, Paint paint) {
        progressTrackerView.setCurrentStepColor(paint);
    }

    /**
     * Screen width in pixels, or 0 after logging a failure.
     */
    private int getScreenWidth() {
        try {
            return WindowViewUtils.getScreenSize().x;
        } catch (Exception e) {
            SynoTorLog.error("Could not get screen width: " + e.getMessage());
            return 0;
        }
    }

    /**
     * A separator sits at a cell's left edge only from index 1 on, never at either edge of the
     * current cell, and only when neither this step nor the previous one has layout flags. With
     * currentStep 2, indices 0, 2 and 3 get none. A failing lookup gives false.
     */
    public final boolean isSeparatorVisible(int index) {
        try {
            return (index != 0) && (index != currentStep) && (index != (currentStep + 1)) && steps != null && !steps.get(index).hasLayoutFlags() && !steps.get(index - 1).hasLayoutFlags();
        } catch (Exception e) {
            SynoTorLog.error("Draw progress tracker separator error: " + e.getMessage());
            return false;
        }
    }

    // Baseline that centers the text vertically in the given rect
    public final int getTextBaseline(RectF rectF) {
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline below the center: center 30, ascent -42 and descent 11 give 30 + 15.5,
        // truncated to 45.
        float topBottomMiddle = rectF.centerY();
        float descent = (textPaint != null) ? textPaint.descent() : 0;
        float ascent = (textPaint != null) ? textPaint.ascent() : 0;
        float diffDescentAscent = descent + ascent;
        return (int) (topBottomMiddle - (diffDescentAscent / 2));
    }

    /**
     * With status above zero, tag 0 gives dark pink, 1 rose, 2 and 3 hot pink, and other tags
     * leave cellPaint unchanged; otherwise every tag gives green.
     */
    private void setCellColor(int colorTag) {
        if (cellPaint == null) {
            return;
        }

        String color;
        if (status > 0) {
            switch (colorTag) {
                case 0:
                    color = ThemeConstants.colorPinkDark;
                    break;
                case 1:
                    color = ThemeConstants.colorRose;
                    break;
                case 2:
                case 3:
                    color = ThemeConstants.colorHotPink;
                    break;
                default:
                    return;
            }
        } else {
            color = ThemeConstants.colorGreen;
        }

        cellPaint.setColor(Color.parseColor(color));
    }

    /**
     * With the pink palette and a known tag, tag 0 gives plum rather than dark pink and tags 1 to
     * 3 match setCellColor. Otherwise the step kind picks yellow for cover steps, dark gray for
     * type 4 and mint for the rest. An unknown tag or a missing step leaves the paint unchanged.
     */
    private void setCurrentStepColor(Paint paint) {
        if (paint == null) {
            return;
        }

        try {
            String color;

            if (status > 0 && currentStep < cellColors.size()) {
                switch (cellColors.get(currentStep)) {
                    case 0:
                        color = ThemeConstants.colorPlum;
                        break;
                    case 1:
                        color = ThemeConstants.colorRose;
                        break;
                    case 2:
                    case 3:
                        color = ThemeConstants.colorHotPink;
                        break;
                    default:
                        return;
                }
            } else if (steps != null && currentStep < steps.size()) {
                if (steps.get(currentStep).isCoverStep()) {
                    color = ThemeConstants.colorYellow;
                } else if (steps.get(currentStep).isStepType4()) {
                    paint.setColor(Color.DKGRAY);
                    return;
                } else {
                    color = ThemeConstants.colorMint;
                }
            } else {
                return;
            }

            paint.setColor(Color.parseColor(color));
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Close area CLOSE_BUTTON_WIDTH wide, ending at the right inset. With isIconOpen it adds the
     * arc below the row and a 16dp openIcon; otherwise a 14dp closeIcon sits further right and
     * higher. ROW_HEIGHT / 3 and / 5 are integer divisions.
     */
    public final void drawCloseButton(Canvas canvas, Paint closePaint) {
        try {
            RectF closeRect = new RectF(getScreenWidth() - offset - CLOSE_BUTTON_WIDTH, 0, getScreenWidth() - offset, 0 + ROW_HEIGHT);
            canvas.drawRect(closeRect, closePaint);

            float iconLeft = getScreenWidth() - offset - CLOSE_BUTTON_WIDTH + WindowViewUtils.dpToPx(18);
            RectF iconRect;

            Bitmap currentIcon;
            if (isIconOpen) {
                float iconTop = 0 + (int) (ROW_HEIGHT / 3);
                iconRect = new RectF(iconLeft, iconTop, iconLeft + WindowViewUtils.dpToPx(16), iconTop + WindowViewUtils.dpToPx(16));
                drawDockedButton(canvas, getScreenWidth() - offset - CLOSE_BUTTON_WIDTH, getScreenWidth() - offset, closePaint);
                currentIcon = openIcon.bitmap;
            } else {
                iconLeft = getScreenWidth() - offset - CLOSE_BUTTON_WIDTH + WindowViewUtils.dpToPx(22);
                float iconTop = 0 + (int) (ROW_HEIGHT / 5);
                iconRect = new RectF(iconLeft, iconTop, iconLeft + WindowViewUtils.dpToPx(14), iconTop + WindowViewUtils.dpToPx(14));
                currentIcon = closeIcon.bitmap;
            }
            // The icon bitmaps may still be null while loading; then only the button shape is
            // drawn.
            if (currentIcon != null) {
                canvas.drawBitmap(currentIcon, null, iconRect, closePaint);
            }
        } catch (Exception e) {
            SynoTorLog.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
    }

    /**
     * Closed shape bulging below the row between startX and endX. The first control point equals
     * the start and the second lies BUTTON_ARC_HEIGHT below the middle, so the curve reaches only
     * 4/9 of BUTTON_ARC_HEIGHT below the row.
     */
    public final void drawDockedButton(Canvas canvas, float startX, float endX, Paint closePaint) {
        try {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);

            float startY = 0 + ROW_HEIGHT;
            float pointY = startY + BUTTON_ARC_HEIGHT;
            float pointX = startX + (CLOSE_BUTTON_WIDTH / 2);
            path.moveTo(startX, startY);
            path.cubicTo(startX, startY, pointX, pointY, endX, startY);
            path.lineTo(startX, startY);
            path.close();

            applyShadow(closePaint, 2, 0, 2);
            canvas.drawPath(path, closePaint);
        } catch (Exception e) {
            SynoTorLog.error("drawDockedButton failed " + e.getMessage());
        }
    }

    /**
     * Rounded rect 50px wide (not dp) centered on startX, so half of it reaches past that edge.
     */
    public final void drawRoundCell(Canvas canvas, Paint paint, float startX) {
        int width = 50;
        if (paint == null) {
            return;
        }

        RectF rect = new RectF(startX - width / 2, 0, startX + width / 2, 0 + ROW_HEIGHT);
        canvas.drawRoundRect(rect, 90, 90, paint);
    }

    /**
     * Sets a half-transparent black shadow on the given paint, which stays for later draws with
     * it, and puts the view on a hardware layer with that paint.
     */
    public final void applyShadow(Paint paint, float radius, float dx, float dy) {
        String transparentColor = "#80000000";
        paint.setShadowLayer(radius, dx, dy, Color.parseColor(transparentColor));
        this.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Switches between full width and a 20dp inset on each side; the inset mode shows the leading
     * rounded cap and the closed icon. Cells restart at the new offset and are laid out again
     * before the redraw.
     */
    public void toggleOffset() {
        if (offset == 0) {
            offset = WindowViewUtils.dpToPx(20);
            isIconOpen = false;
            showLeadingEdge = true;
        } else {
            offset = 0;
            isIconOpen = true;
            showLeadingEdge = false;
        }
        cellStartX = offset;
        updateLayout();
        invalidate();
    }

    /**
     * Labels overlap when the smallest strip, 12dp per extra step plus one current box, is wider
     * than the screen, or when the total count's text does not fit a cell with 2px to spare. At
     * 3px per dp on a 1080px screen, (n - 1) × 36 + 102 exceeds 1080 from n = 29.
     */
    public final void computeOverlap() {
        labelsOverlap = false;
        try {
            float totalWidth = (stepCount - 1) * CELL_SPACING + CURRENT_STEP_WIDTH;
            if (totalWidth > getScreenWidth()) {
                labelsOverlap = true;
                return;
            }

            String stepCountStr = Integer.toString(stepCount);
            float textWidth = (textPaint != null) ? textPaint.measureText(stepCountStr) : 0;
            if (textWidth > (cellWidth - 2)) {
                labelsOverlap = true;
            }
        } catch (Exception e) {
            SynoTorLog.error("Could not get progress tracker overlay data: " + e.getMessage());
            labelsOverlap = false;
        }
    }

    /**
     * Slides the highlight to the new current cell over 500 ms and, when labels overlap, also
     * shifts all cells left by overflowWidth / (stepCount - 1). The target comes from cellRects
     * before any shift. The property names only key the values for getAnimatedValue, since the
     * animator has no target object.
     */
    public final void animateStep() {
        try {
            PropertyValuesHolder stepValuesHolder = PropertyValuesHolder.ofFloat("currentStepStartX",
                    currentStepStartX, cellRects.get(currentStep).centerX() - (CURRENT_STEP_WIDTH / 2));
            float overflowSteps = stepCount - 1;
            float startValue = cellStartX;
            float endValue = startValue - (overflowWidth / overflowSteps);
            PropertyValuesHolder cellValuesHolder = PropertyValuesHolder.ofFloat("cellStartX", startValue, endValue);

            ValueAnimator valueAnimator = new ValueAnimator();
            if (labelsOverlap) {
                valueAnimator.setValues(stepValuesHolder, cellValuesHolder);
            } else {
                valueAnimator.setValues(stepValuesHolder);
            }

            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame rebuilds the cells at the shifted start before moving the
                    // highlight and redrawing.
                    if (labelsOverlap) {
                        cellStartX = (float) animation.getAnimatedValue("cellStartX");
                        buildCells();
                    }
                    currentStepStartX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    applyCurrentStepColor(ProgressTrackerView.this, highlightPaint);
                    invalidate();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (highlightPaint != null && cellPaint != null) {
                        if (currentStep < cellColors.size()) {
                            if (cellColors.get(currentStep) == 0) {
                                highlightPaint.setColor(cellPaint.getColor());
                            }
                        }
                    }
                }
            });
            valueAnimator.start();
        } catch (Exception e) {
            SynoTorLog.error("Could not init progress tracker animations: " + e.getMessage());
        }
    }

    /**
     * These four give the close area's bounds as drawn: CLOSE_BUTTON_WIDTH wide ending at the
     * right inset, and from 0 down to the row bottom, plus the arc height when the icon is open.
     */
    public int getEndX() {
        return getScreenWidth() - offset;
    }

    public int getEndY() {
        return isIconOpen ? 0 + ROW_HEIGHT + BUTTON_ARC_HEIGHT : ROW_HEIGHT;
    }

    public int getStartX() {
        return getScreenWidth() - offset - CLOSE_BUTTON_WIDTH;
    }

    public int getStartY() {
        return 0;
    }

    /**
     * Restores the sentinels: overflowWidth -1 makes the next buildCells capture it again,
     * lastStep -1 suppresses the next animation, and cells restart at offset.
     */
    public void reset() {
        cellStartX = offset;
        currentStepStartX = -1;
        overflowWidth = -1;
        lastStep = -1;
        labelsOverlap = false;
    }

}
