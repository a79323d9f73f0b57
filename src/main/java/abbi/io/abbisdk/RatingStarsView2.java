/*
 * A horizontal row of star views that acts as a rating input. value starts at -1, meaning nothing
 * is chosen. A click on a child takes that star's integer tag as the new value, refills the stars
 * and notifies the listener. The constructor adds no children and only reads an optional color
 * from the config's rating style.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class RatingStarsView2 extends android.widget.LinearLayout implements RatingInput, View.OnClickListener {
    public RatingStarsView2(Context context, PromotionConfig config) {
        super(context);
        setOrientation(HORIZONTAL);

        try {
            ShapeStyle styleObj = config.ratingStyle;

            if(styleObj != null && !TextUtils.isEmpty((String) styleObj.value)) {
                // A color string that can't be parsed, or a null config, throws, is logged, and
                // leaves color at 0.
                color = Color.parseColor((String) styleObj.value);
            }
        }
        catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener){
        this.listener = listener;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        refreshStars();
    }

    public final void refreshStars(){
        // At -1 no rating is chosen yet, so the stars keep their current look.
        if(value == -1){
            return;
        }

        for(int i=0; i < getChildCount(); i++){
            StarView star = (StarView)getChildAt(i);
            // Stars whose tag is at most value are filled: with value 3, tags 1 to 3 fill and
            // higher tags empty.
            star.setIsFilled((int)star.getTag() <= value);
        }
    }

    @Override
    public void onClick(View v) {
        this.value = (int)v.getTag();

        refreshStars();

        if(listener != null){
            // No RatingBar exists here, so null is passed; fromUser is true because the change
            // comes from a click.
            listener.onRatingChanged(null, value, true);
        }
    }

    public RatingBar.OnRatingBarChangeListener listener;
    public int value = -1;
    public int color;
}
