/*
 * Clickable span that forwards a click to its CtaLink's listener, if one is set, and draws the
 * link text without an underline.
 */
package abbi.io.abbisdk;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class CtaClickSpan extends ClickableSpan {

  public final CtaLink owner;

  public CtaClickSpan(CtaLink owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onClick(View widget) {
    if (owner.listener != null) {
      owner.listener.onCtaClicked(owner);
    }
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    super.updateDrawState(ds);
    ds.setUnderlineText(false);
  }
}
