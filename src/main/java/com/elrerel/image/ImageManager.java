package com.elrerel.image;

import android.graphics.BitmapFactory;

/**
 * Reads images from their files.
 */
public class ImageManager {

    /**
     * The size of the image in the file, read without decoding its pixels.
     */
    public static BitmapFactory.Options getBitmapImageOptions(String pad) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pad, options);
        return options;
    }
}
