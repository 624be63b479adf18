/*
 * Draws a quote block as a text span: getLeadingMargin reserves room for the stripe plus the gap,
 * drawLeadingMargin paints the stripe in that room, and drawBackground fills each line with the
 * background colour. Both drawing methods borrow the Paint that the layout passes in and put back
 * whatever they change.
 */
package com.cytevo.framework.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

/**
 * Quote block: a stripe of stripeWidth px at the left of each line, then gap px before the text,
 * with background filling the lines behind the text.
 */
public class CustomQuoteSpan implements LeadingMarginSpan, LineBackgroundSpan {

    private final int background;
    private final int stripe;
    private final int stripeWidth;
    private final int gap;

    public CustomQuoteSpan(int background, int stripe, int stripeWidth, int gap) {
        this.background = background;
        this.stripe = stripe;
        this.stripeWidth = stripeWidth;
        this.gap = gap;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The first flag is ignored, so every line of the paragraph is indented by the same
        // amount, for example 4 + 12 = 16 px.
        return stripeWidth + gap;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        int color = p.getColor();

        p.setStyle(Paint.Style.FILL);
        p.setColor(stripe);
        // dir is 1 for left-to-right and -1 for right-to-left, so with x = 0, dir = 1 and
        // stripeWidth = 4 the stripe covers 0..4, and in right-to-left text it grows leftwards
        // from x.
        c.drawRect(x, top, x + dir * stripeWidth, bottom, p);

        // The same Paint is used afterwards to draw the text, so its style and colour are
        // restored.
        p.setStyle(style);
        p.setColor(color);
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lnum) {
        int color = p.getColor();
        p.setColor(background);
        c.drawRect(left, top, right, bottom, p);
        // Only the colour is swapped, and it is restored before returning.
        p.setColor(color);
    }
}
