/*
 * Decodes a photo file in two passes. A bounds-only pass reads its dimensions, CameraDecodeSize
 * picks a sample size from them and the requested size, and a second pass reuses the same options
 * to decode the downsampled bitmap.
 */
package com.capacitorjs.plugins.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public final class SampledCameraDecoder {
    private SampledCameraDecoder() {
    }

    public static Bitmap decodeFile(
        String path,
        int requestedWidth,
        int requestedHeight
    ) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Zero or negative bounds mean the first pass could not read the file as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Unreadable camera photo");
        }
        options.inSampleSize = CameraDecodeSize.sampleSize(
            options.outWidth,
            options.outHeight,
            requestedWidth,
            requestedHeight
        );
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
