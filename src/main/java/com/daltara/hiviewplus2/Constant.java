/*
 * Mutable static settings shared across activities, starting at the same defaults CJSharePre's
 * getters use. ColorActivity and DecimalActivity update int_color and int_decimal here and also
 * persist them.
 */
package com.daltara.hiviewplus2;

import android.graphics.Color;

public class Constant {
    public static String string_unit = "mm";
    public static String nMagSet = "0-0";
    public static float float_actual_Length = 2.0f;
    public static String ipcamera_did = "";
    public static String ipcamera_pwd = "";
    public static int int_color = Color.RED;
    public static int int_decimal = 2;
    public static int int_font_size = 24;
    public static int int_line_size = 2;
    public static String IMAGE_PATH = "";
    public static String VIDEO_PATH = "";
}
