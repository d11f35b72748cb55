/*
 * Span that draws and measures text with a given Typeface rather than a family name. When the
 * paint's previous typeface had bold or italic and the new one lacks it, that style is simulated.
 */
package app.telescope;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface font) {
        super(family);
        typeface = font;
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as plain style 0, so nothing is faked.
        int old_style = old==null ? 0 : old.getStyle();

        // styles the old typeface had but the new one lacks are simulated
        int fake = old_style & ~tf.getStyle();
        // For example, an old BOLD_ITALIC (3) and a new BOLD (1) give fake = 3 & ~1 = 2, so only
        // the italic skew is applied.
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew leans glyphs to the right, imitating italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
