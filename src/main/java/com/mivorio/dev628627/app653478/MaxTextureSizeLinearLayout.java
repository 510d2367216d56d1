/*
 * A LinearLayout that, on its first draw with a hardware-accelerated canvas, copies that canvas'
 * maximum bitmap width and height into the static TextureLimits fields for other code to read.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context,AttributeSet attrs){
        super(context,attrs);
        // ViewGroups skip onDraw by default, so drawing is switched on here to let the limits be
        // read.
        super.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        super.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the hardware canvas' bitmap size limits once, then stop drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }

        super.setWillNotDraw(true);
    }
}
