package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Rich-text span that draws its range in a font of the host app, looked up by name in
 * FontsCache. Bold/italic set by other spans on the same range are kept (synthesised when the
 * font has no such style). An unknown font leaves the text in its current typeface.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    public final String fontName;
    public final Typeface typeface;

    public CustomTypefaceSpan(String fontName) {
        this.fontName = fontName;
        Application app = ApplicationHolder.getApplication();
        this.typeface = app != null ? FontsCache.getInstance().getTypeface(app, fontName) : null;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    public final void apply(Paint paint) {
        if (typeface == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        int oldStyle = old != null ? old.getStyle() : Typeface.NORMAL;
        Typeface styled = Typeface.create(typeface, oldStyle);
        int missing = oldStyle & ~styled.getStyle();
        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(styled);
    }
}
