/*
 * Keeps the app's settings in one shared preferences file. Root directory, Wi-Fi-only mode, server
 * identification mode, language and four search options are cached in static fields: loadData
 * fills them, getters return them, and each setter updates the field and then commits it. Backup
 * server details, monitored backup folders, auto-backup flags and video and audio state are read
 * from and written to the file on every call instead. Cached getters return the field initializers
 * until loadData has run. Backup folders are stored as sets of key;value strings, and positions 0,
 * 1 and 2 select photo, video and file entries throughout.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.ufile.backup.BackupPathEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Configurations {
    private final static String TAG = "Configurations";

    /**
     * Name of the preference file that every getter and setter here reads and writes through
     * getSP.
     */
    private static final String SP_NAME = "U_FILE";

    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";

    public static final String ROOT_DIR = "ROOT_DIR";

    public static final String WIFI_ONLY = "WIFI_ONLY";

    public static final String IDENTIFIER = "IDENTIFIER";

    /**
     * Values stored under IDENTIFIER; IP (0) is also the default loadData uses when the key is
     * missing.
     */
    public static final int SERVER_IDENTIFY_IP = 0;

    public static final int SERVER_IDENTIFY_ALIAS = 1;

    private static final String VERSION_NAME = "VERSION_NAME";

    public static final String LANGUAGE = "LANGUAGE";

    public static final String VERSION_URL = "https://updates.example/upgrade/android/ufile_version.xml"; //官网版本

    /**
     * Joins each map key to its value in stored set entries, e.g. key "a" and value "b" become
     * "a;b".
     */
    private static final String SEPARATOR = ";";

    public static final String BACKUP_ALBUM_PATHS = "BACKUP_ALBUM_PATHS";

    public static final String BACKUP_SERVER_AUTO_START_PHOTO = "BACKUP_SERVER_AUTO_START_PHOTO";

    public static final String VIDEO_WATCH_URL = "VIDEO_WATCH_URL";

    public static final String VIDEO_WATCH_PROGRESS = "VIDEO_WATCH_PROGRESS";

    public static final String AUDIO_MODEL = "AUDIO_MODEL";

    public static final String BACKUP_SERVER_AUTO_START_VIDEO = "BACKUP_SERVER_AUTO_START_VIDEO";

    public static final String BACKUP_SERVER_AUTO_START_FOLDER = "BACKUP_SERVER_AUTO_START_FOLDER";

    public static final String BACKUP_VIDEO_FOLDERS = "BACKUP_VIDEO_FOLDERS";

    public static final String BACKUP_FILE_FOLDERS = "BACKUP_FILE_FOLDERS";

    public static final String DB_NAME = "TRANSMISSION_TASK";

    public static final int DB_VERSION = 4;

    /**
     * Language codes kept in the language field and the LANGUAGE preference; getCurLocale maps
     * each to a fixed Locale.
     */
    public static final int LANGUAGE_ENGLISH = 0;

    public static final int LANGUAGE_SIMPLE_CHINESE = 1;

    public static final int LANGUAGE_TRADITIONAL_CHINESE = 2;

    /**
     * Set by the first loadData call; later calls without forceReload leave the cached fields
     * untouched.
     */
    private static boolean initialized = false;

    /**
     * Cached copy filled by loadData; like the other cached fields below, its initial value equals
     * the default loadData uses for a missing key, so getters give the same answer before loading
     * as after loading an empty file.
     */
    private static String mDefaultLocalRootPath = "";

    /**
     * Volatile so a change written on one thread is seen by other threads reading isWifiOnly.
     */
    private static volatile boolean wifiOnly = true;

    private static int serverIdentifier = 0;

    /**
     * -1 means no language has been chosen yet; getLanguage replaces it with a code derived from
     * the device locale.
     */
    private static int language = -1;

    public static final String SEARCH_CASE_SENSITIVE = "SEARCH_CASE_SENSITIVE";

    private static boolean caseSensitive = false;

    public static final String SEARCH_WHOLE_WORD_MATCHING = "SEARCH_WHOLE_WORD_MATCHING";

    private static boolean wholeWordMatching = false;

    public static final String SEARCH_FROM_ROOT = "SEARCH_FROM_ROOT";

    private static boolean searchFromRoot = false;

    public static final String SEARCH_FILES_ONLY = "SEARCH_FILES_ONLY";

    private static boolean searchFilesOnly = false;

    public static final String BACKUP_SERVER_STR = "BACKUP_SERVER_STR";
    public static final String BACKUP_SERVER_ID = "BACKUP_SERVER_ID";
    public static final String BACKUP_SERVER_NAME_PATH = "BACKUP_SERVER_NAME_PATH";
    public static final String BACKUP_SERVER_ID_PATH = "BACKUP_SERVER_ID_PATH";
    public static final String BACKUP_SERVER_MODEL_NAME = "BACKUP_SERVER_MODEL_NAME";
    public static final String BACKUP_SERVER_MODEL_ID = "BACKUP_SERVER_MODEL_ID";
    public static final String BACKUP_SERVER_ALBUM_FOLDER_ID = "BACKUP_SERVER_ALBUM_FOLDER_ID";
    public static final String BACKUP_SERVER_VIDEO_FOLDER_ID = "BACKUP_SERVER_VIDEO_FOLDER_ID";
    public static final String BACKUP_SERVER_FILES_FOLDER_ID = "BACKUP_SERVER_FILES_FOLDER_ID";

    /**
     * Fetches the preference file on every call; loadData and getBackupPathEntity call it once per
     * key rather than keeping the returned object.
     */
    public static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Copies the eight cached settings from the file into static fields, using the same defaults
     * as the field initializers. The reads run only on the first call or when forceReload is true,
     * so values written to the file outside these setters are picked up only with forceReload.
     */
    public static void loadData(Context context, boolean forceReload) {
        if (!initialized || forceReload) {
            mDefaultLocalRootPath = getSP(context).getString(ROOT_DIR, "");

            wifiOnly = getSP(context).getBoolean(WIFI_ONLY, true);

            serverIdentifier = getSP(context).getInt(IDENTIFIER, SERVER_IDENTIFY_IP);

            language = getSP(context).getInt(LANGUAGE, -1);

            caseSensitive = getSP(context).getBoolean(SEARCH_CASE_SENSITIVE, false);

            wholeWordMatching = getSP(context).getBoolean(SEARCH_WHOLE_WORD_MATCHING, false);

            searchFromRoot = getSP(context).getBoolean(SEARCH_FROM_ROOT, false);

            searchFilesOnly = getSP(context).getBoolean(SEARCH_FILES_ONLY, false);
        }
        // Once true it never returns to false, so only forceReload can trigger another read.
        initialized = true;
    }

    /**
     * Falls back from the device locale: any locale whose string starts with "en" (e.g. en_US)
     * becomes plain English, exactly zh_TW stays Traditional Chinese, and everything else, such as
     * fr_FR or zh_HK, becomes Simplified Chinese.
     */
    private static Locale loadDefaultLanguage() {
        Locale locale = Locale.getDefault();
        if (locale.toString().startsWith("en")) {
            return Locale.ENGLISH;
        }
        if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return locale;
        }
        return Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * Read straight from the file rather than cached; stays true until setLaunched commits false.
     */
    public static boolean isFirstTimeLaunch(Context context) {
        return getSP(context).getBoolean(FIRST_LAUNCH, true);
    }

    public static boolean setLaunched(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(FIRST_LAUNCH, false);
        return editor.commit();
    }

    public static String getVersionName(Context context) {
        return getSP(context).getString(VERSION_NAME, "");
    }

    public static boolean setVersionName(String versionName, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(VERSION_NAME, versionName);
        return editor.commit();
    }

    public static String getDefaultLocalRootPath() {
        return mDefaultLocalRootPath;
    }

    /**
     * Updates the cached field before committing, so getDefaultLocalRootPath returns the new value
     * even if commit returns false; every cached setter below follows the same order.
     */
    public static boolean setDefaultLocalRootPath(String mDefaultLocalRootPath, Context context) {
        Configurations.mDefaultLocalRootPath = mDefaultLocalRootPath;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(ROOT_DIR, Configurations.mDefaultLocalRootPath);
        return editor.commit();
    }

    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    public static boolean setWifiOnly(boolean wifiOnly, Context context) {
        Configurations.wifiOnly = wifiOnly;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(WIFI_ONLY, Configurations.wifiOnly);
        return editor.commit();
    }

    public static int getServerIdentifier() {
        return serverIdentifier;
    }

    /**
     * Any int is stored and cached; SERVER_IDENTIFY_IP and SERVER_IDENTIFY_ALIAS are the two named
     * values.
     */
    public static boolean setServerIdentifier(int identifier, Context context) {
        Configurations.serverIdentifier = identifier;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(IDENTIFIER, Configurations.serverIdentifier);
        return editor.commit();
    }

    /**
     * Stores the code as given without a range check. A value outside 0..2 makes getCurLocale fall
     * back to the device locale, while getLanguage returns that value unchanged unless it is
     * negative.
     */
    public static boolean setLanguage(int language, Context context) {
        Configurations.language = language;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(LANGUAGE, Configurations.language);

        return editor.commit();
    }

    /**
     * Returns the stored language code, deriving one when none is set: getCurLocale(null) falls
     * through to loadDefaultLanguage, so e.g. a device locale of en_GB gives ENGLISH and language
     * becomes LANGUAGE_ENGLISH (0). The derived code is cached only in memory; the LANGUAGE
     * preference keeps its old value until setLanguage is called.
     */
    public static int getLanguage() {
        if (language < 0) {
            Locale locale = getCurLocale(null);
            if (locale.equals(Locale.ENGLISH)) {
                language = LANGUAGE_ENGLISH;
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                language = LANGUAGE_TRADITIONAL_CHINESE;
            } else {
                language = LANGUAGE_SIMPLE_CHINESE;
            }
        }
        return language;
    }

    /**
     * Reads only the cached language field, never the context, so getLanguage can pass null; codes
     * 0, 1 and 2 map to fixed locales and anything else goes to loadDefaultLanguage.
     */
    public static Locale getCurLocale(Context context) {
        Locale locale;
        switch (language) {
            case LANGUAGE_ENGLISH:
                locale = Locale.ENGLISH;
                break;
            case LANGUAGE_SIMPLE_CHINESE:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case LANGUAGE_TRADITIONAL_CHINESE:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                locale = loadDefaultLanguage();
                break;
        }
        return locale;
    }

    public static boolean isCaseSensitive() {
        return caseSensitive;
    }

    public static boolean setCaseSensitive(boolean caseSensitive, Context context) {
        Configurations.caseSensitive = caseSensitive;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_CASE_SENSITIVE, Configurations.caseSensitive);
        return editor.commit();
    }

    public static boolean isWholeWordMatching() {
        return wholeWordMatching;
    }

    public static boolean setWholeWordMatching(boolean wholeWordMatching, Context context) {
        Configurations.wholeWordMatching = wholeWordMatching;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_WHOLE_WORD_MATCHING, Configurations.wholeWordMatching);
        return editor.commit();
    }

    public static boolean isSearchFromRoot() {
        return searchFromRoot;
    }

    public static boolean setSearchFromRoot(boolean searchFromRoot, Context context) {
        Configurations.searchFromRoot = searchFromRoot;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_FROM_ROOT, Configurations.searchFromRoot);
        return editor.commit();
    }

    public static boolean isSearchFilesOnly() {
        return searchFilesOnly;
    }

    public static boolean setSearchFilesOnly(boolean searchFilesOnly, Context context) {
        Configurations.searchFilesOnly = searchFilesOnly;
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(SEARCH_FILES_ONLY, Configurations.searchFilesOnly);
        return editor.commit();
    }

    /**
     * Persists every field of the given entity in a single commit and returns the commit result;
     * path must be non-null since its fields are read directly. Being static synchronized, it
     * shares the class lock with removeBackupPath, so the two run one at a time.
     */
    public static synchronized boolean setBackupPathEntity(BackupPathEntity path, Context context) {
        Log.e(TAG, "setBackupPathEntity: " + path.serverString);
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(BACKUP_SERVER_STR, path.serverString);
        editor.putString(BACKUP_SERVER_ID, path.serverId);
        editor.putString(BACKUP_SERVER_NAME_PATH, path.namePath);
        editor.putString(BACKUP_SERVER_ID_PATH, path.idPath);
        editor.putString(BACKUP_SERVER_MODEL_NAME, path.modelName);
        editor.putString(BACKUP_SERVER_MODEL_ID, path.modelId);
        editor.putString(BACKUP_SERVER_ALBUM_FOLDER_ID, path.photoCategoryId);
        editor.putString(BACKUP_SERVER_VIDEO_FOLDER_ID, path.videoCategoryId);
        editor.putString(BACKUP_SERVER_FILES_FOLDER_ID, path.folderCategoryId);
        return editor.commit();
    }

    /**
     * Rebuilds the saved backup target, or returns null when a required field is empty. Missing
     * category ids default to the BackupPathEntity category name constants, while namePath and
     * idPath default to empty and are not checked, so an entity may come back with empty paths.
     */
    public static BackupPathEntity getBackupPathEntity(Context context) {
        String serverString = getSP(context).getString(BACKUP_SERVER_STR, "");
        String serverId = getSP(context).getString(BACKUP_SERVER_ID, "");
        String namePath = getSP(context).getString(BACKUP_SERVER_NAME_PATH, "");
        String idPath = getSP(context).getString(BACKUP_SERVER_ID_PATH, "");
        String modelName = getSP(context).getString(BACKUP_SERVER_MODEL_NAME, "");
        String modelId = getSP(context).getString(BACKUP_SERVER_MODEL_ID, "");
        String photoCategoryId = getSP(context).getString(BACKUP_SERVER_ALBUM_FOLDER_ID, BackupPathEntity.PHOTO_CATEGORY_NAME);
        String videoCategoryId = getSP(context).getString(BACKUP_SERVER_VIDEO_FOLDER_ID, BackupPathEntity.VIDEO_CATEGORY_NAME);
        String folderCategoryId = getSP(context).getString(BACKUP_SERVER_FILES_FOLDER_ID, BackupPathEntity.FOLDER_CATEGORY_NAME);

        // Server string, server id, model name, model id and the three category ids must all be
        // non-empty; TextUtils.isEmpty treats null and "" alike, so a fresh file returns null
        // because the server string defaults to empty.
        if (!TextUtils.isEmpty(serverString) && !TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(modelId) && !TextUtils.isEmpty(photoCategoryId) && !TextUtils.isEmpty(videoCategoryId) && !TextUtils.isEmpty(folderCategoryId)) {
            return new BackupPathEntity(serverString, serverId, namePath, idPath, modelName, modelId, photoCategoryId, videoCategoryId, folderCategoryId);
        }
        return null;
    }

    /**
     * Removes the nine keys setBackupPathEntity writes, in one commit; afterwards
     * getBackupPathEntity returns null because the server string reads back as empty.
     */
    public static synchronized boolean removeBackupPath(Context context) {
        Log.e(TAG, "removeBackupPath: ");
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(BACKUP_SERVER_STR);
        editor.remove(BACKUP_SERVER_ID);
        editor.remove(BACKUP_SERVER_NAME_PATH);
        editor.remove(BACKUP_SERVER_ID_PATH);
        editor.remove(BACKUP_SERVER_MODEL_NAME);
        editor.remove(BACKUP_SERVER_MODEL_ID);
        editor.remove(BACKUP_SERVER_ALBUM_FOLDER_ID);
        editor.remove(BACKUP_SERVER_VIDEO_FOLDER_ID);
        editor.remove(BACKUP_SERVER_FILES_FOLDER_ID);
        return editor.commit();
    }

    /**
     * When isIP is true the account passes whatever server and name are; otherwise both strings
     * must be non-empty, e.g. (false, "host", "") gives false.
     */
    public static boolean AccountLegal(boolean isIP, String server, String name) {
        if (isIP) {
            return true;
        }
        return !TextUtils.isEmpty(server) && !TextUtils.isEmpty(name);
    }

    /**
     * Encodes each map entry as key;value; a null map yields an empty set, so saving null stores
     * an empty set rather than removing the key.
     */
    private static Set<String> convertMapToSet(HashMap<String, String> map) {
        Set<String> set = new HashSet<>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                set.add(entry.getKey() + SEPARATOR + entry.getValue());
            }
        }
        return set;
    }

    private static HashMap<String, String> convertSetToMap(Set<String> set) {
        HashMap<String, String> map = new HashMap<>();
        if (set != null) {
            for (String str : set) {
                // split drops trailing empty strings, so "a;b" gives two parts and is kept, "a;"
                // gives one part and is skipped, and "a;b;c" (a key or value holding ';') gives
                // three parts and is skipped; ";b" yields an empty key that is kept.
                String[] values = str.split(SEPARATOR);
                if (values.length == 2) {
                    map.put(values[0], values[1]);
                }
            }
        }
        return map;
    }

    /**
     * Chooses the preference key by category: 0 album, 1 video, 2 file folders, the same keys
     * getBackupAlbumPaths, getBackupVideoFolders and getBackupFileFolders read. Any other
     * position, or a key never written, returns a new empty map.
     */
    public static HashMap<String, String> getBackupMonitorPath(Context context,int position) {
        Set<String> set = null;
        switch (position) {
            case 0:
                set = getSP(context).getStringSet(BACKUP_ALBUM_PATHS, null);
                break;
            case 1:
                set = getSP(context).getStringSet(BACKUP_VIDEO_FOLDERS, null);
                break;
            case 2:
                set = getSP(context).getStringSet(BACKUP_FILE_FOLDERS, null);
                break;
        }
        if (set != null) {
            return convertSetToMap(set);
        }
        return new HashMap<>(0);
    }

    /**
     * Writes paths under the key for position 0, 1 or 2 and returns the commit result; for any
     * other position nothing is put, yet the empty edit is still committed and its result
     * returned.
     */
    public static boolean setBackupMonitorPath(Context context, HashMap<String, String> paths, int position) {
        SharedPreferences.Editor editor = getSP(context).edit();
        switch (position) {
            case 0:
                editor.putStringSet(BACKUP_ALBUM_PATHS, convertMapToSet(paths));
                break;
            case 1:
                editor.putStringSet(BACKUP_VIDEO_FOLDERS, convertMapToSet(paths));
                break;
            case 2:
                editor.putStringSet(BACKUP_FILE_FOLDERS, convertMapToSet(paths));
                break;
        }

        return editor.commit();
    }


    /**
     * Equivalent to setBackupMonitorPath with position 0, writing the same key.
     */
    public static boolean setBackupAlbumPaths(HashMap<String, String> paths, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putStringSet(BACKUP_ALBUM_PATHS, convertMapToSet(paths));
        return editor.commit();
    }

    public static HashMap<String, String> getBackupAlbumPaths(Context context) {
        Set<String> set = getSP(context).getStringSet(BACKUP_ALBUM_PATHS, null);
        if (set != null) {
            return convertSetToMap(set);
        }
        return new HashMap<>(0);
    }

    /**
     * Stores the auto-start flag for source 0 (photo), 1 (video) or 2 (folder). An unknown source
     * leaves key null, so nothing is written and false is returned.
     */
    public static boolean setAutoBackup(Context context, int source, boolean isAutoBackup) {
        String key = null;
        switch (source) {
            case 0:
                key = BACKUP_SERVER_AUTO_START_PHOTO;
                break;
            case 1:
                key = BACKUP_SERVER_AUTO_START_VIDEO;
                break;
            case 2:
                key = BACKUP_SERVER_AUTO_START_FOLDER;
                break;
        }
        if (!TextUtils.isEmpty(key)) {
            return getSP(context).edit().putBoolean(key, isAutoBackup).commit();
        }
        return false;
    }

    /**
     * Same source mapping as setAutoBackup; unknown sources and never-set flags both read as
     * false.
     */
    public static boolean getAutoBackup(Context context, int source) {
        String key = null;
        switch (source) {
            case 0:
                key = BACKUP_SERVER_AUTO_START_PHOTO;
                break;
            case 1:
                key = BACKUP_SERVER_AUTO_START_VIDEO;
                break;
            case 2:
                key = BACKUP_SERVER_AUTO_START_FOLDER;
                break;
        }
        if (!TextUtils.isEmpty(key)) {
            return getSP(context).getBoolean(key, false);
        }
        return false;
    }

    /**
     * Equivalent to setBackupMonitorPath with position 1; the video getter and the file setter and
     * getter below mirror positions 1 and 2 the same way.
     */
    public static boolean setBackupVideoFolders(HashMap<String, String> paths, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putStringSet(BACKUP_VIDEO_FOLDERS, convertMapToSet(paths));
        return editor.commit();

    }

    public static HashMap<String, String> getBackupVideoFolders(Context context) {
        Set<String> set = getSP(context).getStringSet(BACKUP_VIDEO_FOLDERS, null);
        if (set != null) {
            return convertSetToMap(set);
        }
        return new HashMap<>(0);
    }

    public static boolean setBackupFileFolders(HashMap<String, String> paths, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putStringSet(BACKUP_FILE_FOLDERS, convertMapToSet(paths));
        return editor.commit();

    }

    public static HashMap<String, String> getBackupFileFolders(Context context) {
        Set<String> set = getSP(context).getStringSet(BACKUP_FILE_FOLDERS, null);
        if (set != null) {
            return convertSetToMap(set);
        }
        return new HashMap<>(0);
    }

    public static boolean setVideoWatchUrl(String url, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(VIDEO_WATCH_URL, url);
        return editor.commit();

    }

    public static String getVideoWatchUrl(Context context) {
        // Returns null when no URL has been saved.
        return getSP(context).getString(VIDEO_WATCH_URL, null);
    }

    public static boolean setVideoWatchProgress(int progress, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(VIDEO_WATCH_PROGRESS, progress);
        return editor.commit();
    }

    public static int getVideoWatchProgress(Context context) {
        // Returns -1 when no progress has been saved.
        return getSP(context).getInt(VIDEO_WATCH_PROGRESS, -1);
    }

    public static boolean setAudioModel(int model, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(AUDIO_MODEL, model);
        return editor.commit();
    }

    public static int getAudioModel(Context context) {
        // Returns 0 when no audio model has been saved.
        return getSP(context).getInt(AUDIO_MODEL, 0);
    }

}
