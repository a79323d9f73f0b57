/*
 * Click listener that does nothing; the greyed start-precise button uses it so its taps trigger no
 * action.
 */
package abbi.io.abbisdk;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
    }
}
