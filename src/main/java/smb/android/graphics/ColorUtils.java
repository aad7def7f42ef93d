/*
 * Static color math: a clamped linear remap between ranges, an approximate RGB color for a
 * temperature in kelvin, and a brightness override done in HSV space.
 */
package smb.android.graphics;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Maps value from [minin, maxin] onto [minout, maxout] and clamps the result; e.g. (0, 10, 0,
     * 100, 5) gives 50, while value 20 gives 200, clamped to 100. A zero-width input range returns
     * minout instead of dividing by zero.
     */
    public static float clampedLerp(float minin, float maxin, float minout, float maxout, float value) {
        float result = minout;
        float inrange = maxin - minin;
        if(inrange != 0){
            result = ((value - minin) / inrange) * (1.0f * (maxout - minout)) + minout;
            if(result > maxout) result = maxout;
            if(result < minout) result = minout;
        }

        return result;
    }

    public static int colorFromTemperature(int kelvin){

        // Clamp to 1000~40000K, then work in units of 100K
        int temperature = kelvin >= 1000 ? kelvin: 1000;
        temperature = temperature <= 40000 ? temperature: 40000;
        // Integer division drops the last two digits; e.g. 1000K becomes 10, so red is 255, green
        // is ln(10)·99.47−161.12 ≈ 67.9 and blue is 0 because 10 ≤ 19.
        temperature = temperature / 100;

        float red;
        float green;
        float blue;

        //Calculate red
        if (temperature <= 66)
            red = 255;
        else{
            red = temperature - 60;
            red = (float)Math.pow((double)red, -0.1332047592f) * 329.698727446f;
            if (red < 0)
                red = 0;
            if (red > 255)
                red = 255;
        }


        //Calculate green
        if (temperature <= 66)
        {
            green = temperature;
            green = (float)Math.log(green) * 99.4708025861f - 161.1195681661f;
            if (green < 0)
                green = 0;
            if (green > 255)
                green = 255;
        }
        else
        {
            green = temperature - 60;
            green = (float)Math.pow((double)green, -0.0755148492) * 288.1221695283f;
            if (green < 0)
                green = 0;
            if (green > 255)
                green = 255;
        }

        //calculate blue
        if (temperature >= 66)
            blue = 255;
        else if (temperature <= 19)
            blue = 0;
        else
        {
            blue = temperature - 10;
            blue = (float)Math.log(blue) * 138.5177312231f - 305.0447927307f;
            if (blue < 0){
                blue = 0;
            }
            if (blue > 255){
                blue = 255;
            }
        }

        // The int cast truncates each channel, e.g. 67.9 becomes 67; every channel is already
        // within 0 to 255.
        return Color.rgb((int)red, (int)green, (int)blue);
    }

    /**
     * Replaces the HSV value channel with brightness and keeps hue and saturation;
     * HSVToColor(float[]) returns an opaque color, so the input's alpha is lost.
     */
    public static int withBrightness(int color, float brightness){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = brightness;

        int c = Color.HSVToColor(hsv);

        return c;
    }
}
