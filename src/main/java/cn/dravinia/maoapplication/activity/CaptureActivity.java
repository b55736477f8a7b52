/*
 * Decodes QR codes from the back camera's preview and opens the decoded text in BrowserActivity.
 * The camera needs both the CAMERA permission and a live preview surface. onResume checks the
 * permission and hasSurface, while surfaceCreated checks the permission, so whichever comes last
 * opens the camera; onPause closes it. Frames are requested one at a time through a one-shot
 * callback, and each is decoded by a Worker off the main thread. Its onPostRun either leaves for
 * the browser or asks for the next frame, so frames are decoded one after another.
 */
package cn.dravinia.maoapplication.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;

/**
 * 二维码扫描：识别相机预览帧中的二维码，并在浏览器界面打开识别出的内容
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView svCapture;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Tracks whether the SurfaceView's surface exists, because openCamera uses it as the preview
     * display.
     */
    private boolean hasSurface;
    private Worker worker; // 识别工作线程

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_capture, null);
        setTitle("二维码扫描");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        svCapture = (SurfaceView) findViewById(R.id.sv_capture);
        svCapture.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back in onRequestPermissionsResult, which handles only refusal;
            // after a grant, the camera opens from a later onResume or surfaceCreated.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else if (hasSurface) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from an interrupted request, is treated the same as a refusal.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请允许使用相机后再扫描", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on every pause lets the camera reopen through onResume.
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            // Only the most recent frame's worker is kept, so only that one is cancelled.
            worker.cancel();
            worker = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not closed here; onPause does that.
        hasSurface = false;
    }

    /**
     * Opens the back camera, shows its preview upright and asks for one preview frame.
     */
    private void openCamera() {
        // onResume and surfaceCreated can both call this, and the guard keeps the second call from
        // opening the camera again.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera; the next call then
            // throws a NullPointerException, which is caught below as a RuntimeException.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when listed as supported, and parameters are written
            // back only in that case.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // onPreviewFrame uses this size to read each frame buffer, so it has to be the size
            // the preview actually runs at.
            previewSize = parameters.getPreviewSize();
            // Rotates only what is drawn on screen; the bytes given to onPreviewFrame keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(svCapture.getHolder());
            // The callback fires for one frame and then clears itself; onPostRun asks for the next
            // one.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            // 没有相机，或相机被占用
            e.printStackTrace();
            // Releases a camera that opened before the later step failed.
            closeCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Clears any pending frame callback before the preview stops and the camera is
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes one preview frame off the main thread; a frame without a code asks for the next one.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera c) {
        // Copied into finals so the worker reads a fixed size even if previewSize changes later.
        final int width = previewSize.width;
        final int height = previewSize.height;
        worker = new Worker() {
            String text = null;

            @Override
            protected void run() {
                // 预览帧为NV21格式，前 width*height 字节即亮度
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                try {
                    text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                } catch (ReaderException e) {
                    // 本帧没有二维码
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // The decoded text is passed unchanged as "url", and this screen's own "back_name"
                // is forwarded.
                if (text != null) {
                    Intent intent = new Intent(CaptureActivity.this, BrowserActivity.class);
                    intent.putExtra("url", text);
                    intent.putExtra("back_name", getIntent().getStringExtra("back_name"));
                    startActivity(intent);
                    finish();
                } else if (camera != null) {
                    camera.setOneShotPreviewCallback(CaptureActivity.this);
                }
            }
        };
        WorkerManager.submit(worker);
    }
}
