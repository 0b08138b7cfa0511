/*
 * Decodes images from the app's assets; an asset that cannot be opened is logged and gives null,
 * and the stream is closed on every path.
 */
package com.teltetec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes an asset, e.g. "face/default/01.png". A missing or unreadable asset gives null.
     */
    public static Bitmap loadAssetBitmap(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // Data that is not an image makes decodeStream return null rather than throw.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.error("BitmapUtils", "loadAssetBitmap " + path + " " + e);
            return null;
        } finally {
            // in stays null when open threw, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.error("BitmapUtils", "close " + path + " " + e);
                }
            }
        }
    }

}
