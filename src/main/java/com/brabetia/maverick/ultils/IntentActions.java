/*
 * Groups action-name string constants, one per event kind, in static fields so that a sender and a
 * receiver can share the same value. The fields are public and static but not final, so an
 * assignment anywhere changes the value every later reader sees. Two sides only match if both read
 * the field after any such change.
 */
package com.brabetia.maverick.ultils;

public class IntentActions {

    /**
     * These two values are bare words without the dotted ".action." segment the others carry.
     * Matching an action is exact string equality, so code must use these fields rather than
     * retyped text.
     */
    public static String WIFI_SERVER_CHANGED_INTENT = "WIFI_SERVER_CHANGED";
    public static String WIFI_CLIENT_CHANGED_INTENT = "WIFI_CLIENT_CHANGED";

    public static String LANGUAGE_CHANGED_INTENT = "com.manford.ecpinPro.action.change_language";
    public static String RESTART_SCANNING_INTENT = "com.manford.ecpinPro.action.restart_scanning";

    public static String RELOAD_PROBE_INTENT = "com.manford.ecpinPro.action.RELOAD_PROBE";
    public static String RELOAD_PROBE_SHOWN_INTENT = "com.manford.ecpinPro.action.RELOAD_PROBE_SHOWN";

    public static String RECORD_SHOWN_INTENT = "com.manford.ecpinPro.action.RECORD_SHOWN";
    public static String RELOAD_RECORD_INTENT = "com.manford.ecpinPro.action.RELOAD_RECORD";
    /**
     * The alert and reminder actions that follow use mixed-case suffixes, and action comparison is
     * case-sensitive, so the exact field value must be used on both sides.
     */
    public static String CLOSE_TO_TARGET_INTENT = "com.manford.ecpinPro.action.Close_to_Target";
    public static String COOK_FINISH_INTENT = "com.manford.ecpinPro.action.Cook_Finish";
    public static String REST_FINISH_INTENT = "com.manford.ecpinPro.action.Rest_Finish";
    public static String TIME_REMINDER_INTENT = "com.manford.ecpinPro.action.Time_Reminder";
    public static String TEMPERATURE_REMINDER_INTENT = "com.manford.ecpinPro.action.Temperature_Reminder";
    public static String TIME_OUT_INTENT = "com.manford.ecpinPro.action.Time_out";
    public static String LOW_BATTERY_INTENT = "com.manford.ecpinPro.action.Low_Battery";
    public static String REPEATER_LOW_BATTERY_INTENT = "com.manford.ecpinPro.action.REPEATER_LOW_BATTERY";
    public static String OVER_HEAT_INTENT = "com.manford.ecpinPro.action.Overheat";
    public static String TIME_OUT_2_INTENT = "com.manford.ecpinPro.action.Time_out2";
    public static String WEAK_SIGNAL_INTENT = "com.manford.ecpinPro.action.Weak_Signal";
    public static String CLEAR_NOTICE_INTENT = "com.manford.ecpinPro.action.CLEAR_NOTICE";
    public static String REPEATER_TIME_OUT_INTENT = "com.manford.ecpinPro.action.Repeater_Time_out";

    public static String RELOAD_REPEATER_INTENT = "com.manford.ecpinPro.action.RELOAD_REPEATER";
    public static String ADD_REPEATER_INTENT = "com.manford.ecpinPro.action.ADD_REPEATER";

    public static String RELOAD_UNIT_INTENT = "com.manford.ecpinPro.action.RELOAD_UNIT";
    public static String RELOAD_TARGET_INTENT = "com.manford.ecpinPro.action.RELOAD_TARGET";

    public static String COOK_START_INTENT = "com.manford.ecpinPro.action.COOK_START";
    public static String COOK_END_INTENT = "com.manford.ecpinPro.action.COOK_END";

    public static String SHOW_REST_TIME_SETTING_INTENT = "com.manford.ecpinPro.action.SHOW_REST_TIME_SETTING";

    public static String RELOAD_GUIDE_COOK_INTENT = "com.manford.ecpinPro.action.RELOAD_GUIDE_COOK";

    public static String SHOW_GUIDE_COOK_INTENT = "com.manford.ecpinPro.action.SHOW_GUIDE_COOK";

    /**
     * Like every entry here, this is only a name; what starting in the foreground involves is
     * decided by whatever code reads it.
     */
    public static String START_FOREGROUND_INTENT = "com.manford.ecpinPro.action.START_FOREGROUND";

    public static String RELOAD_PROBE_TABLE_INTENT = "com.manford.ecpinPro.action.RELOAD_PROBE_TABLE";

    public static String SHOW_TARGET_TEMP_INPUT_INTENT = "com.manford.ecpinPro.action.SHOW_TARGET_TEMP_INPUT";

    /**
     * This value uses a different dotted prefix from every other constant here, so a filter keyed
     * on the shared prefix would not cover it.
     */
    public static String GIF_INTENT = "com.maverick.stakePro.action.GIF";

}
