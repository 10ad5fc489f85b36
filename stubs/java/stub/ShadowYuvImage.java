/*
 * Stand-in for the device's YuvImage JPEG encoder, which Robolectric does not have (not even in
 * its native graphics mode): compressToJpeg turns the NV21 frame into colour pixels and encodes
 * them with Bitmap.compress, which the native graphics mode does have. Tests that feed camera
 * frames name it in @Config(shadows = ...).
 */
package stub;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        byte[] d = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] px = new int[r.width() * r.height()];
        for (int y = r.top; y < r.bottom; y++) for (int x = r.left; x < r.right; x++) {
            // NV21: the Y plane, then V and U interleaved for each 2x2 block.
            int uv = w * h + (y / 2) * w + (x & ~1);
            int l = d[y * w + x] & 0xff, v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
            px[(y - r.top) * r.width() + (x - r.left)] = 0xff000000 | clamp(l + 1.402 * v) << 16
                    | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
        }
        return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, out);
    }

    private static int clamp(double c) { return (int) Math.max(0, Math.min(255, Math.round(c))); }
}
