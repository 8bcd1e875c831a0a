/*
 * Keeps the game's settings in private SharedPreferences, checks external storage, and unpacks the
 * bundled resource zip onto it. initGameSettings must run first: it opens the shared preferences
 * and editor that every save and read method uses, and purge drops them again. isAppVersionExpired
 * reads the installed versionCode into appVersion, and unzipGameData later stores that value once
 * unpacking succeeds. unzipGameData does its work on a background thread and reports loading,
 * progress, failure and success as messages to GameActivity.gameHandler.
 */
package com.brivitor.piratesjourney.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.utils.common.LocaleUitls;
import com.brivitor.piratesjourney.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_STORAGE = false;

    /**
     * Root of the unpacked resources on external storage; deleteExistingAssetFile removes the same
     * path, which it builds again from the storage root.
     */
    public static final String RESOURCE_ROOT_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/brivitor/piratesjourney/AppData";

    private static final String TAG = "DataUtils";

    // 游戏运行所需的SD卡空间
    private static final long GAME_NEEDED_SPACE_SIZE = (1024*1024*100);

    /**
     * 资源解压缩后的大小，用于计算解压进度。
     */
    public static final long RESOURCE_UNZIPPED_SIZE = 51601509L;

    public static final String SHARED_PREFERENCES_NAME = "piratesjourney_config";
    public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";
    public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";
    public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";
    /**
     * Both are null until init runs and again after purge, so every save method throws
     * NullPointerException outside that window.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences preferences;

    /**
     * Holds 0 until isAppVersionExpired reads the package's versionCode.
     */
    private static int appVersion = 0;

    private static boolean isFirstInstall = false;

    private static void init() {
        preferences = GameActivity.gameActivity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * commit writes synchronously, so the value is on disk when the call returns; the save methods
     * share one editor.
     */
    public static void saveBooleanValue(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void saveIntValue(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveStringValue(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public static void initGameSettings() {
        init();

        // A missing version key (default -1) means no unpack has finished yet, because only
        // unzipGameData stores it.
        if(getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) == -1) {
            isFirstInstall = true;
        } 

        // Until a successful unpack sets the flag, each start overwrites the stored language with
        // the device language; after that a user choice is kept.
        if(!preferences.getBoolean(KEY_HAS_UNZIP_DATA, false)) {
            editor.putString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
            editor.commit();
        }
    }

    /**
     * 是否挂载SD卡
     */
    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // compareTo returning 0 is plain string equality, so only the exact mounted state counts.
        return (state.compareTo(Environment.MEDIA_MOUNTED) == 0);
    }

    /**
     * SD卡空间是否足够游戏运行。
     * @param appOccupySize 应用已占用的空间，不计入所需空间。
     */
    public static boolean isStorageSpaceEnough(long appOccupySize) {
        // Index 1 is the free space; if storage is not mounted it is 0.
        long availSize = getSDCardSize()[1];
        // Space the app already uses is credited, for example 30 MiB occupied leaves 70 MiB
        // needed; if appOccupySize is 100 MiB or more, needSize is zero or negative and the check
        // passes.
        long needSize = GAME_NEEDED_SPACE_SIZE - appOccupySize;
        return (availSize >= needSize);
    }

    /**
     * SD卡空间是否足够游戏运行。
     */
    public static boolean isStorageSpaceEnough() {
        return isStorageSpaceEnough(0);
    }

    /**
     * Gets the size of SDCard
     * @return result[0] - the total size; result[1] - the size of the free space.
     */
    public static long[] getSDCardSize() {
        long[] result = new long[2];
        if(isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            int blockSize = stat.getBlockSize();
            int totalBlocks = stat.getBlockCount();
            int availableBlocks = stat.getAvailableBlocks();
            // The cast comes before the multiply so large cards do not overflow int, for example
            // 1,000,000 blocks of 4096 bytes is 4,096,000,000.
            result[0] = (long) totalBlocks * blockSize;
            result[1] = (long) availableBlocks * blockSize;
        }
        // Both entries stay 0 when storage is not mounted.
        return result;
    }

    /**
     * 格式化文件大小。字节数转换为MB之类。
     * 大于900时转换为更大的单位。
     * @param size 文件的大小
     */
    public static String formatSize(long size) {
        return formatSize(size, false);
    }

    /**
     * Divides by 1024 while the value exceeds 900, so the unit switches before it reaches 1000.
     * For example, 1,500,000 bytes becomes 1464.84 KB and then 1.43 MB, giving "1.43MB", or
     * "1.4MB" when isShorter is set.
     */
    public static String formatSize(long size, boolean isShorter) {
        float realSize =  size;
        String flag = "B";
        if(realSize > 900) {
            flag = "KB";
            realSize = realSize / 1024;
        }
        if(realSize > 900) {
            flag = "MB";
            realSize = realSize / 1024;
        }
        if(realSize > 900) {
            flag = "GB";
            realSize = realSize / 1024;
        }
        if(realSize > 900) {
            flag = "TB";
            realSize = realSize / 1024;
        }
        if(realSize > 900) {
            flag = "PB";
            realSize = realSize / 1024;
        }

        String sizeStr;

        // Values under 1 occur only as bytes between 0 and 1 or after a division, such as 950 B
        // giving 0.93 KB; they always keep two decimals.
        if(realSize < 1) {
            sizeStr = String.format("%.2f", realSize);
        } else if(realSize < 10) {
            if(isShorter) {
                sizeStr = String.format("%.1f", realSize);
            } else {
                sizeStr = String.format("%.2f", realSize);
            }
        } else if(realSize < 100) {
            if(isShorter) {
                sizeStr = String.format("%.0f", realSize);
            } else {
                sizeStr = String.format("%.2f", realSize);
            }
        } else {
            // Values of 100 and up are shown whole in both modes.
            sizeStr = String.format("%.0f", realSize);
        }

        return sizeStr + flag;
    }

    public static boolean isFirstInstall() {
        return isFirstInstall;
    }

    /**
     * A missing stored version (-1) or one below the installed versionCode counts as expired, for
     * example -1 < 5 or 4 < 5. If the package lookup fails, appVersion keeps its previous value.
     */
    public static boolean isAppVersionExpired() {
        boolean isExpired = false;
        PackageManager pm = GameActivity.gameActivity.getPackageManager();
        PackageInfo packageInfo = null ;
        try {
            packageInfo = pm.getPackageInfo(GameActivity.gameActivity.getPackageName(),0);
            // unzipGameData stores this value after success, so this method must run first or the
            // stored version is 0.
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.LogException(TAG, e);
        }
        if(getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) < appVersion) {
            isExpired = true;
        }
        return isExpired;
    }

    public static void unzipGameData() {
        // The flag is cleared before work starts, so an unpack that fails or is cut short leaves
        // it false and the next start writes the language default again.
        saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
        Thread thread = new Thread() {
            public void run() {
                try {
                    //Send unzip begin message
                    GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_UNZIP_DATA_SHOW_LOADING_DIALOG);
                    // first delete all game data folder.
                    deleteExistingAssetFile(false);
                    // unzip game data.
                    unzipAssetFile(GameActivity.gameActivity, ZIP_FILE_NAME, Environment.getExternalStorageDirectory().getAbsolutePath(), true);
                } catch (Exception e) {
                    // Any exception ends the thread here, and neither the flag nor the version is
                    // saved, so the unpack counts as not done.
                    DebugUtil.LogException(TAG, e);
                    // inform handler of the unzip failure
                    GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_UNZIP_DATA_FAILED);
                    return;
                }
                // save unzip data flag
                saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
                // Stored only after the flag, so a stored version always means a finished unpack.
                saveIntValue(KEY_CURRENT_VERSION, appVersion);
                // inform handler of the unzip completion
                GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_UNZIP_DATA_SUCCEEDED);
            }
        };
        thread.start();
    }

    private static final boolean NEED_CHECKSUM = true;

    /**
     * 删除已解压的游戏资源。needEraseSaveData为true时同时删除存档。
     */
    public static void deleteExistingAssetFile(boolean needEraseSaveData) {
        final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

        try {
            // Resources and save data sit side by side under the same brivitor/piratesjourney
            // folder on external storage.
            deleteFileRecursively(ROOT_PATH + "/brivitor/piratesjourney/AppData");

            if(needEraseSaveData){
                deleteFileRecursively(ROOT_PATH + "/brivitor/piratesjourney/Documents");
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller carries on and unpacks over whatever
            // remains.
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * 删除文件夹及其下面的所有文件
     */
    private static void deleteFileRecursively(String filePath) throws IOException {
        // Depth first: children are removed before their directory, because File.delete does not
        // remove a non-empty directory.
        File file = new File(filePath);
        if(file.exists()) {
            if(file.isDirectory()) {
                File[] files = file.listFiles();
                if(files.length == 0) {
                    file.delete();
                } else {
                    for (int i = 0; i < files.length; i++) {
                        deleteFileRecursively(files[i].getAbsolutePath());
                    }
                    file.delete();
                }
            } else {
                file.delete();
            }
        } else {
            DebugUtil.LogDebug(TAG, "delete file does not exist: " + filePath);
        }

    }

    private static final String ZIP_FILE_NAME = "brivitor.zip";
    /**
     * Checksum算法。默认为Adler32。
     */
    private static final boolean USE_CRC32 = false;
    
    /**
     * 从assets解压缩zip文件
     * @param context   上下文对象
     * @param assetName 压缩文件名
     * @param outputDirectory   输出目录
     * @param isReWrite 是否覆盖
     * @throws IOException
     */
    public static void unzipAssetFile(Context context, String assetName,
            String outputDirectory, boolean isReWrite) throws IOException {
        // 创建解压目标目录
        File file = new File(outputDirectory);
        // 如果目标目录不存在，则创建
        if (!file.exists()) {
            // Creates every missing parent of the output directory.
            file.mkdirs();
        }
        // 打开压缩文件
        InputStream inputStream = context.getAssets().open(assetName);
        // 缓冲区
        byte[] buffer = new byte[1024*20];

        // 获取CheckedInputStream
        InputStream checkedInputStream = new CheckedInputStream(
                inputStream, new Adler32());

        // 获取BufferedInputStream
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                checkedInputStream);
        // 获取ZipInputStream
        ZipInputStream zipInputStream = new ZipInputStream(
                bufferedInputStream);
        // Entry
        ZipEntry zipEntry = null;

        // realSize counts bytes written across all entries, so the percent covers the whole
        // archive against RESOURCE_UNZIPPED_SIZE.
        int prevPercent = 0;
        int currentPercent = 0;
        float fullSize = RESOURCE_UNZIPPED_SIZE;
        float realSize = 0;

        // 循环，直到读取完zip文件中所有的Entry
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            // 如果同名的目录，则不解压缩
            if(zipEntry.isDirectory()) {
                // Entry names are joined to outputDirectory as given. mkdir creates only one
                // level, so parent directories must already exist or come as earlier entries.
                File descFile = new File(outputDirectory + File.separator
                        + zipEntry.getName());
                if (!isReWrite && descFile.exists()) {
                    // When not rewriting, an existing entry is skipped, and its bytes never add to
                    // the progress.
                    continue;
                } else {
                    // 创建目录
                    descFile.mkdir();
                }
            } else { 
                // 如果同名的文件，是否覆盖
                File descFile = new File(outputDirectory + File.separator
                        + zipEntry.getName());
                // createNewFile throws IOException if the parent directory is missing, which ends
                // the whole unpack through unzipGameData's catch.
                if (!isReWrite && descFile.exists()) {
                    continue;
                } else {
                    // 创建文件
                    descFile.createNewFile();
                }

                // 输出文件流
                FileOutputStream fileOutputStream = new FileOutputStream(
                        descFile);
                // 使用CheckedOutputStream计算写出内容的校验和
                CheckedOutputStream checkedOutputStream = new CheckedOutputStream(
                        fileOutputStream, new Adler32());

                // 使用BufferedOutputStream
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                        checkedOutputStream);

                // 开始读文件流
                int count = -1;
                // read returns -1 at the end of the current entry, which ends this loop;
                // getNextEntry then moves to the next one.
                while ((count = zipInputStream.read(buffer)) > 0) {
                    // 写到目标文件中
                    bufferedOutputStream.write(buffer, 0, count);
                    realSize += count;
                    // For example, with 51,601,509 as the full size, 516,016 bytes written gives 1
                    // percent.
                    currentPercent = (int) (100.0f * realSize / fullSize);
                    // A message goes out only when the whole percent changes, so at most about one
                    // per percent, not one per 20 KB buffer.
                    if(prevPercent != currentPercent) {
                        // unzip progress message
                        GameActivity.gameHandler.sendMessage(
                                GameActivity.gameHandler.obtainMessage(
                                        GameActivity.MSG_UNZIP_DATA_SET_PROGRESS,
                                        currentPercent, 0));
                        // Closing the buffered stream flushes it and closes the file before the
                        // next entry.
                        prevPercent = currentPercent;
                    }
                }

                // 关闭
                bufferedOutputStream.close();
            }
        }

        // 关闭流
        zipInputStream.close();
    }
    
    public static String getDeviceLanguage() {
        return LocaleUitls.getIOSLanguageCodeFromJava(Locale.getDefault().getLanguage());
    }

    public static String getGameSetLanguageCode() {
        // Falls back to the device language when no code is stored; preferences must be
        // initialised.
        return preferences.getString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
    }

    /**
     * After this, every save and read method fails until initGameSettings runs again.
     */
    public static void purge() {
        preferences = null;
        editor = null;
    }
}
