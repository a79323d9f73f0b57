/*
 * Forwards a click to the button's CtaListener, read at click time so later setCtaListener calls
 * take effect; with no listener the click is ignored.
 */
package abbi.io.abbisdk;

import android.view.View;

public class CtaClickListener implements View.OnClickListener {

    public final CtaButton button;

    public CtaClickListener(CtaButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        ActionHandler.CtaListener ctaListener = button.ctaListener;
        if (ctaListener != null)
            ctaListener.onCtaClicked(button);
    }
}
