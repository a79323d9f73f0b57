package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Connector or blank cell of the step grid (a TextValue). It draws nothing itself: it keeps the
 * cell the size of a step tile (StepBadgeView) and ConnectorLineDecoration draws its lines from
 * getCurrentObject(). A tap on it clears the grid selection.
 */
public class CurrentObjectView extends RelativeLayout implements View.OnClickListener {
    public TextValue currentObject;
    public StepBadgeView.OnPointClickListener pointListener;

    public CurrentObjectView(Context context, StepBadgeView.OnPointClickListener listener) {
        super(context);
        this.pointListener = listener;
        setLayoutParams(new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(136), WindowViewUtils.dpToPx(96)));
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(this);
    }

    public TextValue getCurrentObject() {
        return currentObject;
    }

    /**
     * Binds the cell and asks the recycler to redraw, so the decoration draws the new lines.
     */
    public void setCurrentObject(TextValue currentObject) {
        this.currentObject = currentObject;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (pointListener != null) {
            pointListener.onPointSelected(null);
        }
    }
}
