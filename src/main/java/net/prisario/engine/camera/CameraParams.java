/*
 * Static camera ids, reset and refilled each time a CameraController is built.
 */
package net.prisario.engine.camera;

/**
 * Ids of the device's front and back cameras, found by CameraController; -1 when there is none.
 */
public class CameraParams {

    public static int frontCameraId = -1;
    public static int backCameraId = -1;
}
