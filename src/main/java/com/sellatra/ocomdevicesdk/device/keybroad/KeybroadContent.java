/*
 * String key codes for keypad presses, with one set for the vertical layout and one for the
 * horizontal layout.
 */
package com.sellatra.ocomdevicesdk.device.keybroad;

/**
 * 键盘内容
 */
public class KeybroadContent {
    /**
     * Digits map to their own character and function keys to letters from A upward. Listeners can
     * compare keyPress values, which KeybroadDevice decodes from received bytes as UTF-8, against
     * these strings.
     */
    public static final String KEY_0 = "0";
    public static final String KEY_1 = "1";
    public static final String KEY_2 = "2";
    public static final String KEY_3 = "3";
    public static final String KEY_4 = "4";
    public static final String KEY_5 = "5";
    public static final String KEY_6 = "6";
    public static final String KEY_7 = "7";
    public static final String KEY_8 = "8";
    public static final String KEY_9 = "9";
    public static final String KEY_CONFIRM = "A";
    public static final String KEY_CLEAR = "B";
    public static final String KEY_REFUND = "C";
    public static final String KEY_MENU = "D";
    public static final String KEY_DOT = "E";

    public static final String KEY_0_HORIZONTAL = "0";
    public static final String KEY_1_HORIZONTAL = "1";
    public static final String KEY_2_HORIZONTAL = "2";
    public static final String KEY_3_HORIZONTAL = "3";
    public static final String KEY_4_HORIZONTAL = "4";
    public static final String KEY_5_HORIZONTAL = "5";
    public static final String KEY_6_HORIZONTAL = "6";
    public static final String KEY_7_HORIZONTAL = "7";
    public static final String KEY_8_HORIZONTAL = "8";
    public static final String KEY_9_HORIZONTAL = "9";
    public static final String KEY_CONFIRM_HORIZONTAL = "A";
    public static final String KEY_CLEAR_HORIZONTAL = "B";
    public static final String KEY_REFUND_HORIZONTAL = "C";
    public static final String KEY_MENU_HORIZONTAL = "D";
    public static final String KEY_DOT_HORIZONTAL = "E";
    public static final String KEY_PRINT_HORIZONTAL = "F";
    public static final String KEY_SEARCH_HORIZONTAL = "G";
    public static final String KEY_DOWN_HORIZONTAL = "H";
    public static final String KEY_UP_HORIZONTAL = "I";
}
