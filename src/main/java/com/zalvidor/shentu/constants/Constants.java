/*
 * Shared constants for dialogs, log upload, the native library name and build flags, plus enums
 * that name download steps, dialog kinds, alert kinds, error codes and layouts. Each enum except
 * LayoutType starts with NULL, so ordinal 0 is reserved for "none" and real values start at 1.
 */
package com.zalvidor.shentu.constants;

public final class Constants {
    /**
     * Values 1 to 5 match the ordinals of DialogType ALERT to REPAIR, because NULL holds ordinal
     * 0; for example DialogType.LOADING.ordinal() is 2, equal to DIALOG_LOADING.
     */
    public static final int DIALOG_ALERT = 1;
    public static final int DIALOG_LOADING = 2;
    public static final int DIALOG_DOWNLOAD_RES = 3;
    public static final int DIALOG_DOWNLOAD_APP = 4;
    public static final int DIALOG_REPAIR = 5;
    
    /**
     * The string ends inside the value of the file query parameter, so any text appended directly
     * becomes the rest of that value.
     */
    public static final String LOG_UPLOAD_URL = "http://bugreport.example/mobilebugreport.do?file=Android/";
    public static final String NATIVE_SO_NAME = "libcocos2dcpp.so";
    
    /**
     * Static final primitives are compile-time constants that Java copies into every class that
     * reads them, so changing a flag needs those classes recompiled too.
     */
    public static final boolean IS_DEBUG_MODE = false;
    public static final boolean IS_AUTO_UPDATE = false;
    
    /**
     * Ordinals follow declaration order, so adding or moving a step shifts the ordinal of every
     * step after it.
     */
    public enum DownloadStep {
        NULL,
        CLIENT_VERSION,
        APP,
        NATIVE_SO_VERSION,
        NATIVE_SO,
        AGENT_LIST,
        OEMSERVERLIST,
        UPDATEINFO,
        OFFICIAL_CATALOG,
        EXTRA_CATALOG,
        OFFICIAL_FILES,
        EXTRA_FILES,
        TEST_SO_VERSION,
        TEST_SO,
        FINISH
    }
    
    public enum DialogType {
        NULL,
        ALERT,
        LOADING,
        DOWNLOAD_RES,
        DOWNLOAD_APP,
        REPAIR
    }
    
    public enum AlertDialogType {
        NULL,
        EXIT,
        DOWNLOAD_NEXT,
        RETRY_DOWNLOAD,
        OK_EXIT,
        CONTINUE
    }

    /**
     * Constant names pair with DownloadStep stages. Keep related stages side by side when adding
     * codes, because any code that stores ordinals depends on this order.
     */
    public enum ErrorCode {
        NULL,
        CLIENT_VERSION_DOWN,
        APP_DOWN,
        SO_XML_DOWN,
        SO_DOWN,
        SO_NOT_EXIST,
        SO_MD5,
        SO_SIZE_SERVER_NOT_EQUAL_LIST,
        SO_SIZE_SERVER_NOT_EQUAL_DOWN,
        UNZIP,
        LINK_NOT_EXIST,
        FILE_SAVE,
        AGENT_LIST_DOWN,
        OEMSERVERLIST_DOWN,
        OEMSERVERLIST_SIZE_ZERO,
        OEMSERVERLIST_UPDATEINFO,
        UPDATEINFO_DOWN,
        OFFICIAL_LIST_DOWN,
        OFFICIAL_DOWN,
        OFFICIAL_NOT_EXIST,
        OFFICIAL_MD5,
        OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST,
        OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN,
        EXTRA_LIST_DOWN,
        EXTRA_DOWN,
        EXTRA_NOT_EXIST,
        EXTRA_MD5,
        EXTRA_SIZE_SERVER_NOT_EQUAL_LIST,
        EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN,
        UNZIP_DOWNRES,
        UNZIP_RES,
        NO_NET,
        TEST_SO_XML_DOWN,
        TEST_SO_DOWN,
        TEST_SO_NOT_EXIST,
        TEST_SO_MD5,
        TEST_SO_SIZE_SERVER_NOT_EQUAL_LIST,
        TEST_SO_SIZE_SERVER_NOT_EQUAL_DOWN
    }
    
    public enum LayoutType {
        NO,
        AGNET_LIST,
        MULTI_SERVER_LIST,
        SINGLE_SELECT_SERVER,
        SINGLE_SELECT_SERVER2,
        SINGLE_SELECT_SERVER3,
        SINGLE_SELECT_SERVER4,
        SINGLE_SELECT_SERVER5,
        SINGLE_SELECT_SERVER6
    }
}
