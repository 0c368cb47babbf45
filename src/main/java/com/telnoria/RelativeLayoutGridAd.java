package com.telnoria;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout whose width spec is built from its height spec.
 */
public class RelativeLayoutGridAd extends RelativeLayout {

    public RelativeLayoutGridAd(Context context) {
        super(context);
    }

    public RelativeLayoutGridAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutGridAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width spec is derived from the height spec
        int customHeight = heightMeasureSpec * 3 + 40;
        // The arithmetic acts on the packed spec, mode bits included, rather than on the pixel
        // size.
        super.onMeasure(customHeight, heightMeasureSpec);
    }
}
