/*
 * A small overlay label: white 12sp text on a rounded pill, centered over a thin separator bar,
 * with pill and bar both in the theme red. setHighlighted switches them to gray and back, and
 * setText replaces the text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StepLabelView extends RelativeLayout {
    public TextView label;
    public View separatorView;
    /**
     * Kept as a field so setHighlighted can recolor the pill in place without setting a new
     * background.
     */
    public GradientDrawable pillBackground;

    public StepLabelView(Context context) {
        super(context);
        // The separator is 12 pixels tall and takes its width from WRAP_CONTENT.
        RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 12);
        separatorView = new View(context);
        separatorView.setBackgroundColor(Color.parseColor(ThemeConstants.colorRed));
        separatorView.setLayoutParams(separatorLayoutParams);
        pillBackground = new GradientDrawable();
        pillBackground.setCornerRadius(8f);
        pillBackground.setColor(Color.parseColor(ThemeConstants.colorRed));
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        label = new TextView(context);
        label.setLayoutParams(labelLayoutParams);
        WindowViewUtils.setViewBackground(label, pillBackground);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(12f);
        label.setPadding(25, 0, 25, 0);
        // The label takes no clicks or focus.
        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);
        addView(separatorView);
        addView(label);
    }

    /**
     * true turns the bar and pill gray; false restores the theme red.
     */
    public void setHighlighted(boolean clicked) {
        if (!clicked) {

            separatorView.setBackgroundColor(Color.parseColor(ThemeConstants.colorRed));
            pillBackground.setColor(Color.parseColor(ThemeConstants.colorRed));
        } else {
            separatorView.setBackgroundColor(Color.GRAY);
            pillBackground.setColor(Color.GRAY);
        }
    }

    public void setText(String text) {
        label.setText(text);
    }
}
