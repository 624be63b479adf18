/*
 * Renders one string as a Drawable. The constructor sets the typeface and centred alignment on a
 * single Paint once. color, setAlpha and setColorFilter change that Paint and invalidate the
 * drawable. draw recomputes the text size from the current bounds on every call, so the glyph
 * scales with whatever bounds it is given.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws one glyph of a font, centred in its bounds, with an intrinsic size of 24dp.
 */
public class FontDrawable extends Drawable {

    private final String glyph;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public FontDrawable(Context context, String glyph, Typeface typeface) {
        this.glyph = glyph;
        // Converts 24dp to pixels and drops the fraction; at density 2.75 this gives 66 px.
        size = (int) (24 * context.getResources().getDisplayMetrics().density);
        paint.setTypeface(typeface);
        // With CENTER alignment, the x passed to drawText is the glyph's horizontal middle.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public FontDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        // Returns this so the call can be chained after the constructor.
        return this;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // The text size equals the shorter side, so 48×32 px bounds draw at 32 px. Bounds must be
        // set before drawing, because empty bounds give a size of 0.
        paint.setTextSize(Math.min(bounds.width(), bounds.height()));
        // The baseline sits so the glyph's ascent and descent are centred vertically.
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        // ascent is negative; with ascent -30 and descent 8 the baseline is centerY + 11.
        canvas.drawText(glyph, bounds.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyph's pixels are painted and the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
