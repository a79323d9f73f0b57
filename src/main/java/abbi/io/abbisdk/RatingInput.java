package abbi.io.abbisdk;

import android.widget.RatingBar;

/**
 * The inner control of a rating question (numbers, stars, smileys). The value is the chosen
 * rating, -1 while none is chosen; a choice is reported through the rating-bar listener.
 */
public interface RatingInput {

    int getValue();

    void setValue(int value);

    void setListener(RatingBar.OnRatingBarChangeListener listener);
}
