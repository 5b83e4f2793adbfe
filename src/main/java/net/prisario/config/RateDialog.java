/*
 * Holds the current ratio mode in a public static field. The camera screen cycles it, and
 * CameraController reads it when building a picture.
 */
package net.prisario.config;

/**
 * The picture ratio that the camera screen shows and crops to.
 */
public class RateDialog {

    public static final int FULL = 0;
    public static final int RECT = 1;
    public static final int SQUARE = 2;

    /**
     * 0 full screen, 1 rect (4:3), 2 square.
     */
    public static int ratioMode = FULL;

    /**
     * Moves to the next mode, full to rect to square and back to full, and calls that mode's
     * callback.
     */
    public static void nextRatio(RateCallback callback) {
        // For example, RECT (1) becomes SQUARE (2), and SQUARE wraps to FULL (0). The callback is
        // called without a null check.
        ratioMode = (ratioMode + 1) % 3;
        if (ratioMode == RECT) {
            callback.onRectRatio();
        } else if (ratioMode == SQUARE) {
            callback.onSquareRatio();
        } else {
            callback.onFullRatio();
        }
    }
}
