/*
 * RelativeLayout whose width is computed from the height it is offered.
 */
package com.telnoria;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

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
        // Width spec is derived from the height spec: three times its size and 40 more, same mode
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) * 3 + 40,
                MeasureSpec.getMode(heightMeasureSpec));
        // An EXACTLY height of 100 gives an EXACTLY width of 340, and an UNSPECIFIED height of 0
        // gives a width of 40. The width spec passed in by the parent is ignored.
        super.onMeasure(widthSpec, heightMeasureSpec);
    }
}
