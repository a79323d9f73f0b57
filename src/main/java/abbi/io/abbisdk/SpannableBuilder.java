/*
 * Turns a JSON object holding an "ops" array into styled Android text. buildSpannedText walks the
 * ops in order and styles each insert through buildSpannableString. It collects the results in a
 * pending paragraph and, whenever an insert holds a newline, moves that paragraph into the result
 * with an optional bullet or number prefix and an alignment span. buildSpannableString applies
 * whole-string bold, italic, underline, font, size and color spans taken from the op's
 * "attributes". Failures are logged, and an empty or partial result is returned instead of an
 * exception.
 */
package abbi.io.abbisdk;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpannableBuilder {

    /**
     * Every span here covers the whole content, from 0 to its length. An op without "attributes"
     * returns the text unstyled.
     */
    public static SpannableString buildSpannableString(String content, JSONObject op, String ctaHintColor, ActionHandler.CtaListener ctaListener) {
        try {
            SpannableString ss = new SpannableString(content);
            JSONObject styleAttr = op.optJSONObject("attributes");
            if (styleAttr != null) {
                if (!styleAttr.optString("link").isEmpty()) {
                    // A non-empty "link" value becomes the ctaText of a CtaLink built on ss, with
                    // ctaId -1 and the given listener when one is supplied.
                    CtaLink cta = new CtaLink(ss);
                    cta.ctaId = -1L;
                    cta.ctaText = styleAttr.optString("link");
                    if (ctaListener != null) {
                        cta.listener = ctaListener;
                    }
                }
                if (styleAttr.optBoolean("bold")) {
                    ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (styleAttr.optBoolean("italic")) {
                    ss.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (styleAttr.optBoolean("underline")) {
                    ss.setSpan(new UnderlineSpan(), 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!styleAttr.optString("font").isEmpty()) {

                    // Font failures are caught here so the size and color spans below are still
                    // applied.
                    try {
                        ss.setSpan(new CustomTypefaceSpan(styleAttr.optString("font")), 0, ss.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception ex) {
                        SynoTorLog.error("failed to set font typeface " + ex.getMessage());
                    }
                }
                if (!styleAttr.optString("size").isEmpty()) {
                    // The parsed value goes to AbsoluteSizeSpan(int), which treats it as pixels.
                    int val = ViewHelper3.parseDimension("fontSize", styleAttr.optString("size"), 1);
                    ss.setSpan(new AbsoluteSizeSpan(val), 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!styleAttr.optString("color").isEmpty()) {
                    Integer color = WindowViewUtils.parseColorWithAlpha(styleAttr.optString("color"), 1.0F);
                    // A color string that fails to parse gives null, and the text keeps its
                    // default color.
                    if (color != null) {
                        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return ss;
        } catch (Exception ex) {
            // Any other failure drops both text and styling, so this op adds nothing to the
            // paragraph.
            SynoTorLog.error("Failed to buildSpannableString " + ex.getMessage());
            return new SpannableString("");
        }
    }

    public static SpannableStringBuilder buildSpannedText(JSONObject jsDelta, String ctaHintColor, ActionHandler.CtaListener ctaListener) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableStringBuilder paragraph = new SpannableStringBuilder();
        try {
            // Counts consecutive ordered-list lines. It is reset by bullet lines, non-list
            // paragraphs, plain newlines and a leading-newline insert, so each run of ordered
            // lines restarts at 1.
            int orderedIndex = 0;
            JSONArray ops = jsDelta.optJSONArray("ops");
            if (ops != null) {
                // Offset in ssb where the current paragraph begins. It is where the alignment span
                // starts and where the direction scan starts.
                int listStart = 0;
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject op = ops.getJSONObject(i);
                    String insert = "";
                    JSONObject insertObj = op.optJSONObject("insert");
                    // An object insert adds text only when it is a mention. Any other embed leaves
                    // insert empty.
                    if (insertObj != null) {
                        JSONObject mention = insertObj.optJSONObject("mention");
                        if (mention != null) {
                            String mentionName = MentionUtils.getDisplayName(mention.optString("id"));
                            if (TextUtils.isEmpty(mentionName)) {
                                // An empty name becomes a single space, so the mention still takes
                                // up room.
                                insert = " ";
                            } else if (mentionName.startsWith("'") && mentionName.endsWith("'")) {
                                // A name wrapped in single quotes has them removed: "'abc'"
                                // becomes "abc".
                                insert = mentionName.substring(1, mentionName.length() - 1);
                            } else {
                                insert = mentionName;
                            }
                        }
                    } else {
                        insert = op.optString("insert");
                    }
                    // For "\nabc" (length 4) a bare newline goes straight into ssb, ahead of the
                    // pending paragraph, and "abc" continues. Short inserts such as "\n" or "\na"
                    // are kept whole.
                    if (insert.startsWith("\n") && insert.length() > 2) {
                        ssb.append("\n");
                        insert = insert.substring(1);
                        orderedIndex = 0;
                    }
                    // The newline inside an insert is styled and kept along with the text.
                    paragraph.append(buildSpannableString(insert, op, ctaHintColor, ctaListener));
                    // A newline ends the paragraph. The attributes of this op decide the list
                    // prefix and alignment for the whole paragraph.
                    if (insert.contains("\n")) {
                        JSONObject attr = op.optJSONObject("attributes");
                        if (attr != null) {
                            SpannableString list = null;
                            String listStr = "";
                            if (!attr.optString("list").isEmpty()) {
                                if (attr.optString("list").equals("bullet")) {
                                    // Resetting here makes an ordered list after bullets start
                                    // again at 1.
                                    listStr = "\u2022 ";
                                    orderedIndex = 0;
                                } else if (attr.optString("list").equals("ordered")) {
                                    // The third consecutive ordered line gets the prefix "3.  ".
                                    orderedIndex++;
                                    listStr = orderedIndex + ".  ";
                                }
                                CharSequence listText = listStr;

                                // The prefix is styled like the line. If styling fails and returns
                                // empty text, the unstyled prefix is used. A "list" value other
                                // than bullet or ordered gives an empty prefix.
                                list = buildSpannableString(listStr, op, ctaHintColor, ctaListener);
                                if (list.length() > 0) {
                                    listText = list;
                                }
                                ssb.append(listText);
                            } else {
                                orderedIndex = 0;
                            }

                            ssb.append(paragraph);

                            if (!attr.optString("align").isEmpty()) {
                                boolean isRTL = false;
                                try {
                                    // Skip characters without left-to-right direction; a right-to-left one marks the text as RTL
                                    int i2 = listStart;
                                    // The scan starts at listStart, so it includes the prefix.
                                    // Digits, the bullet and spaces are not left-to-right
                                    // characters, so they are skipped until the first strong
                                    // letter settles the direction.
                                    while (i2 < ssb.length() && Character.getDirectionality(ssb.charAt(i2)) != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                                        if (Character.getDirectionality(ssb.charAt(i2)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                                            isRTL = true;
                                            break;
                                        }
                                        i2++;
                                    }
                                } catch (Exception ex) {
                                    SynoTorLog.error("Failed to check string direction " + ex.getMessage());
                                }
                                Layout.Alignment align = null;
                                // ALIGN_NORMAL follows the text direction, so "left" and "right"
                                // swap for right-to-left text. Values such as "justify" leave
                                // align null, and no span is set.
                                switch (attr.optString("align")) {
                                    case "left":
                                        if (isRTL) {
                                            align = Layout.Alignment.ALIGN_OPPOSITE;
                                        } else {
                                            align = Layout.Alignment.ALIGN_NORMAL;
                                        }
                                        break;
                                    case "center":
                                        align = Layout.Alignment.ALIGN_CENTER;
                                        break;
                                    case "right":
                                        if (isRTL) {
                                            align = Layout.Alignment.ALIGN_NORMAL;
                                        } else {
                                            align = Layout.Alignment.ALIGN_OPPOSITE;
                                        }
                                        break;
                                }
                                if (align != null) {
                                    // The span runs from listStart to the end, so it covers the
                                    // prefix and the paragraph.
                                    ssb.setSpan(new AlignmentSpan.Standard(align), listStart, ssb.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            listStart = ssb.length();
                            // The paragraph's text and spans are already copied into ssb. Clearing
                            // it keeps them from being appended a second time.
                            paragraph.clear();
                        } else {
                            // A newline without attributes flushes the paragraph unaligned and
                            // without a prefix.
                            ssb.append(paragraph);
                            listStart = ssb.length();
                            paragraph.clear();
                            orderedIndex = 0;
                        }
                    }
                }
                // Removes the last character of the result, which is the closing newline when the
                // final paragraph ended with one.
                if (ssb.length() > 0)
                    ssb.delete(ssb.length() - 1, ssb.length());
            }
        } catch (Exception ex) {
            // The text built before the failure is still returned.
            SynoTorLog.error(ex.getMessage());
        }
        return ssb;
    }
}
