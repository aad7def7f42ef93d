/*
 * Static helpers for mapping a number linearly between ranges and for turning a packed integer
 * into dotted IPv4 text.
 */
package com.lanlevio.util;

/**
 * <p>简单的数学函数工具集合</p>
 */
public final class NumberUtils {

    public static int ONE = 0x01;
    public static int TWO = 0x02;
    public static int THREE = 0x03;
    public static int FOUR = 0x04;


    /**
     * Maps value linearly from min..max onto map_min..map_max and clamps the result; for example
     * 0..10 onto 0..100 turns 5 into 50 and 15 into 100, while max equal to min returns map_min.
     */
    public static float mapRange(float min, float max, float map_min, float map_max, float value) {
        float retval = map_min;
        if ((max - min) != 0) {
            retval = (value - min) / (max - min) * (map_max - map_min) * 1 + map_min;
            if (retval > map_max)
                retval = map_max;

            if (retval < map_min)
                retval = map_min;
        }

        return retval;
    }

    /**
     * The lowest byte becomes the first octet, so 0x0100A8C0 gives 192.168.0.1.
     */
    public static String intToIpAddress(int ipAddress) {
        StringBuffer sb = new StringBuffer("");

        sb.append(String.valueOf((ipAddress & 0x000000FF)));
        sb.append(".");
        sb.append(String.valueOf((ipAddress & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((ipAddress & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ipAddress >>> 24)));

        return sb.toString();
    }


}
