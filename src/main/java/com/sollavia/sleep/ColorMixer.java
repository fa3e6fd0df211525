/*
 * Blends two packed ARGB ints channel by channel; ratio 0 gives color1, ratio 1 gives color2, and
 * each channel is clamped to 0 through 255 and truncated. Example: channels 0 and 255 at 0.5 give
 * 127.
 */
package com.sollavia.sleep;

public class ColorMixer {
    public static int mix(int color1, int color2, float ratio) {
        float inverse = 1 - ratio;
        int alpha = constrain((color1 >> 24 & 0xff)*inverse + (color2 >> 24 & 0xff)*ratio);
        int red = constrain((color1 >> 16 & 0xff)*inverse + (color2 >> 16 & 0xff)*ratio);
        int green = constrain((color1 >> 8 & 0xff)*inverse + (color2 >> 8 & 0xff)*ratio);
        int blue = constrain((color1 & 0xff)*inverse + (color2 & 0xff)*ratio);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int constrain(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int)value;
    }
}
