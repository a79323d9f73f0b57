/*
 * Draws flow-chart style connector lines around the items of a RecyclerView, plus an optional
 * header block and a translucent overlay. The constructor prepares the paints and, only when a
 * scenario id is given, pre-measured text layouts. Each frame, onDraw walks the attached children,
 * reads string shape codes from CurrentObjectView and StepBadgeView items, draws the main lines
 * itself and delegates the short stubs to drawTopConnector, drawLeftConnector and drawConnector.
 * getItemOffsets reserves the spacing those stubs draw into, so the gap fields tie item layout and
 * drawing together.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ConnectorLineDecoration extends RecyclerView.ItemDecoration {

    public Paint linePaint;
    public Paint overlayPaint;
    /**
     * Serves two roles: the spacing reserved in getItemOffsets and the length and arc size of the
     * connector stubs, so changing it moves lines and spacing together.
     */
    public int horizontalGap = WindowViewUtils.dpToPx(16);

    /**
     * Distance from an item's top edge to the horizontal connector row drawn by the horizontal and
     * horizontal_vertical cases and by drawLeftConnector.
     */
    public int verticalGap;
    public StaticLayout titleLayout;
    public StaticLayout revisionLayout;
    public StaticLayout idLayout;

    /**
     * True only when a scenario id was passed; when false, all four text layouts stay null and
     * onDraw skips the header and the YES label.
     */
    public boolean showLabels;

    public StaticLayout yesLayout;

    /**
     * How far above a first-row badge the header block starts; onDraw subtracts it from the
     * badge's y.
     */
    public int headerOffset = WindowViewUtils.dpToPx(72);

    public ConnectorLineDecoration(String scenarioId) {
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#ff9634"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(WindowViewUtils.dpToPx(1));

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#fafafa"));
        overlayPaint.setAlpha(127); // approximately 50%
        overlayPaint.setStyle(Paint.Style.FILL);

        verticalGap = WindowViewUtils.dpToPx(28);

        showLabels = scenarioId != null;

        if (showLabels) {
            String titleText = "Tap a step to edit the Walk-Thru";
            TextPaint titlePaint = new TextPaint();
            titlePaint.setAntiAlias(true);

            titlePaint.setTextSize(WindowViewUtils.dpToPx(14));
            titlePaint.setColor(Color.parseColor("#01b768"));

            // Each layout gets the measured width of its own text as its width, so it is as wide
            // as its text rather than as wide as the list.
            int titleWidth = (int) (titlePaint.measureText(titleText));

            titleLayout = new StaticLayout(titleText, titlePaint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            String revisionText = "REVISION ID:";
            TextPaint revisionPaint = new TextPaint();
            revisionPaint.setAntiAlias(true);
            revisionPaint.setTextSize(WindowViewUtils.dpToPx(11));
            revisionPaint.setColor(Color.parseColor("#466482"));

            int revisionWidth = (int) (revisionPaint.measureText(revisionText));

            revisionLayout = new StaticLayout(revisionText, revisionPaint, revisionWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            TextPaint idPaint = new TextPaint();
            idPaint.setAntiAlias(true);
            idPaint.setTextSize(WindowViewUtils.dpToPx(15));
            idPaint.setColor(Color.parseColor("#202225"));

            // scenarioId is non-null here because this branch runs only when showLabels is true.
            int idWidth = (int) (idPaint.measureText(scenarioId));

            idLayout = new StaticLayout(scenarioId, idPaint, idWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);


            // Label drawn where a horizontal_vertical path ends near the bottom of its item.
            String text = "YES";

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(WindowViewUtils.dpToPx(10));
            textPaint.setColor(Color.parseColor("#ff9634"));

            int textWidth = (int) (textPaint.measureText(text));

            yesLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }

    }

    /**
     * Runs each frame before the item views are drawn, so every line and the overlay drawn here
     * lie beneath the children; only currently attached children are visited, using getX/getY
     * positions.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        final int childCount = parent.getChildCount();
        boolean hasOverlay = false;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (child instanceof CurrentObjectView) {
                CurrentObjectView currentObjectView = (CurrentObjectView) child;

                TextValue textValue = currentObjectView.getCurrentObject();
                if (textValue != null) {

                    // Codes other than the three cases draw nothing here, but the item still
                    // reaches the direction check below.
                    switch (textValue.text) {
                        case "vertical":
                            // A full-height line through the item's horizontal centre, joined to
                            // the row above by the top stub.
                            float startX = child.getX() + (child.getWidth() >> 1);
                            float startY = child.getY();

                            float stopX = child.getX() + (child.getWidth() >> 1);
                            float stopY = child.getY() + child.getHeight();

                            canvas.drawLine(startX, startY, stopX, stopY, linePaint);
                            drawTopConnector(child, canvas);
                            break;
                        case "horizontal_vertical":
                            Path path = new Path();
                            // Path runs from one gap left of the item, right along the verticalGap
                            // row, turns down through a quarter arc and drops to 16dp above the
                            // bottom. With x=100, width=200, y=0, gaps 16 and 28 px: start
                            // (84,28), line to (192,28), arc in box (192,28)-(200,36) from its top
                            // point to its right point (200,32), then down to (200, height-16).
                            path.moveTo(child.getX() - horizontalGap, child.getY() + verticalGap);

                            path.lineTo(child.getX() + (child.getWidth() >> 1) - (horizontalGap >> 1), child.getY()
                                    + verticalGap);

                            // arcTo starts at -90 (top of the oval) and sweeps 90 degrees
                            // clockwise, so the line turns from heading right to heading down.
                            path.arcTo(new RectF(child.getX() + (child.getWidth() >> 1) - (horizontalGap >> 1),
                                    child.getY() + verticalGap, child.getX() + (child.getWidth() >> 1), child.getY() + (horizontalGap >> 1) + verticalGap), -90, 90);

                            path.lineTo(child.getX() + (child.getWidth() >> 1), child.getY() + child.getHeight() - WindowViewUtils.dpToPx(16));

                            canvas.drawPath(path, linePaint);

                            canvas.save();
                            // Places the label's top-left 8dp left of the vertical line, at the
                            // point where the path ends; save/restore keeps this translation from
                            // shifting later drawing.
                            canvas.translate(child.getX() + (child.getWidth() >> 1) - WindowViewUtils.dpToPx(8), child.getY() + child.getHeight() - WindowViewUtils.dpToPx(16));
                            if (yesLayout != null)
                                yesLayout.draw(canvas);

                            canvas.restore();
                            drawLeftConnector(child, canvas);
                            break;
                        case "horizontal":
                            // A straight line across the whole item on the verticalGap row,
                            // continued to the left neighbour by drawLeftConnector.
                            canvas.drawLine(child.getX(), child.getY() + verticalGap, child.getX() + child.getWidth(),
                                    child.getY() + verticalGap, linePaint);
                            drawLeftConnector(child, canvas);
                            break;
                    }


                    // The direction code adds a bottom connector on top of whatever shape the
                    // switch drew.
                    if (textValue.direction != null) {
                        drawConnector(child, textValue.direction, canvas);
                    }
                }

            } else if (child instanceof StepBadgeView) {
                StepBadgeView stepBadgeView = (StepBadgeView) child;
                StepElement stepElement = stepBadgeView.getCurrentObject();
                if (stepElement != null) {

                    // The label holds a drawConnector shape code for the badge's bottom edge.
                    if (stepElement.label != null) {
                        drawConnector(child, stepElement.label, canvas);
                    }

                    // The header is drawn only for badges in row 1 (position.y == 1) and only when
                    // labels are enabled.
                    if (stepElement.position != null && stepElement.position.y == 1 && showLabels) {
                        int top = (int) stepBadgeView.getY() - headerOffset;

                        int width = parent.getWidth();

                        // Centres the title: with parent width 1080 and title width 400, startX =
                        // (1080 - 400) >> 1 = 340; a title wider than the parent clamps to 0.
                        int startX = 0;
                        int maxWidth = 0;
                        if (titleLayout != null) {
                            String titleText = titleLayout.getText().toString();

                            TextPaint titlePaint = titleLayout.getPaint();

                            maxWidth = (int) titlePaint.measureText(titleText);
                            startX = width - maxWidth;

                            startX = startX >> 1;

                            if (startX < 0)
                                startX = 0;

                            // Within the header, the title sits 48dp below top, the revision label
                            // 10dp and the id 8dp.
                            int titleTop = top + WindowViewUtils.dpToPx(48);

                            canvas.save();
                            canvas.translate(startX, titleTop);

                            titleLayout.draw(canvas);

                            canvas.restore();
                        }
                        // The revision label shares the title's left edge; maxWidth now becomes
                        // the revision label's width.
                        if (revisionLayout != null) {
                            String revisionText = revisionLayout.getText().toString();

                            TextPaint revisionPaint = revisionLayout.getPaint();
                            maxWidth = (int) revisionPaint.measureText(revisionText);

                            int revisionTop = top + WindowViewUtils.dpToPx(10);
                            canvas.save();
                            canvas.translate(startX, revisionTop);
                            revisionLayout.draw(canvas);

                            canvas.restore();
                        }
                        if (idLayout != null) {
                            // Places the id 20dp after the revision label's end: with startX 340
                            // and label width 70 px at 1x density, the id starts at 430. Without a
                            // revision layout, maxWidth still holds the title width.
                            startX = startX + maxWidth + WindowViewUtils.dpToPx(20);
                            int idTop = top + WindowViewUtils.dpToPx(8);
                            canvas.save();
                            canvas.translate(startX, idTop);
                            idLayout.draw(canvas);

                            canvas.restore();
                        }


                    }
                    // A single enabled step anywhere among the attached children turns on the
                    // full-canvas overlay drawn after the loop.
                    if (stepElement.isEnabled) {
                        hasOverlay = true;
                    }

                    // Badges outside row 1 get an upward stub linking them to the row above.
                    if (stepElement.position != null && stepElement.position.y != 1) {
                        drawTopConnector(child, canvas);
                    }
                }
            }
        }

        if (hasOverlay) {
            // Covers the whole canvas, not just the area of the enabled step.
            Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(bounds, overlayPaint);
        }

    }

    /**
     * Draws a vertical stub one horizontalGap long, upward from the top centre into the bottom
     * spacing that getItemOffsets reserves for the item above; coordinates are truncated to int by
     * Point.
     */
    public final void drawTopConnector(View view, Canvas canvas) {
        Point point = new Point((int) (view.getX() + (view.getWidth() / 2)), (int) (view.getY()));


        canvas.drawLine(point.x, point.y, point.x, point.y - horizontalGap, linePaint);
    }

    /**
     * Draws a horizontal stub one horizontalGap long, leftward from the left edge on the
     * verticalGap row; with half a gap of offset on each side of neighbouring items, the stub
     * spans exactly the space between them.
     */
    public final void drawLeftConnector(View view, Canvas canvas) {
        Point point = new Point((int) (view.getX()), (int) (view.getY() + verticalGap));


        canvas.drawLine(point.x, point.y, point.x - horizontalGap, point.y, linePaint);
    }

    /**
     * Draws connector shapes in the spacing below the view; compound codes recurse into their two
     * parts, and unknown codes draw nothing.
     */
    public final void drawConnector(View view, String position, Canvas canvas) {
        switch (position) {
            case "left_horizontal":
                drawConnector(view, "left", canvas);
                drawConnector(view, "horizontal", canvas);
                break;
            case "right_horizontal":
                drawConnector(view, "right", canvas);
                drawConnector(view, "horizontal", canvas);
                break;
            case "left":
                // The oval is gap/2 wide and gap tall, starting gap/2 below the bottom edge. The
                // path runs left from the right edge to the oval's top, then sweeps -90 degrees
                // counter-clockwise to the oval's left point at the centre x. With gap 16 that
                // endpoint is 16 px below the bottom, the end of the reserved bottom spacing.
                RectF oval = new RectF(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() +
                        (horizontalGap >> 1), view.getX() + (view.getWidth() >> 1) + (horizontalGap >> 1),
                        view.getY() + view.getHeight() + (horizontalGap >> 1) + horizontalGap);

                Path arcPath = new Path();
                arcPath.moveTo(view.getX() + view.getWidth(), view.getY() + view.getHeight() + (horizontalGap >> 1));
                arcPath.lineTo(view.getX() + (view.getWidth() >> 1) + (horizontalGap >> 1), view.getY() + view.getHeight() + (horizontalGap >> 1));

                arcPath.arcTo(oval, -90, -90);

                canvas.drawPath(arcPath, linePaint);
                break;
            case "horizontal":
                // A line gap/2 below the bottom edge, from one gap left of the item to its right
                // edge, meeting the neighbour's arcs at that height.
                canvas.drawLine(view.getX() - horizontalGap, view.getY() + view.getHeight() + (horizontalGap >> 1),
                        view.getX() + view.getWidth(), view.getY() + view.getHeight() + (horizontalGap >> 1), linePaint);
                break;
            case "right":
                // The oval is a gap/2 square just below the bottom centre. arcTo adds a line down
                // from the centre to the oval's right point, then sweeps 90 degrees clockwise to
                // its bottom point, and the path runs left at gap/2 below the item to one gap past
                // its left edge.
                oval = new RectF(view.getX() + (view.getWidth() >> 1) - (horizontalGap >> 1),
                        view.getY() + view.getHeight(), view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() + (horizontalGap >> 1));

                arcPath = new Path();
                arcPath.moveTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight());

                arcPath.arcTo(oval, 0, 90);
                arcPath.lineTo(view.getX() - horizontalGap, view.getY() + view.getHeight() + (horizontalGap >> 1));

                canvas.drawPath(arcPath, linePaint);
                break;
        }

    }

    /**
     * Reserves horizontalGap below each item and half of it on each side: with 16dp at density 2,
     * bottom is 32 px and left/right 16 px, so neighbours sit 32 px apart, which matches the stub
     * lengths.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = horizontalGap;
        outRect.left = outRect.right = outRect.bottom / 2;
    }
}
