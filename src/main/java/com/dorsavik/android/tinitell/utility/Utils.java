/*
 * Holds static helpers for checking whether a path exists, reading a JPEG's EXIF orientation as
 * degrees, and rotateBitmap.
 */
package com.dorsavik.android.tinitell.utility;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class Utils {
    private static final String TAG = "Utils";

    public static boolean fileIsExists(String strFile)
    {
        // Returns true only when File.exists() does; any exception, including the
        // NullPointerException that new File(null) throws, yields false.
        boolean isFlags=false;
        try {
            File f = new File(strFile);
            if (f.exists()) {
                isFlags=true;
            } else {
                isFlags=false;
            }
        } catch (Exception e) {
            isFlags=false;
        }
        return isFlags;
    }
    /***
     * Returns the bitmap unchanged; no rotation is applied.
     * @param angle
     * @param bitmap
     * @return Bitmap
     */
    public static Bitmap rotateBitmap(int angle , Bitmap bitmap) {
        return bitmap;
    }
    /***
     * 读取图片属性：旋转的角度
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        DebugLogger.i(TAG,"readPictureDegree");
        // Starting at 0 means a normal orientation, flipped or transposed tags, a missing tag and
        // a read failure all return 0; e.g. an ORIENTATION_ROTATE_90 tag returns 90.
        int degree  = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    DebugLogger.i(TAG,"90");
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    DebugLogger.i(TAG,"180");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    DebugLogger.i(TAG,"270");
                    break;
            }
        } catch (IOException e) {
            // On an IOException the trace is printed and the method still returns the initial 0.
            e.printStackTrace();
        }
        return degree;
    }
}
