/*
 * Robolectric tests of the QR scan screen. scan() starts CaptureActivity with a back_name extra.
 * frame() builds an NV21 preview buffer, optionally with a QR code drawn into its luma plane, and
 * the tests feed it to the shadow camera's preview callback. The first test grants the camera
 * permission, fires surfaceCreated on the fake holder to start the preview, and feeds a blank
 * frame and then one carrying a URL. It checks that BrowserActivity starts with that URL and
 * back_name and that the scanner finishes. The second test leaves the permission ungranted and
 * checks the request, the denial toast and the finish.
 */
package cn.dravinia.maoapplication.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.config.WebConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CaptureActivityTest {

    private CaptureActivity scan() {
        Intent intent = new Intent().putExtra("back_name", "示例金融");
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    /** An NV21 preview frame of the given size, white, with a QR code of text in it (if any). */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 is a full-size Y plane followed by interleaved VU at quarter resolution, so the
        // buffer is width*height*3/2 bytes. For example, 640x480 gives 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Everything starts at 255, which makes the luma white. The chroma part is overwritten
        // next.
        Arrays.fill(nv21, (byte) 255);
        // 128 is the neutral chroma value, so the frame carries no colour.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (text != null) {
            // Yields a 300x300 matrix whose get(x, y) is true for the dark modules.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Dark modules are written into the luma plane only, shifted 170 columns
                        // right and 90 rows down. The preview must therefore be at least 470 wide
                        // and 390 high for the code to sit inside the picture.
                        nv21[(y + 90) * size.width + x + 170] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void aScannedCodeOpensItsPage() throws Exception {
        // Granted before the activity starts, so it goes straight to the camera instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final CaptureActivity activity = scan();
        // The host creates the preview surface, and the camera starts.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.sv_capture)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks during surfaceCreated
        // does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Reads the activity's private camera field so the test can drive its shadow directly.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        String url = WebConfig.IMAGE_URL_PRE + "/h5/partake.html";
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame without a code comes first. The URL frame after it shows that scanning goes on
        // after a miss.
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        shadowOf(camera).invokePreviewCallback(frame(size, url));
        // The browser start is not in place as soon as the callback returns, so the test polls for
        // it.
        Wait.until(new Wait.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(url, browser.getStringExtra("url"));
        assertEquals("示例金融", browser.getStringExtra("back_name"));
        // The scanner closes once it has handed the URL on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionItAsksAndLeavesIfRefused() {
        CaptureActivity activity = scan();
        // Without the grant, the activity requests the camera permission on startup.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Answers that request as if the user refused the permission dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请允许使用相机后再扫描", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
