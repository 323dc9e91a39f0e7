/*
 * Makes Glide prefer decoding bitmaps as ARGB_8888, full colour with alpha; registerComponents
 * adds nothing, so Glide's own loaders stay in place.
 */
package com.renvafen.josadab;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
  implements GlideModule
{
  public final void applyOptions(Context context, GlideBuilder builder)
  {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  public final void registerComponents(Context context, Glide glide)
  {
  }
}
