/*
 * Action handler that makes a whole SpannableString clickable by putting one CtaClickSpan over all
 * of its characters, and exposes the CTA text and id.
 */
package abbi.io.abbisdk;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;

public class CtaLink implements ActionHandler {

  public long ctaId;
  public CtaListener listener;
  public String ctaText;

  public CtaLink(SpannableString spannableString) {
    ClickableSpan span = new CtaClickSpan(this);
    // Exclusive-exclusive: text inserted later at either end is not covered by the span.
    spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public String getCta() {
    return ctaText;
  }

  @Override
  public long getCtaId() {
    return ctaId;
  }
}
