/*
 * Robolectric tests of the QR scanning screen, covering its two ways in: camera preview frames and
 * gallery pictures. scan(true) grants the camera permission and registers a back camera before the
 * activity is built, and scan(false) leaves both out. For the camera path, an NV21 frame holding a
 * QR code is pushed through the real camera object's preview callback. For the gallery path, pick
 * serves a JPEG under a content URI and answers the ACTION_PICK request. Outcomes are read from
 * the latest toast, from the activity finishing, or from hint text.
 */
package com.daldara.mebvps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import stub.ShadowYuvImage;

/**
 * Native graphics gives real Bitmap pixels and JPEG encoding, which pick uses and which
 * ShadowYuvImage relies on to encode camera frames.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class QrScanActivityTest extends AppTest {
    /**
     * Without a camera, no permission is granted and no camera is registered, so the activity's
     * permission request stays unanswered until a test answers it.
     */
    private QrScanActivity scan(boolean camera) throws Exception {
        session();
        if (camera) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Camera 0 is registered as back-facing.
            ShadowCamera.addCameraInfo(0, info);
        }
        QrScanActivity a = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // The system creates the preview surface.
        SurfaceView sv = (SurfaceView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The surface view is taken as the first child of the content view's first child, so a
        // change in the layout's nesting breaks this cast. Only callbacks already registered on
        // its holder receive surfaceCreated.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        return a;
    }

    private static Camera camera(QrScanActivity a) throws Exception {
        // The activity's private field must be named exactly "camera", or getDeclaredField throws.
        Field f = QrScanActivity.class.getDeclaredField("camera"); f.setAccessible(true);
        return (Camera) f.get(a);
    }

    /**
     * Encodes a square code of size by size modules-scaled pixels.
     */
    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** A picture in the gallery: the QR code (or a blank page for null) as a JPEG. */
    private void pick(QrScanActivity a, String text) throws Exception {
        // A 400 by 400 white page; a null text gives an all-clear BitMatrix(400), so nothing is
        // drawn.
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffffffff);
        BitMatrix m = text == null ? new BitMatrix(400) : qr(text, 400);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (m.get(x, y)) b.setPixel(x, y, 0xff000000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The URI ends in the JPEG's byte count, so pictures of different lengths, like the
        // successive cases in one test, get different URIs.
        Uri uri = Uri.parse("content://media/external/images/media/" + jpeg.size());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        click(a, "相册选择");
        ShadowActivity.IntentForResult pickIntent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickIntent.intent.getAction());
        // The pick request gets RESULT_OK with the picture's URI as the result data.
        shadowOf(a).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void previewFrameWithALoginQrConfirmsTheLogin() throws Exception {
        QrScanActivity a = scan(true);
        Camera cam = camera(a);
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The code covers three quarters of the shorter edge; for a 640 by 480 preview, side is
        // 480 * 3 / 4 = 360.
        int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
        BitMatrix m = qr("qrlogin:qr-live-7f3a", side);
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; 640 by 480 gives
        // 307200 + 153600 = 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The offsets centre the code; with 640 by 480 and side 360, module pixel (0,0) sits
            // at (140,60).
            int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
            boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy);
            // Dark modules get luma 0 and everything else gets 255.
            nv21[y * w + x] = (byte) (dark ? 0 : 255);
        }
        // Chroma 128 is neutral, so the frame is grey-scale; ShadowYuvImage subtracts 128, leaving
        // u and v at 0.
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        shadowOf(cam).invokePreviewCallback(nv21);
        // The test waits, because the confirmation arrives after the frame is handled.
        until(a::isFinishing);
        assertEquals("已确认登录，电脑端将自动进入系统", ShadowToast.getTextOfLatestToast());
    }

    @Test public void galleryImageWithALoginQrConfirmsTheLogin() throws Exception {
        QrScanActivity a = scan(false);
        pick(a, "qrlogin:qr-live-7f3a");
        until(a::isFinishing);
        assertEquals("已确认登录，电脑端将自动进入系统", ShadowToast.getTextOfLatestToast());
    }

    @Test public void galleryRepliesShowAsHints() throws Exception {
        QrScanActivity a = scan(false);
        // Each pair holds the picture's QR text (null for a blank page) and the hint it must
        // produce.
        String[][] cases = {{null, "这张图片里没有找到二维码，请重新截图"}, {"https://example.com/", "这不是电脑端登录二维码"},
                {"qrlogin:qr-old-19c2", "二维码已过期，请在电脑端刷新二维码"}, {"qrlogin:nope", "二维码已失效，请在电脑端刷新二维码"}};
        for (String[] c : cases) {
            pick(a, c[0]);
            // One activity handles every case in turn, and each hint must appear before the next
            // picture is picked.
            until(() -> texts(a).contains(c[1]));
        }
    }

    @Test public void torchToggles() throws Exception {
        QrScanActivity a = scan(true);
        click(a, "手电筒");
        // The first press turns the torch on and the second turns it off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(a).getParameters().getFlashMode());
        click(a, "手电筒");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(a).getParameters().getFlashMode());
    }

    @Test public void deniedCameraPermissionShowsTheGalleryHint() throws Exception {
        QrScanActivity a = scan(false);
        // Building the activity without the permission must trigger a request whose first
        // permission is CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is answered with the same request code, so the activity treats it as the
        // answer to its own request.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        until(() -> texts(a).contains("未授予相机权限，可使用「相册选择」"));
    }
}
