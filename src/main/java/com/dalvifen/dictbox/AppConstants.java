/*
 * Holds app-wide names, string keys, default numbers, URL templates and two fixed values as static
 * fields that other classes read directly. No instance is ever needed and no logic runs, apart
 * from building CHECK_MARK_LABEL when the class loads. Only INVALID_FILENAME_CHARS and
 * CHECK_MARK_LABEL are final, so every other field can be reassigned at run time, and each later
 * reader sees the new value.
 */
package com.dalvifen.dictbox;

public class AppConstants {
    public static String NOTIFICATION_WORD_LIST_CHANGED = "NotificationWordListChanged";
    public static String NOTIFICATION_DICTS_CHANGED = "NotificationDictsChanged";
    /**
     * One declaration carries many String fields separated by commas, so a field dropped from the
     * middle must keep the commas and the final semicolon intact. Each KEY name maps to its own
     * literal, and those literals must stay distinct if the keys are to be told apart.
     */
    public static String NOTIFICATION_PREPARE_FOR_SAVING = "NotificationPrepareForSaving",
            CREATION_DATE_KEY = "creation-date", WORD_LIST_INDEX_KEY = "WORDLISTINDEX",
            WORD_LIST_TRANS_INDEX_KEY = "WORDLIST_TRANS_INDEX",
            ONLINE_DICT_INDEX_KEY = "ONLINE_DICT_INDEX",
            WORD_LIST_NOTIFICATION_KEY = "WORDLISTNOTIFICATION",
            SCROLL_INDEX_KEY = "SCROLLINDEX", SORT_BY_KEY = "SORTBY",

    WORD_SELECTED_KEY = "WORDSELECTED", IMAGE_URL_PATH_KEY = "IMAGE_URL_PATH",

    ASKED_TO_INSTALL_MORE_DICTS_KEY = "KEY_ASKED_TO_INSTALL_MORE_DICTS",
            LIVE_TRANSLATION_ENABLED_KEY = "KEY_LIVE_TRANSLATION_ENABLED",
            SHOW_LIVE_TRANSLATION_ONE_STEP_KEY = "KEY_SHOW_LIVE_TRANSLATION_ONE_STEP",
            ASKED_LIVE_TRANSLATION_KEY = "KEY_ASKED_LIVE_TRANSLATION",
            SHOW_SERVICE_FLOATING_KEY = "KEY_SHOW_SERVICE_FLOATING",
            STOP_SERVICE_FLOATING_BY_USER_KEY = "KEY_STOP_SERVICE_FLOATING_BY_USER", WORD_OVERLAY_ENABLED_KEY = "KEY_WORD_OVERLAY_ENABLED",
            OPEN_QUICK_SEARCH_KEY = "KEY_OPEN_QUICK_SEARCH",
            DEFAULT_WORDLIST_OVERLAY_TITLE_KEY = "KEY_DEFAULT_WORDLIST_OVERLAY_TITLE",
            DEFAULT_WORDLIST_OVERLAY_FILENAME_KEY = "KEY_DEFAULT_WORDLIST__OVERLAY_FILENAME",
            LAST_TIME_SHOW_REWARDED_ADS_KEY = "KEY_LAST_TIME_SHOW_REWARDED_ADS",
            VOICE_LANG_DETECTION_KEY = "KEY_VOICE_LANG_DETECTION";

    /**
     * The reminder start time is kept as two keys, hour and minute, and the end time follows the
     * same split in REMINDER_END_H_TIME_KEY and REMINDER_END_M_TIME_KEY.
     */
    public static String REMINDER_START_H_TIME_KEY = "KEY_REMINDER_START_H_TIME",
            REMINDER_START_M_TIME_KEY = "KEY_REMINDER_START_M_TIME";
    /**
     * A format string with one %s, filled with an application package id through String.format to
     * give that app's store details page.
     */
    public static String PLAY_STORE_URL_FORMAT = "http://play.google.com/store/apps/details?id=%s";
    public static String REMINDER_END_H_TIME_KEY = "KEY_REMINDER_END_H_TIME";
    public static String SERVER_URL = "https://api-server.example";
    public static String REMINDER_END_M_TIME_KEY = "KEY_REMINDER_END_M_TIME";
    public static boolean FLAG_DEFAULT_TRUE = true;
    public static boolean PRO_ONLY_WORD_LIST = false;
    /**
     * Three int defaults whose names spell out their values (30, 10 and 14), so changing a number
     * here also makes its name misleading.
     */
    public static int DEFAULT_SIZE_30 = 30, DEFAULT_SIZE_10 = 10,
            DEFAULT_SIZE_14 = 14;
    /** The longest Dropbox backup interval, in days, that the backup dialog offers. */
    public static int MAX_BACKUP_DAYS = 30;
    public static String FONT_SIZE_KEY = "keyFontSize", SOUND_SPEED_RATE_KEY = "keySoundSpeedRate";
    public static String DEFAULT_FONT_SIZE_KEY = "KeyDefaultFontSize";

