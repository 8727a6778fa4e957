package com.callevio.rja3nabdinefhg;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Forces Glide to prefer ARGB_8888 bitmaps for all its pictures,
 * even those that don't have an alpha channel.
 */
public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Applies to every decode, including images without alpha.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
