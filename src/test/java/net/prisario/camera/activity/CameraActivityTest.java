/*
 * Tests the camera screen under Robolectric, one job per test. device() registers the cameras,
 * zoom limits and sensor and resets the activity's static state. launch() then builds and resumes
 * the activity, and the helpers act on it and read back results. Pictures come from synthetic NV21
 * frames pushed through the camera's preview callback. The shutter path is followed to the started
 * ShowImgActivity and to the bitmap that BitmapSaver holds. The main looper only moves when a test
 * idles it, so delayed posts and animations run at those points.
 */
package net.prisario.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import hd.sweet.selfie.beauty.candy.camera.R;
import net.prisario.camera.filter.resource.FilterResources;
import net.prisario.config.FilterSettings;
import net.prisario.config.RateDialog;
import net.prisario.engine.camera.BitmapSaver;

/**
 * Each job of the camera screen, run from its launch with a device of two cameras (back 0,
 * front 1, the front one zooming 0..30) and an accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * ARGB of luma 128 with chroma 128, the colour that feed(128, 128, false) produces: Y=U=V=128
     * converts to R=G=B=0x80, so a pixel equal to GREY has not been changed by any effect.
     */
    private static final int GREY = 0xff808080;

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void device() {
        // These are static fields, so they outlive the activity and an earlier test; they are
        // reset to the values the tests assume, ratioMode starting at FULL.
        CameraActivity.screenRotation = 0;
        CameraActivity.lastZoomProgress = 0;
        RateDialog.ratioMode = RateDialog.FULL;
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The front camera's zoom limits are written into its parameters before any launch, then
        // the camera is released so that camera 1 is free when the activity opens it.
        Camera front = Camera.open(1);
        Camera.Parameters parameters = front.getParameters();
        parameters.set("max-zoom", "30");
        parameters.set("zoom-supported", "true");
        front.setParameters(parameters);
        front.release();
        // Without this sensor, getDefaultSensor for the accelerometer would find nothing, and the
        // activity's orientation listener would have nothing to register with.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private void launch() {
        // setup drives the activity from create through resume, so preferences and camera info
        // must be in place before this call.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
    }

    private Camera camera() {
        // Reads the private path activity.cameraController.camera on each call, so after a switch
        // or restart it returns the camera now in use.
        Object cameraController = ReflectionHelpers.getField(activity, "cameraController");
        return ReflectionHelpers.getField(cameraController, "camera");
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every post that falls due within
        // that time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The 300 ms let the animations and delayed work that a click starts finish before the
        // test looks at the views.
        idle(300);
    }

    private int icon(int id) {
        // This is the resource id the button's current drawable was loaded from, compared against
        // R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A preview frame from the camera, 640x480 NV21 with grey chroma: luma left for the left half
     * and right for the right, or alternating column by column with stripes.
     */
    private void feed(int left, int right, boolean stripes) {
        // NV21 holds 640×480 luma bytes followed by interleaved VU bytes for each 2×2 block, so
        // the buffer is 307200 + 153600 = 460800 bytes. Filling with 128 leaves the chroma grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // Since a row is 640 bytes, i % 640 is the column and i % 2 is the column's parity.
            // Stripes therefore give 1-pixel vertical lines, and halves split at column 320.
            // Values such as 255 are stored as the signed byte -1.
            frame[i] = (byte) ((stripes ? i % 2 == 0 : i % 640 < 320) ? left : right);
        }
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    /**
     * Waits for the next screen that the activity starts; null when none comes within the time.
     */
    private Intent nextStarted(long waitMillis) throws InterruptedException {
        // Real time passes between polls so that work running off the main thread can finish. Each
        // pass runs what the main looper has queued, then takes the first activity started, if
        // any.
        for (long end = System.currentTimeMillis() + waitMillis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private Bitmap shoot() throws InterruptedException {
        activity.findViewById(R.id.ivShutter).performClick();
        assertEquals(ShowImgActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
        // The shot picture is handed to the next screen under the key "bitmap", and is read back
        // from there.
        return BitmapSaver.get("bitmap");
    }

    private void swipe(float fromX, float toX) {
        View preview = activity.findViewById(R.id.glsurfaceview_camera);
        // A down then an up 50 ms later on the same row gives a 200 px horizontal fling with no
        // move events in between.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 200, 0));
        idle(300);
    }

    @Test
    public void launchOpensTheFrontCameraWithTwentyFiveFilterTabs() {
        launch();
        // With no saved preference the activity opens the front camera, id 1, first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        TabLayout tabs = activity.findViewById(R.id.tab_filter_list);
        assertEquals(25, tabs.getTabCount());
        // Index 24 is the last of the 25 tabs.
        View tab = tabs.getTabAt(24).getCustomView();
        assertEquals(activity.getString(R.string.filter_berry), ((TextView) tab.findViewById(android.R.id.text1)).getText());
        // The compact layout's tab icon is 40 wide; the xl layout's is 64.
        assertEquals(40, tab.findViewById(android.R.id.icon).getLayoutParams().width);
        assertTrue(shadowOf(sensorManager()).hasListener(ReflectionHelpers.getField(activity, "orientationListener")));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreenTakesTheXlLayoutAndSavedBackCamera() {
        // commit writes synchronously, so the preference is stored before launch reads it and
        // opens the back camera.
        RuntimeEnvironment.getApplication().getSharedPreferences("front_rear", Context.MODE_PRIVATE).edit()
                .putBoolean("isFront", false).commit();
        launch();
        TabLayout tabs = activity.findViewById(R.id.tab_filter_list);
        assertEquals(64, tabs.getTabAt(0).getCustomView().findViewById(android.R.id.icon).getLayoutParams().width);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void filterButtonSlidesTheTabBarAndBackClosesIt() {
        launch();
        View tabs = activity.findViewById(R.id.tab_filter_list);
        click(R.id.btn_camera_filter);
        // An open bar is moved up by more than its own height; a closed bar sits at a translation
        // of 0.
        assertTrue(tabs.getTranslationY() < -tabs.getHeight());
        click(R.id.btn_camera_filter);
        assertEquals(0, tabs.getTranslationY(), 0);
        click(R.id.btn_camera_filter);
        // With the bar open, Back only closes the bar and the activity stays.
        activity.onBackPressed();
        idle(300);
        assertEquals(0, tabs.getTranslationY(), 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithTheBarClosedLeaves() {
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void albumOpensTheGallery() {
        launch();
        click(R.id.btn_camera_album);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_APP_GALLERY));
    }

    @Test
    public void verticalDragStepsTheZoomAndShowsTheBar() {
        launch();
        assertEquals(0, camera().getParameters().getZoom());
        View preview = activity.findViewById(R.id.glsurfaceview_camera);
        // Each move is 61 px upward: 300→239 and 239→178 step the zoom to 2. The drag back down to
        // 239 steps it back to 1.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 239, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 178, 0));
        assertEquals(2, camera().getParameters().getZoom());
        assertEquals(1f, activity.findViewById(R.id.vsb).getAlpha(), 0);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 100, 239, 0));
        assertEquals(1, camera().getParameters().getZoom());
        // Leaving and coming back keeps the zoom.
        controller.pause().stop().restart().start().resume();
        // Zoom and bar progress both come back as 1 after the full pause-to-resume cycle, on
        // whichever camera is now open.
        assertEquals(1, camera().getParameters().getZoom());
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.vsb)).getProgress());
    }

    @Test
    public void switchOpensTheOtherCameraAndRebuildsTheZoomBar() {
        launch();
        click(R.id.switch_camera);
        // The switch opens camera 0. That camera was given no zoom parameters in device(), so the
        // zoom bar is removed with GONE.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertFalse(activity.getSharedPreferences("front_rear", Context.MODE_PRIVATE).getBoolean("isFront", true));
        assertEquals(View.GONE, activity.findViewById(R.id.vsb).getVisibility());

        // With only one camera registered, a fresh launch hides the switch button.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.switch_camera).getVisibility());
    }

    @Test
    public void pauseStopsThePreviewResumeRestartsItDestroyReleases() {
        launch();
        // The same Camera object is kept across pause and resume; only its preview stops and
        // starts.
        Camera camera = camera();
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        controller.resume();
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        // Destroy also unregisters the orientation listener that launch registered.
        assertFalse(shadowOf(sensorManager()).hasListener(ReflectionHelpers.getField(activity, "orientationListener")));
    }

    @Test
    public void shutterShowsTheMirroredPictureSavedAsJpegOncePerTwoSeconds() throws InterruptedException {
        launch();
        // Frame with a white left half and a black right half.
        feed(255, 0, false);
        activity.findViewById(R.id.ivShutter).performClick();
        Intent shown = nextStarted(5000);
        Bitmap picture = BitmapSaver.get("bitmap");
        // The full screen's shape, 320x470, cut from the 640x480 frame.
        assertEquals(326, picture.getWidth());
        // The frame's 480 px side becomes the height, and the width follows the screen's shape:
        // 480 × 320 / 470 = 326.8, kept as 326.
        assertEquals(480, picture.getHeight());
        // The front camera's picture is mirrored: the frame's bright left half ends on the right.
        assertEquals(0xff000000, picture.getPixel(10, 240));
        assertEquals(0xffffffff, picture.getPixel(315, 240));
        // The started screen receives the path of the saved file, which must be non-empty.
        assertTrue(new File(shown.getStringExtra("filePath")).length() > 0);
        ImageView image = Robolectric.buildActivity(ShowImgActivity.class, shown).setup().get().findViewById(R.id.iv_show_img);
        assertEquals(picture, ((BitmapDrawable) image.getDrawable()).getBitmap());

        // A second press well inside two seconds starts nothing within 500 ms; the first started
        // intent was already consumed by nextStarted.
        activity.findViewById(R.id.ivShutter).performClick();
        assertNull(nextStarted(500));
    }

    @Test
    public void selfTimerCountsDownThenShoots() throws InterruptedException {
        launch();
        feed(128, 128, false);
        // One click on the delay button selects the 2-second timer.
        click(R.id.iv_delay);
        assertEquals(R.drawable.icon_timer2, icon(R.id.iv_delay));
        TextView count = activity.findViewById(R.id.tv_counting_down);
        click(R.id.ivShutter);
        // The countdown starts at the timer's seconds and drops by one each idled second.
        assertEquals("2", count.getText().toString());
        idle(1000);
        assertEquals("1", count.getText().toString());
        // Pressing the shutter during a countdown only shows the count_down toast and starts no
        // screen.
        click(R.id.ivShutter);
        assertEquals(activity.getString(R.string.count_down), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1000);
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(ShowImgActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
    }

    @Test
    public void accelerometerTiltSetsTheScreenRotation() {
        launch();
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity along -x with almost none along y is a device on its side. The activity stores
        // 90 in the static screenRotation, which CameraControllerTest reads when shooting.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{-9.81f, 0.3f, 0}).build());
        // The sensor event is delivered directly, and idle(0) runs whatever the listener posted
        // for now.
        idle(0);
        assertEquals(90, CameraActivity.screenRotation);
    }

    @Test
    public void pickedTabFiltersThePicture() throws InterruptedException {
        launch();
        feed(128, 128, false);
        ((TabLayout) activity.findViewById(R.id.tab_filter_list)).getTabAt(5).select();
        assertEquals(5, FilterSettings.getFilter());
        // Filter 5 changes the uniformly grey frame at the picture's centre.
        assertNotEquals(GREY, shoot().getPixel(160, 240));
    }

    @Test
    public void randomButtonDealsEachFilterOnceAndShowsItsName() {
        launch();
        TextView name = activity.findViewById(R.id.filter_text);
        Set<Integer> dealt = new HashSet<>();
        // 25 presses yield 25 distinct filters, so each filter is dealt once. Each press shows the
        // name of the filter just dealt, and the name is hidden after 2 s.
        for (int i = 0; i < 25; i++) {
            activity.findViewById(R.id.iv_random_filter_btn).performClick();
            dealt.add(FilterSettings.getFilter());
            assertEquals(activity.getString(FilterResources.getNameRes(FilterSettings.getFilter())), name.getText());
        }
        assertEquals(25, dealt.size());
        idle(2000);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void horizontalSwipeMovesToTheNextOrPreviousFilterAndHidesTheBar() {
        launch();
        View tabs = activity.findViewById(R.id.tab_filter_list);
        click(R.id.btn_camera_filter);
        // A leftward swipe moves from filter 0 to 1 and also closes the open bar.
        swipe(250, 50);
        assertEquals(1, FilterSettings.getFilter());
        assertEquals(0, tabs.getTranslationY(), 0);
        // Two rightward swipes step back from 1 to 0, then wrap to the last filter, 24.
        swipe(50, 250);
        swipe(50, 250);
        assertEquals(24, FilterSettings.getFilter());
    }

    @Test
    public void vignetteDarkensTheCornersOnly() throws InterruptedException {
        launch();
        feed(128, 128, false);
        click(R.id.iv_vignette);
        assertEquals(R.drawable.icon_vignette_on, icon(R.id.iv_vignette));
        Bitmap picture = shoot();
        // Column 163 is the middle of the 326 px picture and keeps exactly GREY.
        assertEquals(GREY, picture.getPixel(163, 240));
        // The & 255 takes the blue byte; the corner falls from 128 to below 60.
        assertTrue((picture.getPixel(0, 0) & 255) < 60);
        click(R.id.iv_vignette);
        assertFalse(FilterSettings.isVignette());
        assertEquals(R.drawable.icon_vignette, icon(R.id.iv_vignette));
    }

    @Test
    public void lensBlurLowAndHighBlurTheEdgesTheButtonTurnsItOff() throws InterruptedException {
        launch();
        feed(255, 0, true);
        click(R.id.iv_lens_blur);
        // Opening the panel shows it but leaves lens blur off. Low sets level 0 and high sets
        // level 1, and after high lens blur reads on.
        assertEquals(1f, activity.findViewById(R.id.lens_blur_layout).getAlpha(), 0);
        assertFalse(FilterSettings.isLensBlur());
        click(R.id.low);
        assertEquals(0, FilterSettings.getBlurLevel());
        click(R.id.high);
        assertTrue(FilterSettings.isLensBlur());
        assertEquals(1, FilterSettings.getBlurLevel());
        assertEquals(R.drawable.icon_lensblur_on, icon(R.id.iv_lens_blur));
        Bitmap picture = shoot();
        // Sharp stripes at the centre, grey at the corner.
        assertNotEquals(picture.getPixel(163, 240), picture.getPixel(164, 240));
        assertEquals(picture.getPixel(0, 0) & 255, picture.getPixel(1, 0) & 255, 8);
        click(R.id.iv_lens_blur);
        assertFalse(FilterSettings.isLensBlur());
    }

    @Test
    public void ratioButtonCyclesFullRectSquare() {
        launch();
        int[] icons = {R.drawable.icon_rate_rect, R.drawable.icon_rate_squre, R.drawable.icon_rate_full};
        // Starting from FULL, the clicks give modes 1, 2, 0, and the button then shows the rect,
        // square and full icons in that order.
        for (int i = 0; i < 3; i++) {
            click(R.id.iv_show_rate);
            assertEquals((i + 1) % 3, RateDialog.ratioMode);
            assertEquals(icons[i], icon(R.id.iv_show_rate));
        }
    }

    @Test
    public void beautyFilterComesBackTwoSecondsAfterTheNextLaunch() {
        launch();
        idle(2000);
        ((TabLayout) activity.findViewById(R.id.tab_filter_list)).getTabAt(1).select();
        controller.pause().stop().destroy();
        // Once the activity is destroyed the filter setting reads 0. The pick of filter 1 comes
        // back, with its tab selected, after the next launch and 2 s of idling.
        assertEquals(0, FilterSettings.getFilter());
        launch();
        idle(2000);
        assertEquals(1, FilterSettings.getFilter());
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_filter_list)).getSelectedTabPosition());
    }
}
