/*
 * Blurs a bitmap with a RenderScript intrinsic and returns the result in a new mutable copy,
 * leaving the source bitmap untouched. A fresh RenderScript context is created and destroyed on
 * every call.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class Blur {
	
	@SuppressLint("NewApi")
	public static Bitmap fastblur(Context context,Bitmap sentBitmap, int radius) {
		Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
		  final RenderScript rs = RenderScript.create(context);
		  final Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
		  final Allocation output = Allocation.createTyped(rs, input.getType());
		  // The U8_4 element expects four bytes per pixel, matching an ARGB_8888 bitmap.
		  final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		  script.setRadius(radius);
		  script.setInput(input);
		  script.forEach(output);
		  output.copyTo(bitmap);
		  input.destroy();
		  output.destroy();
		  script.destroy();
		  rs.destroy();
		  return bitmap;
	}
}
