/*
 * Computes each filter as a 3x4 colour matrix from a row of six look values. apply uses that
 * matrix, a separable box blur and a radial vignette on ARGB pixels. colorMatrix and blurRadius
 * feed both apply and the preview uniforms in CameraController, and the shared constants are
 * written into its fragment shader, so changing any of them changes both paths. apply reads
 * FilterSettings at the moment it runs.
 */
package net.prisario.engine.camera;

import net.prisario.config.FilterSettings;

/**
 * The maths of the 25 filters, the vignette and the lens blur. The picture is filtered here in
 * plain Java; the preview shader in CameraController applies the same numbers to each frame.
 * Distances are from the picture's centre in coordinates scaled to 0..1 each way, 1 at a corner.
 */
public class FilterMath {

    /**
     * One look a filter: saturation, contrast, brightness, then red, green and blue gain.
     */
    private static final float[][] LOOKS = {
            {1f, 1f, 0f, 1f, 1f, 1f},            // original
            {0.9f, 0.85f, 0.08f, 1.04f, 1f, 1f}, // beauty: brighter and softer
            {1.4f, 1.05f, 0.03f, 1.08f, 0.95f, 1.08f},
            {1.1f, 0.95f, 0.05f, 1.1f, 0.95f, 1.05f},
            {0f, 1.1f, 0f, 1f, 1f, 1f},
            {0f, 1f, 0.02f, 1.07f, 0.74f, 0.43f},
            {1.05f, 1f, 0.02f, 1.12f, 1f, 0.85f},
            {1.05f, 1f, 0f, 0.88f, 1f, 1.15f},
            {1.6f, 1.15f, 0f, 1f, 1f, 1f},
            {0.6f, 0.75f, 0.06f, 1f, 1f, 1f},
            {1f, 1f, 0.03f, 1.15f, 0.9f, 1f},
            {1f, 1f, 0.02f, 0.9f, 1.1f, 1f},
            {1f, 1f, 0.03f, 1.08f, 1.08f, 0.8f},
            {0.9f, 1f, 0.04f, 1f, 0.88f, 1.12f},
            {1.1f, 0.95f, 0.05f, 1.12f, 0.98f, 0.88f},
            {0f, 1.5f, -0.05f, 1f, 1f, 1f},
            {0.8f, 0.7f, 0.1f, 1.05f, 1f, 1.1f},
            {1.2f, 1.05f, 0f, 1.2f, 0.9f, 0.75f},
            {1.1f, 1.05f, 0f, 0.8f, 1f, 1.2f},
            {1.1f, 1.05f, -0.02f, 0.9f, 1.12f, 0.9f},
            {0.7f, 0.9f, 0.03f, 1.1f, 1f, 0.8f},
            {1f, 1f, 0.15f, 1f, 1f, 1f},
            {0.8f, 1.25f, -0.08f, 1f, 1f, 1.05f},
            {0.7f, 1f, 0f, 1.05f, 0.9f, 0.75f},
            {1.2f, 1f, 0f, 1.05f, 0.85f, 1.15f}};

    /**
     * BT.601 luma weights for red, green and blue, used to pull colours toward grey as saturation
     * drops.
     */
    private static final float[] LUMA = {0.299f, 0.587f, 0.114f};

    /** Vignette leaves everything nearer the centre than this and darkens by up to STRENGTH. */
    static final float VIGNETTE_START = 0.5f;
    /**
     * For example, at d = 0.75 the vignette weight is (0.75 - 0.5) / 0.5 = 0.5, so the shade is 1
     * - 0.7 * 0.25 = 0.825. At a corner the shade is 0.3.
     */
    static final float VIGNETTE_STRENGTH = 0.7f;
    /** Lens blur leaves everything nearer the centre than this and is whole BLUR_RAMP further. */
    static final float BLUR_START = 0.3f;
    /**
     * The blur weight runs from 0 at d = 0.3 to 1 at d = 0.8.
     */
    static final float BLUR_RAMP = 0.5f;

