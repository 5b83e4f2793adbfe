/*
 * Tests CameraController on its own, outside any activity, with one back camera and a 320×470
 * screen. It feeds one synthetic frame, then shoots once per ratio mode and once with the device
 * turned. It drives the static RateDialog.ratioMode and CameraActivity.screenRotation directly and
 * puts them back to their defaults. picture waits for the asynchronous callback by sleeping and
 * idling the main looper in turn.
 */
package net.prisario.engine.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.config.RateDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    private static Bitmap picture(CameraController controller) throws InterruptedException {
        final Bitmap[] taken = new Bitmap[1];
        controller.takePicture(new CameraController.PictureCallback() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {
                taken[0] = bitmap;
            }
        }, false);
        // Waits at most 500 × 10 ms = 5 s. The result stays null if the callback never comes,
        // which then fails the test on the first size read.
        for (int i = 0; i < 500 && taken[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return taken[0];
    }

    /**
     * On a 320x470 screen the covers leave 320x470 (full), 320x424 (rect) or 320x320 (square); a
     * device turned clockwise turns the picture the same way.
     */
    @Test
    public void pictureTakesTheVisibleShapeAndTurnsWithTheDevice() throws InterruptedException {
        // A default CameraInfo reports facing 0, the back camera, so the picture is not mirrored.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Context context = RuntimeEnvironment.getApplication();
        CameraController controller = new CameraController(context, new SwitchGLSurfaceView(context), 320, 470, 150, 46,
                context.getSharedPreferences("front_rear", Context.MODE_PRIVATE));
        controller.startPreview();
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Luma is 255 in columns below 320 and 0 above; every chroma byte is 128.
            frame[i] = (byte) (i >= 640 * 480 ? 128 : i % 640 < 320 ? 255 : 0);
        }
        shadowOf((Camera) ReflectionHelpers.getField(controller, "camera")).invokePreviewCallback(frame);
        // The height stays 480 and the width follows each visible shape: 480 × 320 / 470 = 326,
        // 480 × 320 / 424 = 362 and 480 × 320 / 320 = 480.
        int[] widths = {326, 362, 480};
        for (int mode = 0; mode < 3; mode++) {
            RateDialog.ratioMode = mode;
            Bitmap picture = picture(controller);
            assertEquals(widths[mode], picture.getWidth());
            assertEquals(480, picture.getHeight());
        }
        RateDialog.ratioMode = RateDialog.FULL;
        CameraActivity.screenRotation = 90;
        Bitmap turned = picture(controller);
        CameraActivity.screenRotation = 0;
        // A 90° turn swaps the sides, so the full-mode 326×480 picture becomes 480×326.
        assertEquals(480, turned.getWidth());
        assertEquals(326, turned.getHeight());
        // The back camera's bright left half turns to the top.
        assertEquals(0xffffffff, turned.getPixel(240, 10));
        assertEquals(0xff000000, turned.getPixel(240, 315));
    }
}
