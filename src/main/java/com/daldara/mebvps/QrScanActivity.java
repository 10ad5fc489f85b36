/*
 * Scans a desktop login QR code by sending rear-camera preview frames, one at a time and at least
 * 550 ms apart, to a background HandlerThread. That thread turns each NV21 frame into a JPEG and
 * posts it as a base64 data URI to a scan endpoint; a downscaled gallery image goes through the
 * same upload path. The camera needs both a live surface and camera permission, so surfaceCreated,
 * the permission result and onResume each try to open it, while onPause, surfaceDestroyed and
 * onDestroy release it. The volatile flags scanning, uploading and handled are shared between the
 * preview callback and the upload thread. A reply with ok true stops scanning and finishes the
 * activity; other replies update the hint from their reason field.
 */
package com.daldara.mebvps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * QrScanActivity - 扫码登录。用 Camera1 预览并按屏幕方向校正画面，
 * 取预览帧转 JPEG 上传识别。
 */
public class QrScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The two request codes only need to differ from each other: one routes the permission result
     * and the other routes the gallery result.
     */
    private static final int REQ_CAMERA = 21;
    private static final int REQ_GALLERY = 22;

    // 相机原始预览尺寸（getSupportedPreviewSizes 选定）
    private int previewW = 640, previewH = 480;

    /**
     * Non-null means the camera is open. openCamera returns early while it is set and
     * releaseCamera nulls it, so repeated open or release calls do nothing extra.
     */
    private Camera camera;
    private SurfaceView surface;
    private FrameLayout root;
    private TextView hint, torchBtn, statusLine;

    /**
     * Camera frames and gallery images are both posted to this one looper, so their JPEG encoding
     * and uploads run one after another, off the UI thread.
     */
    private HandlerThread ioThread;
    private Handler ioHandler;

    /**
     * These are written on the upload thread and read in onPreviewFrame. uploading is set when a
     * frame is accepted and cleared in the posted job's finally, so at most one live frame is in
     * flight.
     */
    private volatile boolean scanning = true;
    private volatile boolean uploading = false;
    private volatile boolean handled = false;
    /**
     * Time in ms of the last accepted frame. uploadJpeg also moves it forward after a rejected QR,
     * which delays the next attempt.
     */
    private long lastUpload = 0L;
    private int frameCount = 0;
    private int uploadCount = 0;
    /**
     * The last server reason and a short error text; both are appended to the periodic status line
     * when non-empty.
     */
    private volatile String lastServer = "";
    private volatile String debugMsg = "";
    private boolean torchOn = false;
    /**
     * True between surfaceCreated and surfaceDestroyed. The permission callback and onResume open
     * the camera only while it is true, because setPreviewDisplay needs a live surface holder.
     */
    private boolean surfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api.init(this);
        try { getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); } catch (Throwable ignored) {}
        try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable ignored) {}

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // 预览（不强制拉伸，由 fitSurface 按比例铺满并裁切）
        surface = new SurfaceView(this);
        // Registering the callback makes surfaceCreated the usual trigger for the first
        // openCamera.
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 扫码框
        ScanBox box = new ScanBox(this);
        // Children of root draw in insertion order: preview, then frame overlay, then top bar,
        // then bottom bar on top.
        root.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部文案
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top bar is semi-transparent black, so the preview stays visible behind the text.
        top.setBackgroundColor(0x88000000);
        int p = Ui.dp(this, 14);
        top.setPadding(p, Ui.dp(this, 38), p, p);
        hint = new TextView(this);
        hint.setText("对准电脑端登录二维码，自动识别");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setGravity(Gravity.CENTER);
        top.addView(hint);
        statusLine = new TextView(this);
        statusLine.setText("正在启动相机…");
        statusLine.setTextColor(0xFFCBD5E1);
        statusLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusLine.setGravity(Gravity.CENTER);
        statusLine.setPadding(0, Ui.dp(this, 6), 0, 0);
        top.addView(statusLine);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.gravity = Gravity.TOP;
        root.addView(top, topParams);

        // 底部操作栏
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 40));

        TextView galleryBtn = bottomBtn("相册选择");
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickGallery(); }
        });
        bottom.addView(galleryBtn);

        torchBtn = bottomBtn("手电筒");
        torchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleTorch(); }
        });
        bottom.addView(torchBtn);

        TextView closeBtn = bottomBtn("取消");
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        bottom.addView(closeBtn);

        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        root.addView(bottom, bottomParams);

        setContentView(root);
        // Runs after setContentView because it sets flags on the decor view.
        applyFullscreen();

        // The thread starts before permission is requested, so ioHandler exists before any preview
        // frame or gallery result can use it.
        ioThread = new HandlerThread("qr-upload");
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper());

        // When permission is missing, the camera opens later from onRequestPermissionsResult, but
        // only if the surface already exists; otherwise surfaceCreated opens it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private TextView bottomBtn(String text) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(0x99000000);
        int p = Ui.dp(this, 14);
        b.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, 6);
        lp.rightMargin = Ui.dp(this, 6);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. onWindowFocusChanged
     * reapplies it each time focus returns; errors are ignored.
     */
    private void applyFullscreen() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullscreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults, as from a cancelled request, counts as a denial and leaves
            // the gallery as the only input.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (surfaceReady) openCamera();
            } else {
                setHint("未授予相机权限，可使用「相册选择」");
            }
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    private void openCamera() {
        // Guards against a second open when several triggers (surface, resume, permission) fire.
        if (camera != null) return;
        int cameraId = -1;
        // Takes the first back-facing camera. Failing that, it uses id 0 if any camera exists;
        // otherwise cameraId stays -1, is passed to Camera.open, and any exception is caught
        // below.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { cameraId = i; break; }
        }
        if (cameraId < 0 && Camera.getNumberOfCameras() > 0) cameraId = 0;

        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            setHint("无法打开相机：" + e.getMessage() + "，可使用「相册选择」");
            statusLine.setText("相机打开失败");
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // 从支持的预览尺寸里挑选：优先 1280x720，退到 960x720 / 640x480
        try {
            // Each parameter group has its own try, so one failure keeps earlier settings. A
            // preview-size failure is recorded in debugMsg for the status line.
            Camera.Parameters p = camera.getParameters();
            Camera.Size best = pickPreviewSize(p.getSupportedPreviewSizes());
            if (best != null) {
                p.setPreviewSize(best.width, best.height);
                try { p.setPreviewFormat(ImageFormat.NV21); } catch (Throwable ignored) {}
                camera.setParameters(p);
            }
        } catch (Throwable e) { debugMsg = "预览参数失败"; }
        // 连续对焦，对准二维码时保持清晰
        try {
            Camera.Parameters fp = camera.getParameters();
            List<String> fm = fp.getSupportedFocusModes();
            String want = null;
            if (fm != null) {
                // The preference order is continuous picture, then continuous video, then auto; if
                // none is listed, the focus mode stays as it is.
                if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) want = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                else if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) want = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                else if (fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) want = Camera.Parameters.FOCUS_MODE_AUTO;
            }
            if (want != null) {
                fp.setFocusMode(want);
                camera.setParameters(fp);
            }
        } catch (Throwable ignored) {}
        // 读回最终预览尺寸（驱动可能微调）
        try {
            // onPreviewFrame uses these values as the NV21 buffer dimensions, so they are read
            // back from what the driver finally accepted rather than from the request.
            Camera.Parameters fp = camera.getParameters();
            Camera.Size ss = fp.getPreviewSize();
            if (ss != null) { previewW = ss.width; previewH = ss.height; }
        } catch (Throwable ignored) {}

        // 让画面成为正立（受屏幕方向影响）
        int result = 90;
        // If anything here throws, the default of 90 stays. Back camera with sensor orientation
        // 90: display rotation 0 gives (90-0+360)%360=90, and ROTATION_90 gives 0.
        try {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0;
            }
            // A front camera is mirrored, so the sum is negated. With sensor orientation 270 and
            // rotation 0: (270+0)%360=270, then (360-270)%360=90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
        } catch (Throwable ignored) {}
        try {
            // This rotates only the on-screen preview; the callback bytes keep the sensor layout.
            // fitSurface runs after startPreview and relies on the previewW/H read back above.
            camera.setDisplayOrientation(result);
            // 预览铺满屏幕（保持比例，可裁切边缘）
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
            fitSurface();
            statusLine.setText("相机 " + previewW + "x" + previewH + " · 请对准二维码");
        } catch (Exception e) {
            setHint("相机启动失败：" + e.getMessage());
            statusLine.setText("相机启动失败");
        }
    }

    // 选取预览尺寸：优先 1280x720 / 960x720 / 640x480，其次按接近 16:9 取
    private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        // Null or empty input returns null, and the caller then leaves the preview size unchanged.
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            // An exact 1280x720 returns at once. 960x720 replaces any earlier pick, and 640x480 is
            // taken only if nothing is picked yet, so 960x720 wins whatever the list order.
            if (s.width == 1280 && s.height == 720) return s;
            if (s.width == 960 && s.height == 720) best = s;
            else if (best == null && s.width == 640 && s.height == 480) best = s;
        }
        if (best != null) return best;
        // 其次：宽 ≤ 1280、高 ≤ 720 且宽高比最接近 16:9 的尺寸
        double target = 16.0 / 9.0;
        // The huge start value lets the first eligible size win. Strict < keeps the earliest size
        // on ties; for example, 800x480 (diff 0.111) beats 720x480 (diff 0.278).
        double bestDiff = 1E09;
        for (Camera.Size s : sizes) {
            if (s.width > 1280 || s.height > 720) continue;
            double diff = Math.abs((double) s.width / s.height - target);
            if (diff < bestDiff) {
                best = s;
                bestDiff = diff;
            }
        }
        // If no size fits within 1280x720, the first listed size is used.
        return best == null ? sizes.get(0) : best;
    }

    // 按比例把预览 SurfaceView 放到全屏尺寸（覆盖缩放，可裁切），清晰不拉伸
    private void fitSurface() {
        try {
            // The swap assumes the preview is shown rotated by 90 or 270 degrees, as in portrait.
            // A 1280x720 preview becomes pw=720, ph=1280.
            final int pw = previewH; // 预览缓冲旋转后 = previewH x previewW
            final int ph = previewW;
            // Posted so it runs after layout has given root a size; if root is still zero-sized,
            // the surface keeps MATCH_PARENT.
            surface.post(new Runnable() {
                @Override public void run() {
                    int W = root.getWidth(), H = root.getHeight();
                    if (W <= 0 || H <= 0) return;
                    // Uses the larger factor so both sides cover the screen. On a 1080x2340 root:
                    // max(1.5, 1.828)=1.828 gives 1316x2340, centered, with 118 px cropped on each
                    // side.
                    float scale = Math.max((float) W / pw, (float) H / ph); // 覆盖缩放
                    int nw = Math.round(pw * scale), nh = Math.round(ph * scale);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(nw, nh);
                    lp.gravity = Gravity.CENTER;
                    surface.setLayoutParams(lp);
                }
            });
        } catch (Throwable ignored) {}
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 预览尺寸由 openCamera 设定，此处不再改动
    }

    /**
     * Cleared first, so onResume will not reopen the camera until a new surface exists.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is detached before stopping, so no frame arrives mid-teardown. Each
            // step swallows its own error, so camera is always nulled and can be reopened.
            try { camera.setPreviewCallback(null); } catch (Throwable ignored) {}
            try { camera.stopPreview(); } catch (Throwable ignored) {}
            try { camera.release(); } catch (Throwable ignored) {}
            camera = null;
            // A reopened camera starts with its light off.
            torchOn = false;
        }
    }

    @Override protected void onDestroy() {
        releaseCamera();
        // quitSafely still runs jobs already due in the queue before the looper stops.
        try { if (ioThread != null) ioThread.quitSafely(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * Opening the gallery also pauses the activity and releases the camera. onResume reopens it
     * only if the surface survived; otherwise surfaceCreated does.
     */
    @Override protected void onPause() { super.onPause(); releaseCamera(); }
    @Override protected void onResume() {
        super.onResume();
        if (surfaceReady && camera == null) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) return;
        // Counts every delivered frame, including skipped ones, so the status shows frames seen,
        // not uploads.
        frameCount++;
        if (!scanning || handled || uploading) return;
        long now = System.currentTimeMillis();
        // Throttles attempts to one per 550 ms. At about 30 fps, roughly one frame in 16 or more
        // is taken.
        if (now - lastUpload < 550) return;
        lastUpload = now;
        uploading = true;
        final int w = previewW, h = previewH;
        // The background job gets its own array, separate from the buffer the camera passed in.
        final byte[] copy = data.clone();
        final int frameNo = frameCount;
        // 状态行定期刷新，便于确认采集是否运行
        if (frameNo % 15 == 0) {
            // This runs only on accepted frames whose count is a multiple of 15, so refreshes are
            // irregular.
            final int n = uploadCount;
            final String svr = lastServer;
            final String dbg = debugMsg;
            final String stat = "相机 " + w + "x" + h + " · 已分析 " + frameNo + " 帧 · 识别 " + n + " 次"
                    + (svr.length() > 0 ? " · " + svr : "") + (dbg.length() > 0 ? " · " + dbg : "");
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Checking scanning stops the status line from changing after a successful
                    // scan.
                    if (statusLine != null && scanning) statusLine.setText(stat);
                }
            });
        }
        ioHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The whole frame is compressed at quality 50, not just the framed area, with
                    // NV21 and the read-back size.
                    new YuvImage(copy, ImageFormat.NV21, w, h, null)
                            .compressToJpeg(new Rect(0, 0, w, h), 50, bos);
                    byte[] jpeg = bos.toByteArray();
                    // The upload runs inside this job, so uploading stays true until the server
                    // replies or fails.
                    uploadJpeg(jpeg, false);
                } catch (Throwable e) {
                    debugMsg = "压缩异常:" + e.getClass().getSimpleName();
                } finally {
                    // Cleared even on failure, so an exception never stops scanning for good.
                    uploading = false;
                }
            }
        });
    }

    /**
     * Called on the upload thread for both sources. fromGallery only decides which reasons produce
     * a hint; live scanning leaves the hint unchanged for no_qr and unknown reasons.
     */
    private void uploadJpeg(byte[] jpeg, boolean fromGallery) {
        try {
            // NO_WRAP keeps the base64 on one line, so the data URI contains no line breaks.
            String b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
            JSONObject body = new JSONObject();
            body.put("image", "data:image/jpeg;base64," + b64);
            JSONObject res = Api.post("/api/auth/qr/scan", body.toString(), Api.token(this));
            uploadCount++;

            if (res.optBoolean("ok", false)) {
                // Setting both flags makes onPreviewFrame drop every later frame at its gate
                // before the activity finishes on the UI thread.
                handled = true; scanning = false;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(QrScanActivity.this,
                                "已确认登录，电脑端将自动进入系统", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                return;
            }
            String reason = res.optString("reason", "");
            // Empty reasons show as unknown on the status line. Any reason other than no_qr resets
            // lastUpload, so the next try waits 550 ms from the reply rather than from frame
            // capture.
            lastServer = reason.length() > 0 ? reason : "unknown";
            if (fromGallery) {
                if ("no_qr".equals(reason)) setHint("这张图片里没有找到二维码，请重新截图");
                else if ("not_login_qr".equals(reason)) setHint("这不是电脑端登录二维码");
                else if ("expired".equals(reason)) setHint("二维码已过期，请在电脑端刷新二维码");
                else if ("invalid_token".equals(reason) || "used".equals(reason))
                    setHint("二维码已失效，请在电脑端刷新二维码");
                else setHint("识别失败：" + reason);
            } else {
                if ("expired".equals(reason)) setHint("二维码已过期，请在电脑端刷新二维码");
                else if ("not_login_qr".equals(reason)) setHint("这不是电脑端登录二维码");
                else if ("invalid_token".equals(reason) || "used".equals(reason))
                    setHint("二维码已失效，请在电脑端刷新二维码");
            }
            // 识别到二维码但未通过时重新计时，推迟下一次上传
            if (!"no_qr".equals(reason)) lastUpload = System.currentTimeMillis();
        } catch (Exception e) {
            // Network or JSON failures keep only the first 30 characters of the message for the
            // status line; only a gallery upload shows the error in the hint.
            lastServer = "上传失败";
            debugMsg = e.getMessage() != null
                    ? e.getMessage().substring(0, Math.min(30, e.getMessage().length())) : "";
            if (fromGallery) {
                final Exception fe = e;
                runOnUiThread(new Runnable() {
                    @Override public void run() { setHint("识别请求失败：" + fe.getMessage()); }
                });
            }
        }
    }

    /**
     * Does nothing without an open camera. Devices without torch mode throw from setParameters,
     * which shows a toast.
     */
    private void toggleTorch() {
        try {
            if (camera == null) return;
            Camera.Parameters p = camera.getParameters();
            if (torchOn) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                torchOn = false;
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                torchOn = true;
            }
            camera.setParameters(p);
        } catch (Exception e) {
            Toast.makeText(this, "此设备不支持手电筒", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from the upload thread.
     */
    private void setHint(final String s) {
        runOnUiThread(new Runnable() {
            @Override public void run() { if (hint != null) hint.setText(s); }
        });
    }

    // ===== 相册选择 =====
    private void pickGallery() {
        try {
            // If no app handles the pick intent, startActivityForResult throws and a toast is
            // shown.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, REQ_GALLERY);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_GALLERY && resultCode == RESULT_OK && data != null) {
            final Uri uri = data.getData();
            if (uri == null) return;
            setHint("正在识别所选图片…");
            // Queued on the same thread as live uploads, so it waits behind any frame already in
            // flight.
            ioHandler.post(new Runnable() {
                @Override public void run() {
                    try {
                        byte[] jpeg = bitmapToJpeg(uri);
                        uploadJpeg(jpeg, true);
                    } catch (final Throwable e) {
                        final String msg = e.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override public void run() { setHint("读取图片失败：" + msg); }
                        });
                    }
                }
            });
        }
    }

    /** 把相册 Uri 解码、按长边≤1000 缩放、JPEG 编码 */
    private byte[] bitmapToJpeg(Uri uri) throws Exception {
        // The first pass reads only the bounds. On failure outWidth is -1, the sample stays 1 and
        // the second decode returns null, which raises the error below.
        android.graphics.BitmapFactory.Options op = new android.graphics.BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        // The stream is opened twice because the first decode consumes it.
        java.io.InputStream in = getContentResolver().openInputStream(uri);
        android.graphics.BitmapFactory.decodeStream(in, null, op);
        try { in.close(); } catch (Exception ignored) {}
        int w = op.outWidth, h = op.outHeight;
        // Doubles the sample until both sides fit within 1600. For 4000x3000: 1 gives 4000, 2
        // gives 2000, and 4 gives about 1000x750, so sample=4.
        int sample = 1;
        // 先按 inSampleSize 大致缩小，减少内存
        while ((w / sample) > 1600 || (h / sample) > 1600) sample *= 2;
        android.graphics.BitmapFactory.Options op2 = new android.graphics.BitmapFactory.Options();
        op2.inSampleSize = sample;
        in = getContentResolver().openInputStream(uri);
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in, null, op2);
        try { in.close(); } catch (Exception ignored) {}
        if (bmp == null) throw new Exception("无法解码图片");
        // 再按长边≤1000 精确缩放
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        // After sampling, the exact scale keeps the aspect ratio. For 1500x1000: s=min(0.667,1.0)
        // gives 1000x667; 1000x750 passes unchanged.
        if (bw > 1000 || bh > 1000) {
            float s = Math.min(1000f / bw, 1000f / bh);
            bmp = android.graphics.Bitmap.createScaledBitmap(bmp, Math.round(bw * s), Math.round(bh * s), true);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 62 for gallery images, versus 50 for live frames.
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 62, bos);
        return bos.toByteArray();
    }

    // ===== 扫码框叠加层 =====
    public static class ScanBox extends View {
        /**
         * A stroke-only paint, so only the outline is drawn and the preview shows through inside.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public ScanBox(Context c) {
            super(c);
            p.setColor(0xCCFFFFFF);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(c, 2));
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int W = getWidth(), H = getHeight();
            // Multiplying before dividing keeps integer precision: a 1080-wide view gives a side
            // of 691 and x=194.
            int side = Math.min(W, H) * 64 / 100;
            // The square is centered horizontally and shifted up from vertical center by
            // Ui.dp(40). It is drawn only as a guide; uploads still send the whole frame.
            int x = (W - side) / 2, y = (H / 2) - side / 2 - Ui.dp(getContext(), 40);
            RectF r = new RectF(x, y, x + side, y + side);
            float rad = Ui.dp(getContext(), 16);
            canvas.drawRoundRect(r, rad, rad, p);
        }
    }
}
