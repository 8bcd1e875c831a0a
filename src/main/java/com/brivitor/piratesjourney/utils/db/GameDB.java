/*
 * Opens the app's SQLite file gamedata.sqlite through a single lazily created SQLiteOpenHelper
 * shared by the game. The helper creates the order_info table the first time the file is opened,
 * and DBUtils reads and writes it. The schema is at version 1, and upgrades only log.
 */
package com.brivitor.piratesjourney.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;

public class GameDB extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;
    private static final String TAG = "GameDB";
    private static final String DATABASE_PATH =
        "/data/data/" + DeviceInfo.getPackageName() + "/databases";
    private static final String DATABASE_FILENAME = "gamedata.sqlite";
    private static GameDB sharedDB = null;
    /**
     * Synchronized so concurrent first calls build one helper. It uses the application context so
     * the helper does not hold the activity.
     */
    public static synchronized GameDB sharedDB() {
        if (sharedDB == null) {
            createDatabase();
            sharedDB = new GameDB(GameActivity.gameActivity.getApplicationContext());
        }

        return sharedDB;
    }

    // 数据库版本号
    private static final int DATABASE_VERSION = 1;

    private GameDB(Context context) {
        super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
    }

    private static void createDatabase() {
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(TAG, "DB onCreate");
        sqLiteDatabase.execSQL("CREATE TABLE order_info("
                + "order_id TEXT NOT NULL, "
                + "item_id TEXT, "
                + "user_name TEXT NOT NULL, "
                + "payment_channel INTEGER, "
                + "item_name TEXT, "
                + "serial_num TEXT, "
                + "is_succeeded INTEGER NOT NULL DEFAULT 0, "
                + "is_closed INTEGER NOT NULL DEFAULT 0, "
                + "create_date TEXT NOT NULL DEFAULT (datetime('now', 'localtime')), "
                + "close_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        Log.d(TAG, "DB onUpgrade");
    }
}
