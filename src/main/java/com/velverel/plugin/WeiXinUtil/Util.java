/*
 * Loads an image file into a Bitmap and encodes a Bitmap as full-quality PNG bytes. Recycling
 * happens only after compress has written every byte.
 */
package com.velverel.plugin.WeiXinUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers for WeChat shares.
 */
public class Util {
	public static Bitmap getSDCardImg(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
