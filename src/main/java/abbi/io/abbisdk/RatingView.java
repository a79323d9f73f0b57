/*
 * Shows numbered round buttons as a rating input and reports the picked number. addRateItems
 * creates the buttons in a caller-given layout, each tagged with its number and sending clicks to
 * onClick. onClick stores the number, restyles every button through setSelectedNumber and
 * styleButton, and notifies the listener. setValue takes the same restyling path but does not call
 * the listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.widget.AutoSizeableTextView;

public class RatingView extends LinearLayout implements RatingInput, View.OnClickListener {

    /**
     * Outline width of every button, 1 dp in pixels.
     */
    public int strokeWidth;

    public int textColor, selectedColor;

    public RatingBar.OnRatingBarChangeListener listener;

    /**
     * Stays -1 until a button is clicked or setValue is called.
     */
    public int value = -1;

    public RatingView(Context context, PromotionConfig config) {
        super(context);

        textColor = Color.WHITE;
        selectedColor = Color.BLUE;

        strokeWidth = WindowViewUtils.dpToPx(1);

        try {
            // The second color sets the text and stroke, the first the selected fill; parsing
            // stops at the first color that fails, leaving it and any later one at their defaults.
            if (config.ratingColors != null) {
                if (!TextUtils.isEmpty((String) config.ratingColors.second)) {
                    textColor = Color.parseColor((String) config.ratingColors.second);
                }
                if (!TextUtils.isEmpty((String) config.ratingColors.first)) {
                    selectedColor = Color.parseColor((String) config.ratingColors.first);
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    public final void styleButton(Button btn, int selectedValue) {
        // Unselected buttons show selectedColor text on a clear fill with a textColor stroke. The
        // selected one swaps to textColor text on a selectedColor fill and stroke. The tag must be
        // the Integer set in addRateItems.
        btn.setTextColor((int)btn.getTag() != selectedValue ? selectedColor : textColor);

        int bgColor = (int)btn.getTag() != selectedValue ? Color.TRANSPARENT : selectedColor;
        // This local shadows the field and becomes the stroke color: textColor when unselected,
        // selectedColor when selected.
        int textColor = (int)btn.getTag() != selectedValue ? this.textColor : selectedColor;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(bgColor);

        shape.setStroke(strokeWidth, textColor);

        WindowViewUtils.setViewBackground(btn, shape);
    }

    public final void addRateItems(int start, int end, int buttonSize, int spacing, LinearLayout parentLayout) {

        Typeface font = PromotionViewBuilder.getTypeface("regular");

        // start and end are both included, so 0 to 10 gives eleven buttons.
        for (int i = start; i <= end; i++) {
            Button numberBtn = new Button(getContext());


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                numberBtn.setBackgroundTintList(null);

            }
            numberBtn.setText(String.valueOf(i));

            // Example: 48 px buttons get 12 px padding on every side.
            int padding = buttonSize / 4;
            numberBtn.setPadding(padding, padding, padding, padding);
            numberBtn.setTypeface(font);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);

            params.setMargins(spacing, spacing, spacing, spacing);
            // The Integer tag is the button's rating, read back by onClick and styleButton.
            numberBtn.setTag(i);

            numberBtn.setOnClickListener(this);
            numberBtn.setTextColor(selectedColor);

            // Divides the pixel text size by density to use as the auto-size maximum, with 10 as
            // the minimum, a step of 1 and unit 1 meaning dip.
            int textSize = (int) (numberBtn.getTextSize() / getResources().getDisplayMetrics().density);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                numberBtn.setAutoSizeTextTypeUniformWithConfiguration(10, textSize, 1, 1);
            } else {
                if (numberBtn instanceof androidx.core.widget.AutoSizeableTextView) {
                    ((AutoSizeableTextView) numberBtn).setAutoSizeTextTypeUniformWithConfiguration(10, textSize, 1, 1);
                }
            }

            // Matches styleButton's unselected look, so buttons look the same before any
            // selection.
            int strokeColor = textColor;
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(strokeWidth, strokeColor);
            WindowViewUtils.setViewBackground(numberBtn, shape);

            parentLayout.addView(numberBtn, params);
        }
    }

    /**
     * Each child of this view must be a Button or a LinearLayout holding only Buttons; anything
     * else throws ClassCastException, which onClick catches and logs.
     */
    private void setSelectedNumber(int selectedValue) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Button) {
                Button selectedButton = (Button) getChildAt(i);

                styleButton(selectedButton, selectedValue);

            } else {
                LinearLayout bar = (LinearLayout) getChildAt(i);

                for (int b = 0; b < bar.getChildCount(); b++) {
                    Button btn = (Button) bar.getChildAt(b);
                    styleButton(btn, selectedValue);
                }
            }
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    // implements button click
    @Override
    public void onClick(View view) {
        try {
            value = (int) view.getTag();
            setSelectedNumber(value);

            if (listener != null) {
                // The RatingBar argument is null because no RatingBar exists, and fromUser is
                // passed as false.
                listener.onRatingChanged(null, this.value, false);
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        // Restyles the buttons without notifying the listener.
        this.value = value;
        setSelectedNumber(value);
    }
}
