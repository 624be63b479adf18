/*
 * A LinearLayout held to a width-to-height ratio taken from the FixedRatioLayout attributes,
 * defaulting to 4:3. onMeasure computes the missing side and measures the layout and its children
 * at exact sizes.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cytevo.framework.R;

public class FixedRatioLinearLayout extends LinearLayout {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;
    private boolean resize_width = false;

    public FixedRatioLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FixedRatioLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedRatioLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // When attrs is null, as from the one-argument constructor, the 4 and 3 defaults are used
        // unless the theme supplies these attributes.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioLayout);
        mAspectRatioWidth = a.getInt(R.styleable.FixedRatioLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = a.getInt(R.styleable.FixedRatioLayout_aspectRatioHeight, 3);
        // Recycling returns the TypedArray once both ints are read.
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Integer math truncates after multiplying: 401 wide at 4:3 yields 1203 / 4 = 300 tall.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int calculatedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;

        // Example at 4:3, offered 400 by 1000: calculatedWidth 1333 is not under 400 and
        // resize_width is false, so the else branch yields 400 by 300. With resize_width true and
        // 800 by 300 offered, calculatedHeight 600 is over 300, so the result is 400 by 300.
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
        // Passing EXACTLY specs makes the children lay out within these bounds regardless of the
        // modes first offered.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
