/*
 * A form question that shows one of three rating widgets and reports answers upward. createWidget
 * builds the inner widget and registers this view as its listener. Rating changes arrive in
 * onRatingChanged, which marks the question answered, notifies the value listener and copies the
 * current value into the linked InputQuestion. isValid combines mandatory with answered, and
 * setValue restores a saved integer rating. The listener and the question are held weakly.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.lang.ref.WeakReference;

public class RatingQuestionView extends LinearLayout implements FormWidget, RatingBar.OnRatingBarChangeListener {
    public boolean mandatory = false;
    public WeakReference<ValueChangeListener> listenerRef;
    /**
     * Becomes true on a positive rating or on a restored value other than -1.
     */
    public boolean answered = false;
    public long ctaId;
    public WeakReference<InputQuestion> widgetRef;
    public RatingInput innerWidget;

    public RatingQuestionView(Context context) {
        super(context);
    }

    /**
     * An unrecognised type adds no widget and leaves innerWidget unchanged, so getValue returns
     * null if nothing was built before.
     */
    public void createWidget(String type, int rateFrom, int rateTo, int newWidth, int stepHeight, PromotionConfig promotionConfig) {
        switch (type) {
            case "numeric":
                RatingView ratingView = new RatingView(getContext(), promotionConfig);
                innerWidget = ratingView;
                addView(ratingView, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                try {
                    int marginItem = WindowViewUtils.dpToPx(4);
                    // With fewer than 7 items the rating is one row. Example: range 1..5, newWidth
                    // 500, stepHeight 80 and an 8 px margin give itemWidth 100; since 100-16=84 >
                    // 80, the item height becomes 80-16=64.
                    int count = (rateTo - rateFrom) + 1;
                    if (count < 7) {
                        ratingView.setOrientation(HORIZONTAL);
                        ratingView.setGravity(Gravity.CENTER);
                        int itemWidth = (int) (newWidth / count);
                        int height = (itemWidth - 2 * marginItem) > stepHeight ? stepHeight - 2 * marginItem : (itemWidth - 2 * marginItem);
                        ratingView.addRateItems(rateFrom, rateTo, height, marginItem, ratingView);
                    } else {//(count > 6)
                        //first line
                        ratingView.setOrientation(VERTICAL);
                        LinearLayout firstRow = new LinearLayout(ratingView.getContext());
                        firstRow.setOrientation(HORIZONTAL);
                        firstRow.setGravity(Gravity.CENTER);
                        // Larger ranges use two rows, each half the step height minus 4. The first
                        // row gets ceil(count/2) items, so a range of 0..10 (count 11) puts 0..5
                        // in the first row and 6..10 in the second, both sized by newWidth/6.
                        int rowHeight = stepHeight / 2 - 4;
                        LinearLayout.LayoutParams firstRowLayoutParams = new LinearLayout.LayoutParams(newWidth, rowHeight);
                        firstRow.setLayoutParams(firstRowLayoutParams);
                        int itemInColCount = (count % 2 == 0) ? (count / 2) : (count / 2) + 1;
                        int itemWidth = (int) (newWidth / itemInColCount);
                        int height = (itemWidth - 2 * marginItem) > rowHeight ? rowHeight - 2 * marginItem : (itemWidth - 2 * marginItem);
                        ratingView.addRateItems(rateFrom, rateFrom + (itemInColCount - 1), height, marginItem, firstRow);
                        ratingView.addView(firstRow);
                        //second row
                        LinearLayout secondRow = new LinearLayout(ratingView.getContext());
                        secondRow.setOrientation(HORIZONTAL);
                        secondRow.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams secondRowLayoutParams = new LinearLayout.LayoutParams(newWidth, rowHeight);
                        secondRow.setLayoutParams(secondRowLayoutParams);
                        ratingView.addRateItems(rateFrom + itemInColCount, rateTo, height, marginItem, secondRow);
                        ratingView.addView(secondRow);
                    }
                } catch (Exception e){
                    SynoTorLog.error(e.getMessage());
                }
                break;
            case "stars":
                RatingStarsView2 starsView2 = new RatingStarsView2(getContext(), promotionConfig);
                int marginStar = WindowViewUtils.dpToPx(4);
                starsView2.setGravity(Gravity.CENTER);
                // Always builds five stars sized like the numeric items. Each star's tag and
                // content description carry its 1-based index, and starsView2 handles their
                // clicks.
                int itemSize = (int) (newWidth / 5);
                int height = (itemSize - 2 * marginStar) > stepHeight ? stepHeight - 2 * marginStar : (itemSize - 2 * marginStar);
                for (int i = 1; i <= 5; i++) {
                    View v = new StarView(starsView2.getContext(), starsView2.color);
                    v.setContentDescription(Integer.toString(i));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
                    lp.setMargins(marginStar, marginStar, marginStar, marginStar);
                    v.setTag(i);
                    v.setOnClickListener(starsView2);
                    starsView2.addView(v, lp);
                }
                innerWidget = starsView2;
                addView(starsView2);
                break;
            case "smileys":
                // The smiley widget receives only rateTo; rateFrom and the size arguments are not
                // used for this type.
                RatingStarsView ratingStars = new RatingStarsView(getContext(), rateTo);
                innerWidget = ratingStars;
                addView(ratingStars, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
        }
        if (innerWidget != null) {
            innerWidget.setListener(this);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A null ratingBar counts as answered; otherwise only a rating above 0 does, so a rating
        // of 0 leaves the question unanswered.
        answered = ratingBar == null || rating > 0;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onValueChanged(this);
        }
        if (widgetRef != null && widgetRef.get() != null) {
            // Copies the value into the linked question so that it always holds the latest answer.
            widgetRef.get().value = getValue();
        }
    }

    @Override
    public boolean isValid() {
        // A question that is not mandatory is always valid; a mandatory one is valid only once
        // answered.
        return !mandatory || answered;
    }

    @Override
    public String getType() {
        return "rate";
    }

    @Override
    public Object getValue() {
        return innerWidget != null ? innerWidget.getValue() : null;
    }

    @Override
    public void setListener(ValueChangeListener widget) {
        this.listenerRef = new WeakReference<>(widget);
    }

    public void setMandatory(boolean isMandatory) {
        this.mandatory = isMandatory;
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            return;
        }
        try {
            // Parses the value's string form, so both the Integer 3 and the String "3" work. A
            // non-numeric value is logged and leaves answered unchanged, and -1 restores the
            // unanswered state.
            int rate = Integer.parseInt(value.toString());
            answered = (rate != -1);
            if (innerWidget != null) innerWidget.setValue(rate);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setWidget(InputQuestion widget) {
        // Held weakly, like the value listener, so this view does not keep the question object
        // alive.
        this.widgetRef = new WeakReference<>(widget);
    }
}