    /**
     * The filter's colour matrix over channels in 0..1: three rows of red, green, blue and offset.
     */
    public static float[] colorMatrix(int filter) {
        // There is no range check; filter must be in 0..24.
        float[] look = LOOKS[filter];
        float saturation = look[0];
        float contrast = look[1];
        float[] m = new float[12];
        for (int row = 0; row < 3; row++) {
            float gain = look[3 + row] * contrast;
            for (int col = 0; col < 3; col++) {
                // Each row mixes the pixel's luma with its own channel by saturation, then scales
                // by gain and contrast. With saturation 0, every row is gain * contrast * LUMA,
                // which gives grey.
                m[row * 4 + col] = gain * ((1 - saturation) * LUMA[col] + (row == col ? saturation : 0));
            }
            // The offset keeps mid-grey 0.5 fixed under contrast, then adds brightness. For
            // example, filter 4 has contrast 1.1 and gains of 1, so each row is 1.1 * LUMA and the
            // offset is 0.5 - 0.55 = -0.05. Filter 0 gives the identity with offset 0.
            m[row * 4 + 3] = look[3 + row] * (0.5f - 0.5f * contrast + look[2]);
        }
        return m;
    }

    /**
     * The lens blur's radius as a share of the picture's width: level 0 low, 1 high.
     */
    public static float blurRadius(int level) {
        // Any level other than 0 gives the high radius.
        return level == 0 ? 0.01f : 0.02f;
    }

    /**
     * Applies the current FilterSettings to ARGB pixels in place: lens blur, colour, vignette.
     */
    public static void apply(int[] pixels, int width, int height) {
        // For example, width 1080 at level 0 gives round(10.8) = 11 px. The radius is never below
        // 1 px.
        int radius = Math.max(1, Math.round(width * blurRadius(FilterSettings.getBlurLevel())));
        // A horizontal pass over rows of width pixels, 1 apart, then a vertical pass over columns
        // of height pixels, width apart. Together they make a 2D box blur of side 2 * radius + 1,
        // computed only when lens blur is on.
        int[] blurred = FilterSettings.isLensBlur()
                ? blurPass(blurPass(pixels, height, width, 1, width, radius), width, height, width, 1, radius)
                : null;
        float[] m = colorMatrix(FilterSettings.getFilter());
        boolean vignette = FilterSettings.isVignette();
        float[] rgb = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Distance of the pixel centre from the picture centre in 0..1 coordinates,
                // divided by the half-diagonal so that a corner is about 1. It matches the
                // shader's d.
                float d = (float) Math.hypot((x + 0.5f) / width - 0.5f, (y + 0.5f) / height - 0.5f) / 0.70711f;
                float blur = blurred == null ? 0 : clamp((d - BLUR_START) / BLUR_RAMP);
                for (int c = 0; c < 3; c++) {
                    int shift = 16 - 8 * c;
                    float own = (pixels[i] >> shift & 255) / 255f;
                    // Moves toward the blurred value by the blur weight, so the centre stays
                    // sharp.
                    rgb[c] = blurred == null ? own : own + ((blurred[i] >> shift & 255) / 255f - own) * blur;
                }
                float v = vignette ? clamp((d - VIGNETTE_START) / (1 - VIGNETTE_START)) : 0;
                float shade = 1 - VIGNETTE_STRENGTH * v * v;
                // Keeps the original alpha. The shade multiplies after the matrix and clamp, so
                // every channel stays within 0..255.
                int out = pixels[i] & 0xff000000;
                for (int c = 0; c < 3; c++) {
                    float value = clamp(m[c * 4] * rgb[0] + m[c * 4 + 1] * rgb[1] + m[c * 4 + 2] * rgb[2] + m[c * 4 + 3]);
                    out |= Math.round(value * shade * 255) << (16 - 8 * c);
                }
                pixels[i] = out;
            }
        }
    }

    /**
     * A box blur along one direction: lines of length pixels, step apart within a line and
     * lineStep apart between lines; the edges repeat outward.
     */
    private static int[] blurPass(int[] src, int lines, int length, int step, int lineStep, int radius) {
        // Output alpha is always opaque.
        int[] dst = new int[src.length];
        int span = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int[] sum = new int[3];
            // Primes the running sums with the window centred on index 0. Indexes are clamped, so
            // the edge pixel counts several times.
            for (int k = -radius; k <= radius; k++) {
                add(sum, src[base + Math.max(0, Math.min(length - 1, k)) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                dst[base + i * step] = 0xff000000 | sum[0] / span << 16 | sum[1] / span << 8 | sum[2] / span;
                // Slides the window by one: it drops index i - radius and adds i + radius + 1,
                // each clamped, leaving the sum over i + 1 - radius .. i + 1 + radius.
                add(sum, src[base + Math.max(0, i - radius) * step], -1);
                add(sum, src[base + Math.min(length - 1, i + radius + 1) * step], 1);
            }
        }
        return dst;
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >> 16 & 255);
        sum[1] += sign * (color >> 8 & 255);
        sum[2] += sign * (color & 255);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
