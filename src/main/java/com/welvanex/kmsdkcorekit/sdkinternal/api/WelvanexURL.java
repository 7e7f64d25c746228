/*
 * Holds constants: path prefixes for vod and media files, a game-info file name, a fixed username
 * and password, and an authentication realm string.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

public class WelvanexURL {
    final public static String VOD_FILE_PATH = "/vod/";
    final public static String VSS_FILE_PATH = "/media/";
    final public static String GAMES_INFO_FILE_NAME = "/gameinfo.json";
    final public static String WELVANEX_USERNAME = "example_user";
    final public static String WELVANEX_PASSWORD = "YOUR_PASSWORD";
    final public static String WELVANEX_AUTHREALM = "Authorization Required";


}
