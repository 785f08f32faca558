/*
 * Checks, under Robolectric with native graphics so JPEG encoding and decoding really run, the
 * photo decoder's output size and its error on a non-image. It also pins the sample-size rule with
 * fixed cases.
 */
package com.capacitorjs.plugins.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampledCameraDecoderTest {
    @Test
    public void decodesPhotoAtSampledSize() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, output);
        }
        // With targets 100 and 500, the 2000x1000 photo is expected back at a quarter of its size:
        // 2000/4 = 500 and 1000/4 = 250.
        Bitmap decoded = SampledCameraDecoder.decodeFile(photo.getPath(), 100, 500);
        assertEquals(500, decoded.getWidth());
        assertEquals(250, decoded.getHeight());
    }

    @Test
    public void rejectsFileThatIsNotAnImage() throws Exception {
        File text = File.createTempFile("notes", ".txt");
        Files.writeString(text.toPath(), "not a photo");
        // Zero targets are passed, and the text bytes must make the decode fail with an
        // IOException carrying this exact message.
        assertEquals("Unreadable camera photo", assertThrows(IOException.class, () -> SampledCameraDecoder.decodeFile(text.getPath(), 0, 0)).getMessage());
    }

    @Test
    public void sampleSizeFollowsTargetEdgeAndPixelBudget() {
        // These cases fix the rule. A 4000x3000 image halves with no target or a 5000 target, and
        // drops to a quarter with targets 100 and 1000. With no target, 2000x2000 (4,000,000
        // pixels) stays whole while 3000x3000 (9,000,000 pixels) halves.
        assertEquals(2, CameraDecodeSize.sampleSize(4000, 3000, 0, 0));
        assertEquals(2, CameraDecodeSize.sampleSize(4000, 3000, 5000, 0));
        assertEquals(4, CameraDecodeSize.sampleSize(4000, 3000, 100, 1000));
        assertEquals(1, CameraDecodeSize.sampleSize(2000, 2000, 0, 0));
        assertEquals(2, CameraDecodeSize.sampleSize(3000, 3000, 0, 0));
        // A zero or negative side must throw instead of giving a sample size.
        assertThrows(IllegalArgumentException.class, () -> CameraDecodeSize.sampleSize(0, 3000, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> CameraDecodeSize.sampleSize(4000, -1, 0, 0));
    }
}
