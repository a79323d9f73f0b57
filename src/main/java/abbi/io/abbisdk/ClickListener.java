/*
 * Forwards clicks to the layout's CTA listener, read at click time, so a listener set later is
 * still used.
 */
package abbi.io.abbisdk;

import android.view.View;

public class ClickListener implements View.OnClickListener {
  public final PromotionLayout layout;

  @Override
  public void onClick(View v) {
    ActionHandler.CtaListener listener = layout.ctaListener;
    if (listener != null) {
      listener.onCtaClicked(layout);
    }
  }

  public ClickListener(PromotionLayout layout) {
    this.layout = layout;
  }
}
