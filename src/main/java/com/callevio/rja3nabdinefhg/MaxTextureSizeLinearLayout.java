package com.callevio.rja3nabdinefhg;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 *This replaces a LinearLayout and has the same behavior.
 *However, the first time this draws on a hardware accelerated canvas it records the largest bitmap size the device can render.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Without this, LinearLayout skips onDraw and the limits are never read.
    this.setWillNotDraw(false);
  }
  
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setWillNotDraw(false);
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())  {
      TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }
    // Drawing stops after the first pass, so a first draw without hardware acceleration leaves the
    // limits unrecorded.
    this.setWillNotDraw(true);
  }

}
