/*
 * Drives the camera screen: onCreate picks a layout by screen diagonal, reads the saved front or
 * back choice and calls setupCamera, which builds the CameraController, the filter tabs and every
 * button listener. Filter, vignette and lens-blur choices are written to the static FilterSettings
 * and then pushed to the preview through cameraController.refreshFilter, so the two change
 * together. A shutter tap either captures at once or starts countdownTask, and the capture
 * callback hands the bitmap to ShowImgActivity. Zoom, countdown and beauty state are saved and
 * restored across onStop, onResume and onDestroy, and several Handlers post delayed tasks that
 * fade or hide overlay views.
 */
package net.prisario.camera.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import hd.sweet.selfie.beauty.candy.camera.R;
import net.prisario.config.FilterSettings;
import net.prisario.config.RateCallback;
import net.prisario.config.RateDialog;
import net.prisario.engine.camera.BitmapSaver;
import net.prisario.engine.camera.CameraController;
import net.prisario.engine.camera.CameraParams;
import net.prisario.engine.storage.PictureFiles;
import net.prisario.camera.filter.resource.FilterResources;
import net.prisario.camera.App;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.camera.widget.VerticalSeekBar;
import com.prisario.ads.InterstitialAds;

/**
 * Implements View.OnClickListener so one onClick switch, keyed by view id, serves every button
 * registered in setupCamera.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    private CameraController cameraController;
    private ProgressBar takingPicProgress;
    private VerticalSeekBar zoomSeekBar;
    private ImageButton delayButton;
    private ImageButton rateButton;
    private ImageButton vignetteButton;
    private ImageButton lensBlurButton;
    private boolean vignetteOn;
    private boolean lensBlurOn;
    private TextView filterText;
    private TextView countdownText;
    private TabLayout filterTabLayout;
    /**
     * Counts taps on the timer button; only delayCount % 4 is used, picking 0, 2, 5 or 10 seconds.
     */
    private int delayCount;
    /**
     * True only when countdownTotal is above zero; the shutter then runs countdownTask instead of
     * capturing at once.
     */
    private boolean timerEnabled;
    private OrientationListener orientationListener;
    private int previewWidth;
    private int screenHeight;
    /**
     * Screen height minus width, the total height to cover for a square preview; e.g. 1920 - 1080
     * = 840.
     */
    private int previewOffset;
    /**
     * Screen height minus a 3:4 preview height, computed in setupCamera.
     */
    private int bottomCoverHeight;
    /**
     * Time in milliseconds of the last accepted shutter press, used for the 2-second cool-down.
     */
    private long lastShutterTime;
    private boolean frontCamera;
    /**
     * Set by countdownTask on its first tick and cleared after the capture or in onStop; while
     * set, shutter taps only show a toast.
     */
    private boolean countingDown;
    /**
     * Seconds still to count; reset to countdownTotal after each capture and in onStop.
     */
    private int countdownRemaining;
    /**
     * Chosen timer length in seconds: 0, 2, 5 or 10.
     */
    private int countdownTotal;
    /**
     * Zoom limits from the controller, read again on each camera switch; maxZoom 0 makes
     * setupZoomBar hide the bar.
     */
    private int maxZoom;
    private int minZoom;
    /**
     * Static, so the zoom saved in onStop outlives this activity instance and is read back in
     * onResume.
     */
    public static int lastZoomProgress;
    /**
     * Camera zoom value last applied; after a drag it equals seek-bar progress minus |minZoom|.
     */
    private int currentZoom;
    private Handler countdownHandler;
    private View bottomCoverView;
    private View topCoverView;
    /**
     * Flips only when a show or hide animation ends or is cancelled, so it keeps its old value
     * during the 100 ms slide.
     */
    private boolean filterBarVisible;
    /**
     * Bottom layout height plus 10 pixels, measured after layout; with the tab height it sets how
     * far the filter bar slides up.
     */
    private int filterBarHeight;
    private LinearLayout lensBlurLayout;
    private TextView highBlurText;
    /**
     * Shuffled filter numbers consumed from the front by the random button and refilled when
     * empty.
     */
    private List<Integer> randomFilterOrder;
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;
    /**
     * A tab's position is its filter number, because setupCamera adds one tab per filter in order.
     */
    private TabLayout.OnTabSelectedListener tabSelectListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int filterNum = tab.getPosition();
            applyFilter(filterNum, false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Shows the filter name for 2 seconds when showText is set, selects the matching tab and
     * writes the filter to FilterSettings before refreshing the preview. Selecting a tab that is
     * not yet selected fires onTabSelected, which calls this method again with showText false;
     * that second select hits an already selected tab and reaches the empty onTabReselected, so
     * the nesting stops after one level.
     */
    private void applyFilter(int filterNum, boolean showText) {
        if (showText) {
            // Cancels a pending hide so a new name stays visible for the full 2 seconds.
            filterTextHandler.removeCallbacks(hideFilterTextTask);
            String filterName = getString(FilterResources.getNameRes(filterNum));
            filterText.setVisibility(View.VISIBLE);
            filterText.setText(filterName);
            filterTextHandler.postDelayed(hideFilterTextTask, 2000);
        }
        if (filterTabLayout.getTabAt(filterNum) != null) {
            filterTabLayout.getTabAt(filterNum).select();
        }
        // FilterSettings is changed only while a controller exists to refresh the preview.
        if (cameraController != null) {
            FilterSettings.setFilter(filterNum);
            cameraController.refreshFilter();
        }
    }

    private TextView lowBlurText;
    /**
     * -1 means the id has not yet been read from CameraParams; onClick fills it on the first
     * switch.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;

    /**
     * Captures only when a controller exists and the shutter is outside its 2-second cool-down.
     * The picture path, or null when PictureFiles returns no file, goes to the controller and to
     * ShowImgActivity as the filePath extra, while the bitmap itself travels through BitmapSaver
     * under the key bitmap. The progress bar is hidden once the callback runs.
     */
    private void takePhoto() {
        if (cameraController != null && !isShutterCoolingDown()) {
            lastShutterTime = System.currentTimeMillis();
            Log.e("!", "点击 开始计时:" + lastShutterTime);
            File file = PictureFiles.createPictureFile();
            final String savedPath = file != null ? file.getAbsolutePath() : null;
            cameraController.setSavePath(savedPath);
            cameraController.takePicture(new CameraController.PictureCallback() {
                @Override
                public void onPictureTaken(final Bitmap bitmap) {
                    BitmapSaver.put("bitmap", bitmap);
                    Intent intent = new Intent(CameraActivity.this, ShowImgActivity.class);
                    intent.putExtra("filePath", savedPath);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    takingPicProgress.setVisibility(View.GONE);
                }
            }, frontCamera);
        }
    }

    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Rotation bucket of 0, 90, 180 or 270 set by orientationHandler; static, so it outlives this
     * instance.
     */
    public static int screenRotation;
    /**
     * Preferences file front_rear, holding the isFront and isBeauty flags.
     */
    private SharedPreferences prefs;

    /**
     * Needs prefs and compactScreen set first, since the controller receives prefs and the tab
     * layout choice reads compactScreen. Sizes come from App: for a 1080 by 1920 screen,
     * previewOffset is 1920 - 1080 = 840 and bottomCoverHeight is 1920 - 1080 / 3 * 4 = 1920 -
     * 1440 = 480, the integer division running before the multiply.
     */
    private void setupCamera() {
        SwitchGLSurfaceView cameraGlSurfaceView = findViewById(R.id.glsurfaceview_camera);
        previewWidth = App.getScreenWidth();
        screenHeight = App.getScreenHeight();
        previewOffset = screenHeight - previewWidth;
        bottomCoverHeight = screenHeight - previewWidth / 3 * 4;
        cameraController = new CameraController(this, cameraGlSurfaceView, previewWidth, screenHeight, previewOffset, bottomCoverHeight, prefs);
        cameraController.refreshFilter();
        cameraController.startPreview();
        maxZoom = cameraController.getMaxZoom();
        minZoom = cameraController.getMinZoom();
        currentZoom = Math.abs(minZoom);

        // A filter switch on the surface view acts like a touch down: the filter bar closes and
        // the zoom bar, plus the blur bar when lens blur is on, shows again.
        cameraGlSurfaceView.setSwitchFilter(new SwitchGLSurfaceView.SwitchFilterListener() {
            @Override
            public void onSwitchFilter() {
                hideFilterBar();
                showZoomBar();
                if (FilterSettings.isLensBlur()) {
                    showLensBlurBar();
                }
            }
        });
        // Returns true for every event, so the surface view consumes all touches. A vertical drag
        // zooms: each time the finger is more than 60 pixels from touchDownY, progress changes by
        // one, clamped to 0 and the bar maximum, and touchDownY is reset so the next step needs
        // another 60 pixels. Moving up raises progress; e.g. touchDownY 800 and rawY 735 gives
        // progress + 1.
        cameraGlSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // A touch down also records the start point that the move branch measures
                    // from.
                    case MotionEvent.ACTION_DOWN:
                        hideFilterBar();
                        showZoomBar();
                        if (FilterSettings.isLensBlur()) {
                            showLensBlurBar();
                        }
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        showZoomBar();
                        if (FilterSettings.isLensBlur()) {
                            showLensBlurBar();
                        }
                        int progress = zoomSeekBar.getProgress();
                        float currentY = event.getRawY();
                        // Finger moved down by more than 60 pixels: progress drops by one.
                        if (currentY > touchDownY + 60) {
                            Log.i("changle-actionMove", "----");
                            if (--progress < 0) {
                                progress = 0;
                            }
                            zoomSeekBar.setProgress(progress);
                            // The camera zoom is progress shifted by |minZoom|; e.g. progress 5
                            // with minZoom -2 sends 3, and with minZoom 0 the two are equal.
                            cameraController.setZoom(progress - Math.abs(minZoom));
                            currentZoom = progress - Math.abs(minZoom);
                            touchDownY = currentY;
                        }
                        // Finger moved up by more than 60 pixels: progress rises by one.
                        if (currentY + 60 < touchDownY) {
                            Log.i("changle-actionMove", "++++");
                            if (++progress > zoomSeekBar.getMax())
                                progress = zoomSeekBar.getMax();
                            zoomSeekBar.setProgress(progress);
                            cameraController.setZoom(progress - Math.abs(minZoom));
                            currentZoom = progress - Math.abs(minZoom);
                            touchDownY = currentY;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        ImageButton cameraSwitchButton = findViewById(R.id.switch_camera);
        // The switch button is hidden on devices with a single camera.
        if (cameraController.getCameraCount() > 1) {
            cameraSwitchButton.setOnClickListener(this);
        } else {
            cameraSwitchButton.setVisibility(View.GONE);
        }

        ImageButton filterBtn = findViewById(R.id.btn_camera_filter);
        filterBtn.setOnClickListener(this);
        ImageButton albumBtn = findViewById(R.id.btn_camera_album);
        albumBtn.setOnClickListener(this);
        ImageButton shutterBtn = findViewById(R.id.ivShutter);
        shutterBtn.setOnClickListener(this);
        takingPicProgress = findViewById(R.id.pb_taking_pic);
        zoomSeekBar = findViewById(R.id.vsb);
        // The bar is display-only; zoom changes come from drags on the preview.
        zoomSeekBar.setClickable(false);
        zoomSeekBar.setFocusable(false);

        delayButton = findViewById(R.id.iv_delay);
        delayButton.setOnClickListener(this);
        vignetteButton = findViewById(R.id.iv_vignette);
        vignetteButton.setOnClickListener(this);
        lensBlurButton = findViewById(R.id.iv_lens_blur);
        lensBlurButton.setOnClickListener(this);
        filterText = findViewById(R.id.filter_text);
        filterText.setVisibility(View.GONE);
        filterTabLayout = findViewById(R.id.tab_filter_list);
        // One tab per filter, added in filter order, so tab position and filter number match.
        for (int i = 0; i < FilterSettings.FILTER_COUNT; i++) {
            TabLayout.Tab tab = filterTabLayout.newTab();

            // compactScreen, set in onCreate, picks the smaller tab layout.
            if (compactScreen) {
                tab.setCustomView(R.layout.item_tab);
            } else {
                tab.setCustomView(R.layout.item_tab_xl);
            }
            tab.setText(FilterResources.getNameRes(i));
            tab.setIcon(FilterResources.getIconRes(i));
            filterTabLayout.addTab(tab);
        }
        filterTabLayout.addOnTabSelectedListener(tabSelectListener);
        ImageButton randomBtn = findViewById(R.id.iv_random_filter_btn);
        randomBtn.setOnClickListener(this);

        countdownText = findViewById(R.id.tv_counting_down);
        rateButton = findViewById(R.id.iv_show_rate);
        rateButton.setOnClickListener(this);
        bottomCoverView = findViewById(R.id.bottom_view_cover);
        topCoverView = findViewById(R.id.top_view_cover);

        final RelativeLayout bottomLayout = findViewById(R.id.rl_bottom);
        // The height is read in a posted Runnable because the layout has no size until it has been
        // measured; until then filterBarHeight stays 0.
        bottomLayout.post(new Runnable() {
            @Override
            public void run() {
                filterBarHeight = bottomLayout.getHeight() + 10;
            }
        });

        lensBlurLayout = findViewById(R.id.lens_blur_layout);
        // The blur-level bar starts fully transparent and appears only through
        // scheduleHideLensBlur or hideLensBlurNow, which set alpha to 1.
        lensBlurLayout.setAlpha(0);
        highBlurText = findViewById(R.id.high);
        lowBlurText = findViewById(R.id.low);
        highBlurText.setOnClickListener(this);
        lowBlurText.setOnClickListener(this);

        InterstitialAds.getInstance().preload(this, 0, 3000);
    }

    /**
     * Synchronized check-and-set: returns true for presses within 2000 ms of the last accepted
     * one, otherwise records this press. E.g. lastShutterTime 10000 and now 11500 gives true; now
     * 12000 gives false and stores 12000.
     */
    private synchronized boolean isShutterCoolingDown() {
        long now = System.currentTimeMillis();
        if (now - lastShutterTime < 2000) {
            return true;
        }
        lastShutterTime = now;
        return false;
    }

    /**
     * Slides the tab bar from its raised position back to translation 0 over 100 ms; does nothing
     * when the bar is not marked visible, including while a show animation is still running.
     */
    private void hideFilterBar() {
        if (filterBarVisible) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterTabLayout, "translationY", -filterTabLayout.getHeight() - filterBarHeight, 0);
            objectAnimator.setDuration(100);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    filterBarVisible = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    filterBarVisible = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            objectAnimator.start();
        }
    }

    /**
     * Slides the bar up by its own height plus filterBarHeight; e.g. a 120-pixel tab bar and
     * filterBarHeight 310 give translationY -430. It has no visibility check; its caller, the
     * filter button, tests filterBarVisible first.
     */
    private void showFilterBar() {
        Log.i("changle", "" + (-filterTabLayout.getHeight() - filterBarHeight));
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterTabLayout, "translationY", 0, -filterTabLayout.getHeight() - filterBarHeight);
        objectAnimator.setDuration(100);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                filterBarVisible = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                filterBarVisible = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        objectAnimator.start();
    }

    /**
     * Grows the top and bottom covers from 0 to bottomCoverHeight / 2 each over 300 ms. With
     * bottomCoverHeight 480 each cover reaches 240, leaving 1920 - 480 = 1440 pixels, a 3:4 area
     * for a 1080-wide screen.
     */
    private void animateToRectRatio() {
        ValueAnimator bottomCoverAnimator = ValueAnimator.ofInt(0, bottomCoverHeight / 2).setDuration(300);
        bottomCoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an Integer; parsing its text yields the int height.
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                // The top margin screenHeight - value keeps the bottom cover against the bottom
                // edge as its height changes.
                params.setMargins(0, screenHeight - value, 0, 0);
                bottomCoverView.setLayoutParams(params);
            }
        });
        ValueAnimator topCoverAnimator = ValueAnimator.ofInt(0, bottomCoverHeight / 2).setDuration(300);
        topCoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                topCoverView.setLayoutParams(params);
            }
        });
        bottomCoverAnimator.start();
        topCoverAnimator.start();
    }

    /**
     * 正方形
     */
    private void animateToSquareRatio() {
        // Moves each cover from bottomCoverHeight / 2 to previewOffset / 2; with the numbers
        // above, 240 to 420, leaving 1920 - 840 = 1080 pixels, equal to the screen width.
        ValueAnimator bottomCoverAnimator = ValueAnimator.ofInt(bottomCoverHeight / 2, previewOffset / 2).setDuration(300);
        bottomCoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                params.setMargins(0, screenHeight - value, 0, 0);
                bottomCoverView.setLayoutParams(params);
            }
        });
        ValueAnimator topCoverAnimator = ValueAnimator.ofInt(bottomCoverHeight / 2, previewOffset / 2).setDuration(300);
        topCoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                topCoverView.setLayoutParams(params);
            }
        });
        bottomCoverAnimator.start();
        topCoverAnimator.start();
    }

    /**
     * 全屏显示
     */
    private void animateToFullRatio() {
        // Shrinks both covers from bottomCoverHeight / 2 to 0, uncovering the whole screen.
        ValueAnimator bottomCoverAnimator = ValueAnimator.ofInt(bottomCoverHeight / 2, 0).setDuration(300);
        bottomCoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                params.setMargins(0, screenHeight - value, 0, 0);
                bottomCoverView.setLayoutParams(params);
            }
        });
        ValueAnimator topCoverAnimator = ValueAnimator.ofInt(bottomCoverHeight / 2, 0).setDuration(300);
        topCoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                params.setMargins(0, 0, 0, 0);
                topCoverView.setLayoutParams(params);
            }
        });
        bottomCoverAnimator.start();
        topCoverAnimator.start();
    }

    /**
     * Does nothing when setupZoomBar has set the bar to GONE because the camera reports no zoom.
     */
    private void showZoomBar() {
        if (zoomSeekBar.getVisibility() != View.GONE) {
            zoomSeekBar.show(true);
        }
    }

    /**
     * When maxZoom is 0 the bar is set to GONE. Otherwise the bar range is maxZoom - minZoom, e.g.
     * minZoom 0 and maxZoom 30 give 0 to 30, and a currentZoom other than |minZoom| is sent to the
     * camera before the bar is set to it. The listener's methods are empty.
     */
    private void setupZoomBar() {
        if (maxZoom != 0) {
            zoomSeekBar.setMax(maxZoom - minZoom);
            if (currentZoom != Math.abs(minZoom)) {
                cameraController.setZoom(currentZoom);
            }
            zoomSeekBar.setProgress(currentZoom);
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            zoomSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Re-enables the level labels and, unless the layout is GONE, makes it opaque and schedules
     * its fade 2 seconds later.
     */
    private void showLensBlurBar() {
        highBlurText.setEnabled(true);
        lowBlurText.setEnabled(true);
        if (lensBlurLayout.getVisibility() != View.GONE) {
            scheduleHideLensBlur(true);
        }
    }

    /**
     * Cancels any pending fade and ends a running one so the bar shows at full alpha; with isAnim
     * true the fade is posted again 2 seconds later, so each call restarts the timer, and with
     * false the bar stays visible.
     */
    public void scheduleHideLensBlur(boolean isAnim) {
        lensBlurLayout.removeCallbacks(hideLensBlurTask);
        lensBlurLayout.clearAnimation();
        lensBlurLayout.setAlpha(1);
        if (isAnim)
            lensBlurLayout.postDelayed(hideLensBlurTask, 2000);
    }

    /**
     * Plays the reverse slide transition whenever the activity closes, including the exit path
     * from onBackPressed.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Same reset as scheduleHideLensBlur, but the fade is posted with no delay, so it starts right
     * after the current tap is handled.
     */
    public void hideLensBlurNow() {
        lensBlurLayout.removeCallbacks(hideLensBlurTask);
        lensBlurLayout.clearAnimation();
        lensBlurLayout.setAlpha(1);
        lensBlurLayout.postDelayed(hideLensBlurTask, 0);
    }

    /**
     * Builds 0 to FILTER_COUNT - 1 in random order; the random button takes numbers from the
     * front, so each filter is shown once before any repeats.
     */
    public List<Integer> shuffleFilterOrder() {
        List<Integer> filters = new ArrayList<>();
        // The same count as the tabs built in setupCamera, so every pick has a tab.
        for (int i = 0; i < FilterSettings.FILTER_COUNT; i++) {
            filters.add(i);
        }
        Collections.shuffle(filters);
        return filters;
    }

    /**
     * The first back press closes an open filter bar; otherwise the activity finishes from the
     * interstitial's callback.
     */
    @Override
    public void onBackPressed() {
        if (filterBarVisible) {
            hideFilterBar();
        } else {
            InterstitialAds.getInstance().showOnExit(this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_camera:
                // Toggles between the cached back and front ids, falling back to ids 0 and 1 when
                // the controller reports the cached id missing, and saves the new side under
                // isFront for the next onCreate.
                if (cameraController != null) {
                    if (frontCamera) {
                        if (backCameraId == -1) {
                            backCameraId = CameraParams.backCameraId;
                        }
                        cameraController.switchCamera(cameraController.hasCamera(backCameraId) ? backCameraId : 0);
                        frontCamera = false;
                    } else {
                        if (frontCameraId == -1) {
                            frontCameraId = CameraParams.frontCameraId;
                        }
                        cameraController.switchCamera(cameraController.hasCamera(frontCameraId) ? frontCameraId : 1);
                        frontCamera = true;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isFront", frontCamera);
                    editor.apply();
                }
                // Zoom limits can differ between cameras, so they are read again and currentZoom
                // is reset to |minZoom| before the bar is rebuilt.
                maxZoom = cameraController.getMaxZoom();
                minZoom = cameraController.getMinZoom();
                currentZoom = Math.abs(minZoom);
                setupZoomBar();
                cameraController.refreshFilter();
                break;
            case R.id.iv_vignette:
                // The toggle follows FilterSettings.isVignette, not the vignetteOn field. Turning
                // it on also shows the vignette label for 2 seconds.
                if (FilterSettings.isVignette()) {
                    vignetteButton.setImageResource(R.drawable.icon_vignette);
                    vignetteOn = false;
                    if (cameraController != null) {
                        FilterSettings.setVignette(false);
                        cameraController.refreshFilter();
                    }
                } else {
                    vignetteButton.setImageResource(R.drawable.icon_vignette_on);
                    vignetteOn = true;
                    if (cameraController != null) {
                        filterText.setVisibility(View.VISIBLE);
                        filterText.setText(getResources().getText(R.string.filter_vignette));
                        filterTextHandler.postDelayed(hideFilterTextTask, 2000);
                        FilterSettings.setVignette(true);
                        cameraController.refreshFilter();
                    }
                }
                break;
            case R.id.iv_lens_blur:
                // When lens blur is on, a tap turns it off and resets both level labels to white;
                // when off, a tap only shows the level bar, and blur is enabled by choosing low or
                // high.
                if (FilterSettings.isLensBlur()) {
                    lensBlurButton.setImageResource(R.drawable.icon_lensblur);
                    lensBlurOn = false;
                    if (cameraController != null) {
                        FilterSettings.setLensBlur(false);
                        cameraController.refreshFilter();
                    }
                    highBlurText.setTextColor(Color.parseColor("#ffffff"));
                    lowBlurText.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    showLensBlurBar();
                }
                break;
            case R.id.iv_delay:
                // The handler is created lazily on the first timer tap; timerEnabled can only
                // become true in this case, so the shutter's countdown path always finds it.
                if (countdownHandler == null) {
                    countdownHandler = new Handler();
                }
                delayCount++;
                // Each tap advances the cycle 0, 2, 5, 10 seconds and back; e.g. the first tap
                // makes delayCount 1, giving 2 seconds and the timer2 icon.
                switch (delayCount % 4) {
                    case 0:
                        delayButton.setImageResource(R.drawable.icon_timer);
                        countdownTotal = 0;
                        break;
                    case 1:
                        delayButton.setImageResource(R.drawable.icon_timer2);
                        countdownTotal = 2;
                        break;
                    case 2:
                        delayButton.setImageResource(R.drawable.icon_timer5);
                        countdownTotal = 5;
                        break;
                    case 3:
                        delayButton.setImageResource(R.drawable.icon_timer10);
                        countdownTotal = 10;
                        break;
                    default:
                        countdownTotal = 0;
                        break;
                }
                countdownRemaining = countdownTotal;
                timerEnabled = countdownTotal > 0;
                break;
            case R.id.iv_show_rate:
                // RateDialog.nextRatio picks the next ratio and calls back the matching method,
                // which updates the icon and animates the covers.
                RateDialog.nextRatio(new RateCallback() {
                    @Override
                    public void onSquareRatio() {
                        rateButton.setImageResource(R.drawable.icon_rate_squre);
                        animateToSquareRatio();
                    }

                    @Override
                    public void onRectRatio() {
                        rateButton.setImageResource(R.drawable.icon_rate_rect);
                        animateToRectRatio();
                    }

                    @Override
                    public void onFullRatio() {
                        rateButton.setImageResource(R.drawable.icon_rate_full);
                        animateToFullRatio();
                    }
                });
                break;
            case R.id.ivShutter:
                // Closes the filter bar first. While a countdown runs, another tap only shows a
                // toast; otherwise it starts the countdown or shows the progress bar and captures
                // at once. takePhoto can still refuse the capture during the cool-down.
                hideFilterBar();
                if (!countingDown) {
                    if (timerEnabled) {
                        countdownText.setVisibility(View.VISIBLE);
                        countdownHandler.post(countdownTask);
                    } else {
                        takingPicProgress.setVisibility(View.VISIBLE);
                        takePhoto();
                    }
                } else {
                    Toast.makeText(CameraActivity.this, getResources().getText(R.string.count_down), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_camera_filter:
                if (!filterBarVisible) {
                    showFilterBar();
                } else {
                    hideFilterBar();
                }
                break;
            case R.id.btn_camera_album:
                hideFilterBar();
                // Opens a gallery app through a MAIN intent with the gallery category.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_GALLERY);
                startActivity(intent);
                break;
            case R.id.iv_random_filter_btn:
                hideFilterBar();
                // Refills the shuffled order once it is empty, then applies and removes the head;
                // e.g. with order [3, 0, 2, 1] four taps apply 3, 0, 2, 1 before a new shuffle.
                if (randomFilterOrder == null || randomFilterOrder.size() <= 0) {
                    randomFilterOrder = shuffleFilterOrder();
                }
                int random = randomFilterOrder.get(0);
                Log.i("changle-random", "" + random);
                applyFilter(random, true);
                randomFilterOrder.remove(0);
                break;
            // Low and high both enable lens blur and differ only in blur level, 0 for low and 1
            // for high, and in which label gets the accent color. Each shows the lens label for 2
            // seconds and starts fading the level bar at once.
            case R.id.low:
                filterText.setVisibility(View.VISIBLE);
                filterText.setText(getResources().getText(R.string.filter_lens));
                filterTextHandler.postDelayed(hideFilterTextTask, 2000);
                highBlurText.setTextColor(Color.parseColor("#ffffff"));
                lowBlurText.setTextColor(Color.parseColor("#fa9c14"));
                hideLensBlurNow();
                lensBlurButton.setImageResource(R.drawable.icon_lensblur_on);
                lensBlurOn = true;
                if (cameraController != null) {
                    FilterSettings.setLensBlur(true);
                    FilterSettings.setBlurLevel(0);
                    cameraController.refreshFilter();
                }
                break;
            case R.id.high:
                filterText.setVisibility(View.VISIBLE);
                filterText.setText(getResources().getText(R.string.filter_lens));
                filterTextHandler.postDelayed(hideFilterTextTask, 2000);
                highBlurText.setTextColor(Color.parseColor("#fa9c14"));
                lowBlurText.setTextColor(Color.parseColor("#ffffff"));
                hideLensBlurNow();
                lensBlurButton.setImageResource(R.drawable.icon_lensblur_on);
                lensBlurOn = true;
                if (cameraController != null) {
                    FilterSettings.setLensBlur(true);
                    FilterSettings.setBlurLevel(1);
                    cameraController.refreshFilter();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created with the looper of the thread that builds the activity; it posts hideFilterTextTask,
     * which hides the filter name label.
     */
    private Handler filterTextHandler = new Handler();

    private Runnable hideFilterTextTask = new Runnable() {
        @Override
        public void run() {
            if (filterText != null) {
                filterText.setVisibility(View.GONE);
            }
        }
    };

    // Ticks the self-timer once per second and takes the picture when it reaches zero
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // With countdownTotal 2 the first run shows 2, the second shows 1, and the third,
            // about 2 seconds after the shutter tap, hides the label, resets countdownRemaining
            // for the next use and captures. countingDown is cleared only after takePhoto is
            // called.
            if (countdownRemaining > 0) {
                countingDown = true;
                countdownText.setText(String.valueOf(countdownRemaining));
                countdownRemaining--;
                countdownHandler.postDelayed(countdownTask, 1000);
            } else {
                countdownText.setVisibility(View.GONE);
                countdownRemaining = countdownTotal;
                takePhoto();
                countingDown = false;
            }
        }
    };

    /**
     * True for diagonals under 6.5 inches; set in onCreate before setupCamera reads it.
     */
    private boolean compactScreen = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixels over dpi: e.g. 1080 by 1920 at 440 dpi gives about 2.45
        // and 4.36 inches, a diagonal near 5.0, so the compact layout is used.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        compactScreen = screenInches < 6.5;
        if (compactScreen) {
            setContentView(R.layout.activity_camera);
        } else {
            setContentView(R.layout.activity_camera_xl);
        }
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // The saved isFront value defaults to true, so the first launch starts on the front
        // camera.
        prefs = getSharedPreferences("front_rear", Context.MODE_PRIVATE);
        frontCamera = prefs.getBoolean("isFront", true);
        // FilterSettings is initialised before setupCamera, whose refreshFilter call reads it.
        FilterSettings.init(this);
        setupCamera();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener reports through orientationHandler, which turns readings into
        // screenRotation.
        orientationListener = new OrientationListener(orientationHandler);
        sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
        randomFilterOrder = shuffleFilterOrder();
    }

    /**
     * Unregisters the sensor and releases the camera. If filter 1 is active at exit, isBeauty is
     * saved so beautyResetTask selects it again on a later resume; the static FilterSettings,
     * ratio mode and timer are then reset so the next instance starts from defaults.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(orientationListener);
        if (cameraController != null) {
            cameraController.destroy();
            cameraController.release();
        }
        if (filterTabLayout != null) {
            filterTabLayout.removeOnTabSelectedListener(tabSelectListener);
        }
        if (FilterSettings.getFilter() == 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isBeauty", true);
            editor.apply();
        }
        FilterSettings.setLensBlur(false);
        FilterSettings.setVignette(false);
        FilterSettings.setFilter(0);
        RateDialog.ratioMode = RateDialog.FULL;
        delayButton.setImageResource(R.drawable.icon_timer);
        countdownRemaining = 0;
        timerEnabled = false;
    }

    /**
     * Stops the preview whenever the activity leaves the foreground; onResume restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        com.c.a.b.a(this);
        if (cameraController != null) {
            cameraController.stopPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.c.a.b.b(this);
        if (cameraController != null) {
            // Each resume restores the zoom saved in onStop.
            currentZoom = lastZoomProgress;
            cameraController.startPreview();
            setupZoomBar();
        }
        // Hides a progress bar left from a capture and, 2 seconds later, runs beautyResetTask.
        takingPicProgress.setVisibility(View.GONE);
        uiHandler.postDelayed(beautyResetTask, 2000);
    }


    Handler uiHandler = new Handler();
    /**
     * Acts once per saved flag: when isBeauty is set it selects tab 1, which also applies filter 1
     * through the tab listener, sets filter 1 through the four-argument FilterSettings.setFilter,
     * refreshes the preview and clears the flag.
     */
    Runnable beautyResetTask = new Runnable() {
        @Override
        public void run() {
            if (prefs.getBoolean("isBeauty", false)) {
                filterTabLayout.getTabAt(1).select();
                FilterSettings.setFilter(CameraActivity.this, 1, false, false);
                cameraController.refreshFilter();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isBeauty", false);
                editor.apply();
            }
        }
    };

    /**
     * Cancels a running countdown and resets it to the full count, so returning never resumes
     * part-way, and saves currentZoom in the static lastZoomProgress for onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        countdownText.setVisibility(View.GONE);
        countingDown = false;
        countdownRemaining = countdownTotal;
        if (countdownHandler != null && countdownTask != null) {
            countdownHandler.removeCallbacks(countdownTask);
        }
        lastZoomProgress = currentZoom;
    }

    /**
     * Handles only message 888, whose arg1 is bucketed into 90, 180, 270 or 0; values exactly on a
     * boundary such as 45, 135, 225, 315 or 0 match no branch and leave screenRotation unchanged.
     */
    private Handler orientationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 888:
                    int orientation = msg.arg1;
                    if ((orientation > 45) && (orientation < 135)) {
                        screenRotation = 90;
                    } else if ((orientation > 135) && (orientation < 225)) {
                        screenRotation = 180;
                    } else if ((orientation > 225) && (orientation < 315)) {
                        screenRotation = 270;
                    } else if (((orientation > 315) && (orientation < 360)) || ((orientation > 0) && (orientation < 45))) {
                        screenRotation = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Fades the level bar from alpha 1 to 0 over 1 second; setFillAfter keeps it transparent after
     * the animation, and the labels are disabled so the hidden bar ignores taps until
     * showLensBlurBar enables them.
     */
    private Runnable hideLensBlurTask = new Runnable() {
        @Override
        public void run() {
            lensBlurLayout.clearAnimation();
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            lensBlurLayout.setAnimation(animation);
            animation.start();
            highBlurText.setEnabled(false);
            lowBlurText.setEnabled(false);
        }
    };
}
