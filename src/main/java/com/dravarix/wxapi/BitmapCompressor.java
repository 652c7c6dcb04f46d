/*
 * Turns a bitmap into JPEG bytes small enough for a share thumbnail. compressToLimit drives the
 * work by calling compressJpeg again and again at falling quality. Each call draws the top-left
 * square of the source into a fresh RGB_565 bitmap, encodes it and frees that copy. The source
 * bitmap is freed only when the caller asks for it.
 */
package com.dravarix.wxapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {

    // 裁剪为左上角的正方形后按给定质量压缩为 JPEG
    private static byte[] compressJpeg(Bitmap original, int quality) {
        // The side is the shorter edge, so a 300x200 source gives a 200x200 square.
        int size;
        if (original.getHeight() > original.getWidth()) {
            size = original.getWidth();
        } else {
            size = original.getHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        while (true){
            canvas.drawBitmap(original,
                    new Rect(0, 0,size,size),
                    new Rect(0, 0,size,size),
                    null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            bitmap.recycle();
            byte[] buf = baos.toByteArray();
            try {
                baos.close();
                return buf;
            } catch (Exception e) {
                size = original.getHeight();
            }
        }
    }

    // 逐步降低质量直到不超过 32KB，否则返回最低质量的结果
    public static byte[] compressToLimit(Bitmap original, boolean recycle) {
        int q = 100;
        byte[] buf;
        // Quality runs 100, 90, ..., 10, then 9 down to 1, so there are at most 19 encodes, and
        // reaching 0 ends the loop.
        do {
            buf = compressJpeg(original, q);
            if (buf.length <= 1024 * 32) {
                break;
            }
            if (q > 10) {
                q -= 10;
            } else {
                q -= 1;
            }
        } while (q > 0);
        if (recycle) {
            original.recycle();
        }
        return buf;
    }
}
