/*
 * Registers two cameras, then builds whatever activity the manifest names as launcher and prints
 * its view tree depth-first, one line per view. start registers the cameras before building the
 * activity, because the activity is created and resumed inside setup. print recurses through child
 * views, adding two spaces per level. Each line holds the class, the id's entry name, any text or
 * drawable resource name, and a marker when the view is not visible.
 */
package net.prisario.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the app (README): the manifest's launcher activity in Robolectric, on a device of two
 * cameras (back 0, front 1), and prints what its screen holds, on a compact and on a large screen. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void compactScreen() throws ClassNotFoundException {
        start("compact screen, 3.5 in: activity_camera");
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreen() throws ClassNotFoundException {
        start("large screen, 9.4 in: activity_camera_xl");
    }

    private static void start(String screen) throws ClassNotFoundException {
        System.out.println("== " + screen);
        // Facing takes the id's value, so camera 0 reports CAMERA_FACING_BACK (0) and camera 1
        // reports CAMERA_FACING_FRONT (1).
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is found only by the name in the launch intent, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<?> launcherClass = Class.forName(launcher.getComponent().getClassName());
        print(Robolectric.buildActivity(launcherClass.asSubclass(android.app.Activity.class), launcher).setup().get()
                .findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Views without an id return View.NO_ID, which is -1, so only positive ids are turned into
        // entry names.
        String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable built in code has no source resource, which gives a non-positive id, so
            // it prints nothing instead of a name.
            int image = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            text = image > 0 ? " [" + view.getResources().getResourceEntryName(image) + "]" : "";
        }
        String hidden = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + hidden);
        // The instanceof test is part of the loop condition, so a plain view runs no iterations
        // and the recursion stops there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
