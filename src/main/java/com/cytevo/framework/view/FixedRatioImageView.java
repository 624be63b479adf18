/*
 * An image view held to a width-to-height ratio read from the FixedRatioLayout attributes, with a
 * 4:3 default. onMeasure derives one side from the other and hands both to the parent class as
 * exact sizes.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cytevo.framework.R;

public class FixedRatioImageView extends AppCompatImageView {


    private int mAspectRatioWidth;
    private int mAspectRatioHeight;
    private boolean resize_width = false;

    public FixedRatioImageView(Context context) {
        super(context);
        init(context, null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With a null attrs, as from the one-argument constructor, no layout values are read, so
        // the 4 and 3 defaults apply unless the theme sets these attributes.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioLayout);
        mAspectRatioWidth = a.getInt(R.styleable.FixedRatioLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = a.getInt(R.styleable.FixedRatioLayout_aspectRatioHeight, 3);
        // The TypedArray must be recycled once the two values are copied out.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Multiplying before dividing keeps precision, and the result truncates: width 401 at 4:3
        // gives 1203 / 4 = 300.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int calculatedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;

        // Example at 4:3 with 400 wide by 1000 tall offered: calculatedWidth 1333 is not below 400
        // and resize_width is false, so the last branch gives 400 by 300. With resize_width true
        // and 800 by 300 offered, calculatedHeight 600 exceeds 300, giving 400 by 300.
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
        // Both sizes go in as EXACTLY, so the image is measured at this size whatever mode the
        // original specs carried.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
