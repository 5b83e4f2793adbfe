/*
 * Opens a front or back camera and streams its preview into a SurfaceTexture, which the GL thread
 * draws through a filter shader; it also keeps the latest NV21 preview frame. The constructor
 * finds the camera ids and opens the saved choice, while onSurfaceCreated makes the texture and
 * program. Whichever of those two finishes last attaches the texture to the camera. Each new frame
 * requests a render, and onDrawFrame reads FilterSettings on every draw. takePicture decodes,
 * turns, crops and filters the kept frame on a worker thread, using RateDialog and
 * CameraActivity.screenRotation as they are at call time.
 */
package net.prisario.engine.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.config.FilterSettings;
import net.prisario.config.RateDialog;

/**
 * Opens the camera, draws its preview through the current filter into the GL view, and builds
 * pictures in plain Java from the latest preview frame.
 */
public class CameraController implements GLSurfaceView.Renderer, Camera.PreviewCallback,
        SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "CameraController";

    /**
     * Receives the finished bitmap on the main thread, after any save has been attempted.
     */
    public interface PictureCallback {
        void onPictureTaken(Bitmap bitmap);
    }

    // The frame turned for the camera (uTurn), cropped to the view's shape (uScale).
    private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform mat2 uTurn;\n"
            + "uniform vec2 uScale;\n"
            + "varying vec2 vPos;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "    vPos = aPosition * 0.5 + 0.5;\n"
            + "    vTex = (uTexMatrix * vec4(uTurn * (aPosition * uScale) * 0.5 + 0.5, 0.0, 1.0)).xy;\n"
            + "}\n";

    // FilterMath.apply in GLSL: lens blur, colour matrix, vignette.
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform mat3 uColor;\n"
            + "uniform vec3 uOffset;\n"
            + "uniform float uVignette;\n"
            + "uniform float uBlur;\n"
            + "varying vec2 vPos;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "    float d = distance(vPos, vec2(0.5)) / 0.70711;\n"
            + "    vec3 c = texture2D(uTexture, vTex).rgb;\n"
            + "    vec3 s = vec3(0.0);\n"
            + "    for (int x = -1; x <= 1; x++) {\n"
            + "        for (int y = -1; y <= 1; y++) {\n"
            + "            s += texture2D(uTexture, vTex + vec2(float(x), float(y)) * uBlur).rgb;\n"
            + "        }\n"
            + "    }\n"
            + "    c = mix(c, s / 9.0, step(0.0001, uBlur) * clamp((d - " + FilterMath.BLUR_START + ") / "
            + FilterMath.BLUR_RAMP + ", 0.0, 1.0));\n"
            + "    c = clamp(uColor * c + uOffset, 0.0, 1.0);\n"
            + "    float v = uVignette * clamp((d - " + FilterMath.VIGNETTE_START + ") / "
            + (1 - FilterMath.VIGNETTE_START) + ", 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(c * (1.0 - " + FilterMath.VIGNETTE_STRENGTH + " * v * v), 1.0);\n"
            + "}\n";

    private final SwitchGLSurfaceView glSurfaceView;
    /**
     * Crop width of a picture; together with the visible height it sets the shape that cropCentre
     * keeps.
     */
    private final int previewWidth;
    private final int screenHeight;
    /**
     * Subtracted from screenHeight in SQUARE mode to give the visible height.
     */
    private final int previewOffset;
    /**
     * Subtracted from screenHeight in RECT mode to give the visible height.
     */
    private final int bottomCoverHeight;
    /**
     * Posts picture callbacks back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Camera camera;
    /**
     * Clockwise degrees the camera's frames must turn to be upright, taken from CameraInfo. It
     * drives the preview rotation and the picture's first turn.
     */
    private int cameraOrientation;
    /**
     * Front-camera frames are mirrored left to right in the preview.
     */
    private boolean cameraFront;
    /**
     * Preview size as reported when the camera opened. Both the NV21 decode and the preview aspect
     * rely on it.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Written on each preview callback and read by takePicture from another thread; volatile so
     * the read sees the newest array. Cleared on release.
     */
    private volatile byte[] lastFrame;
    /**
     * When null, pictures are not written to a file.
     */
    private String savePath;

    // Owned by the GL thread.
    private SurfaceTexture surfaceTexture;
    /**
     * GL program built in onSurfaceCreated; 0 until then.
     */
    private int program;
    /**
     * Width over height of the GL view; 1 until onSurfaceChanged runs.
     */
    private float viewAspect = 1;
    /**
     * The SurfaceTexture's transform for the latest frame, refreshed on every draw.
     */
    private final float[] texMatrix = new float[16];
    /**
     * The four corners of clip space, 8 floats in 32 bytes, drawn as a triangle strip that covers
     * the view.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    public CameraController(Context context, SwitchGLSurfaceView glSurfaceView, int previewWidth, int screenHeight,
                            int previewOffset, int bottomCoverHeight, SharedPreferences prefs) {
        this.glSurfaceView = glSurfaceView;
        this.previewWidth = previewWidth;
        this.screenHeight = screenHeight;
        this.previewOffset = previewOffset;
        this.bottomCoverHeight = bottomCoverHeight;
        // Resets both ids, then keeps the first front camera and the first back camera found. On a
        // device with several of one kind, the lowest id wins.
        CameraParams.frontCameraId = -1;
        CameraParams.backCameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getCameraCount(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (CameraParams.frontCameraId < 0) {
                    CameraParams.frontCameraId = i;
                }
            } else if (CameraParams.backCameraId < 0) {
                CameraParams.backCameraId = i;
            }
        }
        // The saved choice defaults to front. If that camera is missing, the larger existing id is
        // used; with no camera at all, -1 makes openCamera return without opening anything.
        int wanted = prefs.getBoolean("isFront", true) ? CameraParams.frontCameraId : CameraParams.backCameraId;
        openCamera(hasCamera(wanted) ? wanted : Math.max(CameraParams.backCameraId, CameraParams.frontCameraId));
        // GLES 2 is needed for the shaders. The renderer is set after the version and before the
        // render mode.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        // Draws only on request: each camera frame and each refreshFilter call asks for one draw.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private synchronized void openCamera(int id) {
        if (!hasCamera(id)) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // Records orientation, facing and preview size before the preview starts, because drawing
        // and pictures read them.
        cameraOrientation = info.orientation;
        cameraFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera = Camera.open(id);
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // Attaches only if the GL texture already exists; otherwise onSurfaceCreated attaches it
        // later.
        attachPreviewTexture();
    }

    /**
     * Called both after a camera opens and after the GL texture is made, so the preview gets
     * attached whichever comes last. It does nothing until both exist.
     */
    private synchronized void attachPreviewTexture() {
        if (camera != null && surfaceTexture != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                Log.e(TAG, "can't show the preview", e);
            }
        }
    }

    public void startPreview() {
        if (camera != null) {
            // The callback feeds lastFrame. It is set before each start because destroy clears it.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * The highest zoom step, 0 where the camera has no zoom.
     */
    public int getMaxZoom() {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A camera without zoom reports 0, which also makes setZoom do nothing.
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public int getMinZoom() {
        return 0;
    }

    public void setZoom(int zoom) {
        // Also covers a missing camera, since getMaxZoom returns 0 then. Callers keep zoom within
        // 0..getMaxZoom.
        if (getMaxZoom() > 0) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public boolean hasCamera(int id) {
        return id >= 0 && id < getCameraCount();
    }

    public void switchCamera(int id) {
        // The order matters: the callback and preview stop, the camera is released, and only then
        // is the new one opened and started.
        destroy();
        release();
        openCamera(id);
        startPreview();
    }

    /**
     * Draws again with the current FilterSettings.
     */
    public void refreshFilter() {
        glSurfaceView.requestRender();
    }

    public void setSavePath(String path) {
        savePath = path;
    }

    /**
     * Stops the preview and its frames.
     */
    public void destroy() {
        // The camera stays open; release must follow to free it.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Dropping the frame keeps takePicture from building a picture from the old camera.
            lastFrame = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Keeps only the newest frame; earlier arrays are dropped.
        lastFrame = data;
    }

    /**
     * Builds the picture from the latest preview frame off the main thread, saves it as JPEG at
     * the save path when there is one, and hands it to the callback on the main thread. Nothing
     * happens before the first frame.
     */
    public void takePicture(final PictureCallback callback, final boolean front) {
        // Shared fields are read once here, so the worker uses one consistent set even if the
        // camera, ratio or rotation changes meanwhile.
        final byte[] frame = lastFrame;
        if (frame == null) {
            return;
        }
        final int width = frameWidth;
        final int height = frameHeight;
        final int cameraTurn = cameraOrientation;
        final int screenTurn = CameraActivity.screenRotation;
        // Visible height per ratio mode: RECT removes the bottom cover, SQUARE removes
        // previewOffset, and FULL keeps the whole screen height.
        final int visibleHeight = RateDialog.ratioMode == RateDialog.RECT ? screenHeight - bottomCoverHeight
                : RateDialog.ratioMode == RateDialog.SQUARE ? screenHeight - previewOffset : screenHeight;
        final String path = savePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pixels picture = new Pixels(frame, width, height);
                // The frame is first turned upright and mirrored for the front camera, then
                // cropped to the on-screen shape, then turned for how the device is held.
                picture.turn(cameraTurn, front);
                picture.cropCentre(previewWidth, visibleHeight);
                picture.turn(screenTurn, false);
                // Filters with FilterSettings as they are when the worker runs.
                FilterMath.apply(picture.pixels, picture.width, picture.height);
                final Bitmap bitmap = Bitmap.createBitmap(picture.pixels, picture.width, picture.height,
                        Bitmap.Config.ARGB_8888);
                if (path != null) {
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        // Saves as JPEG at quality 95. A failed write is logged, and the bitmap is
                        // still delivered.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    } catch (IOException e) {
                        Log.e(TAG, "can't save " + path, e);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPictureTaken(bitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * ARGB pixels of a picture being built.
     */
    static class Pixels {
        int[] pixels;
        int width;
        int height;

        /**
         * From an NV21 frame (full-range YUV).
         */
        Pixels(byte[] nv21, int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // NV21 holds a width*height luma plane, then interleaved V and U bytes at half
                // resolution each way, one chroma row for every two pixel rows.
                int uv = width * height + (y >> 1) * width;
                for (int x = 0; x < width; x++) {
                    float luma = nv21[y * width + x] & 255;
                    // x & ~1 picks the even byte of the pair that covers this pixel. V comes
                    // first, then U, both centred on 128.
                    float v = (nv21[uv + (x & ~1)] & 255) - 128;
                    float u = (nv21[uv + (x & ~1) + 1] & 255) - 128;
                    // Full-range BT.601 conversion; for example, luma 128 with u = v = 0 gives
                    // grey 128, 128, 128. Each channel is rounded and clamped to 0..255.
                    pixels[y * width + x] = 0xff000000 | channel(luma + 1.402f * v) << 16
                            | channel(luma - 0.344f * u - 0.714f * v) << 8 | channel(luma + 1.772f * u);
                }
            }
        }

        private static int channel(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }

        /**
         * Turns clockwise by degrees (a multiple of 90), then mirrors left to right when asked.
         */
        void turn(int degrees, boolean mirror) {
            // Turns of 90 and 270 degrees swap width and height.
            boolean swap = degrees % 180 != 0;
            int outWidth = swap ? height : width;
            int outHeight = swap ? width : height;
            int[] out = new int[pixels.length];
            for (int oy = 0; oy < outHeight; oy++) {
                for (int ox = 0; ox < outWidth; ox++) {
                    // Mirroring works on the output column, so it applies after the turn.
                    int x = mirror ? outWidth - 1 - ox : ox;
                    // For example, a 4x2 picture turned 90 becomes 2x4, and output (0,0) reads
                    // source (0,1), the bottom-left pixel, as a clockwise turn requires.
                    int sx = degrees == 90 ? oy : degrees == 180 ? width - 1 - x : degrees == 270 ? width - 1 - oy : x;
                    int sy = degrees == 90 ? height - 1 - x : degrees == 180 ? height - 1 - oy : degrees == 270 ? x : oy;
                    out[oy * outWidth + ox] = pixels[sy * width + sx];
                }
            }
            pixels = out;
            width = outWidth;
            height = outHeight;
        }

        /**
         * Keeps the largest centred area of the given shape.
         */
        void cropCentre(int shapeWidth, int shapeHeight) {
            int cropWidth = width;
            int cropHeight = height;
            // Compares width/height with shapeWidth/shapeHeight by cross-multiplying in long,
            // which avoids division and int overflow.
            if ((long) width * shapeHeight > (long) height * shapeWidth) {
                cropWidth = (int) ((long) height * shapeWidth / shapeHeight);
            } else {
                // For example, 720x1280 cropped to a 1080x1080 shape gives 720x720, starting 280
                // rows down.
                cropHeight = (int) ((long) width * shapeHeight / shapeWidth);
            }
            int[] out = new int[cropWidth * cropHeight];
            // Centred crop; an odd leftover puts the extra pixel on the right or at the bottom.
            int left = (width - cropWidth) / 2;
            int top = (height - cropHeight) / 2;
            for (int y = 0; y < cropHeight; y++) {
                System.arraycopy(pixels, (top + y) * width + left, out, y * cropWidth, cropWidth);
            }
            pixels = out;
            width = cropWidth;
            height = cropHeight;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Camera frames need an external OES texture. Linear filtering and edge clamping keep the
        // shader's blur taps from wrapping at the borders.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // The SurfaceTexture wraps this texture id, and frames arriving on it call
        // onFrameAvailable.
        surfaceTexture = new SurfaceTexture(texture[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        // Attaches the preview if the camera opened first.
        attachPreviewTexture();
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is logged with the driver's message, and the shader is still returned.
        if (compiled[0] == 0) {
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Used on each draw to crop the frame to the view's shape.
        viewAspect = (float) width / height;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // May arrive on any thread. It only asks the GL thread to draw, and the frame is latched
        // there.
        glSurfaceView.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Must run on the GL thread. It latches the newest camera frame into the texture and
        // provides that frame's transform.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        // position(0) rewinds the buffer, which put left at its end.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad.position(0));
        GLES20.glUniformMatrix4fv(uniform("uTexMatrix"), 1, false, texMatrix, 0);
        // The view's point, mirrored for the front camera, then turned back by the camera's
        // orientation, is the frame's point.
        double angle = Math.toRadians(cameraOrientation);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float mirror = cameraFront ? -1 : 1;
        GLES20.glUniformMatrix2fv(uniform("uTurn"), 1, false, new float[]{cos * mirror, sin * mirror, -sin, cos}, 0);
        // Frame aspect as seen after turning: a 90 or 270 degree camera swaps width and height.
        float frameAspect = cameraOrientation % 180 == 0 ? (float) frameWidth / frameHeight : (float) frameHeight / frameWidth;
        float shape = viewAspect / frameAspect;
        // Shrinks the axis along which the frame is longer than the view, cropping around the
        // centre. For example, a 1280x720 frame at 90 degrees has aspect 0.5625; a square view
        // gives shape 1.78 and uScale (1, 0.5625), so the middle 56% of the height shows.
        GLES20.glUniform2f(uniform("uScale"), Math.min(1, shape), Math.min(1, 1 / shape));
        float[] m = FilterMath.colorMatrix(FilterSettings.getFilter());
        // GL reads matrices by column, and transpose must be false in GLES 2. So each column lists
        // one input channel's weights in the red, green and blue rows.
        GLES20.glUniformMatrix3fv(uniform("uColor"), 1, false,
                new float[]{m[0], m[4], m[8], m[1], m[5], m[9], m[2], m[6], m[10]}, 0);
        // The fourth entry of each row becomes the offset added after the matrix.
        GLES20.glUniform3f(uniform("uOffset"), m[3], m[7], m[11]);
        GLES20.glUniform1f(uniform("uVignette"), FilterSettings.isVignette() ? 1 : 0);
        // The blur radius is passed as a texture-coordinate offset; 0 turns the blur off in the
        // shader.
        GLES20.glUniform1f(uniform("uBlur"),
                FilterSettings.isLensBlur() ? FilterMath.blurRadius(FilterSettings.getBlurLevel()) : 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int uniform(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }
}