    public static String DICT_ID_SOUND_KEY = "KEY_DICT_ID_SOUND";

    public static String LOG_TAG = "DBTAG";
    public static String OFFLINE_SOUND_FIRST_KEY = "KEY_OFFLINE_SOUND_FIRST";

    public static String APP_CONFIG_KEY = "app-config";
    /**
     * Short verb strings for adding and removing, kept as plain lowercase words.
     */
    public static String ACTION_ADD = "add", ACTION_REMOVE = "remove";
    public static String ADMOB_BANNER_ID = "and-admob-banner";
    public static String FACEBOOK_BANNER_ID = "and-facebook-banner-id",

    SOUND_EXT_CLICK_SOUND_KEY = "KEY_SOUND_EXT_CLICK_SOUND";
    public static String GOOGLE_DRIVE_EXPORT_ID_KEY = "KEY_GOOGLE_DRIVE_EXPORT_ID";
    public static String LAST_APP_POPUP_DATE_KEY = "KEY_LAST_APP_POPUP_DATE";
    public static String FINISHED_INSTALL_DICTS_FROM_ASSETS_KEY = "KEY_FINISHED_INSTALL_DICTS_FROM_ASSETS_2";
    /**
     * Characters named as invalid in a file name: path separators, control characters such as
     * newline, tab and NUL, wildcard characters, angle brackets, pipe, double quote and colon. The
     * array reference is final but its elements are not, so code can still overwrite an entry.
     */
    public static final char INVALID_FILENAME_CHARS[] = {'/', '\n', '\r', '\t',
            '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    /**
     * The DISABLED_ keys are named for the off state of a feature. LOCALE_EN_US and LOCALE_EN_GB
     * use the hyphenated language-country form that SoundPlayer splits on '-' to build a Locale.
     */
    public static String DISABLED_AUTO_PRONOUNCE_KEY = "KEY_DISABLED_AUTO_PRONOUNCE",
            DISABLED_WORD_SUGGESTIONS_KEY = "KEY_DISABLED_WORD_SUGGESTIONS",
            DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY = "KEY_DISABLED_AUTO_CLIPBOARD_LOOKUP",
            DISABLED_THREE_G_IMAGE_SEARCH_KEY = "KEY_DISABLED_THREE_G_IMAGE_SEARCH",
            DISABLED_SHOW_PREVIEW_DEFINITION_KEY = "KEY_DISABLED_SHOW_PREVIEW_DEFINITION",
            DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY = "KEY_DISABLED_QUICK_TRANSLATE_NOTIFICATION",
            ACCENT_KEY = "KEY_ACCENT",
            LOCALE_EN_US = "en-US",
            LOCALE_EN_GB = "en-GB",

    THEME_KEY = "KEY_THEME", ONLINE_DICT_DATA_KEY = "online-dict-data",

    GOOGLE_EMAIL_KEY = "google-email", GOOGLE_NAME_KEY = "google-name",
            AUTO_SYNC_ENABLED_KEY = "KeyAutoSyncEnabled",
            ADDED_LOCAL_WORDS_FIRST_SYNC_KEY = "KeyAddedLocalWordsForFirstSync";

    /**
     * Built once at class load from the check-mark character, giving the label "( ✓ )" with a
     * space on each side of the mark.
     */
    public static final String CHECK_MARK_LABEL = "( " + Character.toString('\u2713') + " )";


}
