/*
 * Picks a power-of-two BitmapFactory sample size for a photo. It first halves the long side while
 * the result stays at or above a target edge, which is the larger requested side capped at 1920.
 * It then keeps doubling until the sampled pixel count fits MAX_PIXELS.
 */
package com.capacitorjs.plugins.camera;

public final class CameraDecodeSize {
    public static final long MAX_PIXELS = 4_000_000;

    private CameraDecodeSize() {
    }

    public static int sampleSize(int width, int height, int requestedWidth, int requestedHeight) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid photo dimensions");
        int target = requestedWidth > 0 || requestedHeight > 0
            ? Math.min(Math.max(requestedWidth, requestedHeight), 1920)
            : 1920;
        int sampleSize;
        // Example: 4000x3000 with no request gives a target of 1920. 4000/2 = 2000 is at least
        // 1920, so the size becomes 2; 4000/4 = 1000 stops the loop.
        for (sampleSize = 1; sampleSize <= 1 << 29 && Math.max(width, height) / (sampleSize * 2) >= target; sampleSize *= 2);
        // Keep doubling until the decoded bitmap fits the pixel budget.
        while (pixels(width, height, sampleSize) > MAX_PIXELS && sampleSize <= 1 << 29) sampleSize *= 2;
        return sampleSize;
    }

    private static long pixels(int width, int height, int sampleSize) {
        // Rounds each side up in long arithmetic, so 2000x1500 at size 2 gives 1000 * 750 =
        // 750000.
        return ((width + sampleSize - 1L) / sampleSize) * ((height + sampleSize - 1L) / sampleSize);
    }
}
