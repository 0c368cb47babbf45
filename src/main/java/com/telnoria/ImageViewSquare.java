/*
 * Image view measured as a square whose side is the size of the width spec.
 */
package com.telnoria;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewSquare extends AppCompatImageView {
    public ImageViewSquare(Context context) {
        super(context);
    }

    public ImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: both sides take the size of the width spec
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height spec and both modes are ignored, and super.onMeasure is not run, so a width
        // of 300 gives 300 by 300 even when the height allows only 100.
        setMeasuredDimension(size, size);
    }
}
