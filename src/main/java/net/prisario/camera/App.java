/*
 * Keeps the display's pixel width and height in static fields. onCreate fills them once and the
 * static getters read them. Until onCreate runs, both read 0.
 */
package net.prisario.camera;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * The application. It reads the screen size once at start; CameraActivity sizes the preview and
 * its ratio covers from it.
 */
public class App extends Application {

    /**
     * Assigned only in onCreate, so later display changes such as rotation are not reflected here.
     */
    private static int screenWidth;
    private static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Screen width in px.
     */
    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Screen height in px.
     */
    public static int getScreenHeight() {
        return screenHeight;
    }
}
