/*
 * A RelativeLayout kept at a width-to-height ratio from the FixedRatioLayout attributes, 4:3
 * unless set. onMeasure derives one side from the other and measures the layout at those exact
 * sizes.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cytevo.framework.R;

public class FixedRatioRelativeLayout extends RelativeLayout {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;
    private boolean resize_width = false;

    public FixedRatioRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A null attrs, as from the one-argument constructor, reads no layout values, leaving the
        // 4 and 3 defaults unless the theme sets them.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioLayout);
        mAspectRatioWidth = a.getInt(R.styleable.FixedRatioLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = a.getInt(R.styleable.FixedRatioLayout_aspectRatioHeight, 3);
        // The TypedArray is recycled right after its two values are taken.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Multiplication happens first so little precision is lost before truncation: 401 wide at
        // 4:3 becomes 1203 / 4 = 300.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int calculatedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;

        // Example at 4:3, offered 400 by 1000: calculatedWidth 1333 is not less than 400 and
        // resize_width is false, so the final branch gives 400 by 300. With resize_width true and
        // 800 by 300 offered, calculatedHeight 600 exceeds 300, which gives 400 by 300.
        int finalWidth, finalHeight;

        // Keep the width and derive the height, unless resize_width asks to derive the width instead
        if (!resize_width && calculatedWidth < originalWidth) {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        } else if (resize_width && calculatedHeight > originalHeight)  {
            finalWidth = calculatedWidth;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        // The EXACTLY specs force the layout and its children to measure at this size, whatever
        // modes the incoming specs had.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
