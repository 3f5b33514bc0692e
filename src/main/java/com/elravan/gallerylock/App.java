/*
 * Holds process-wide state: the application instance, a lazily opened SQLite helper and database,
 * and a list of live activities that exitApp finishes. On first launch, onCreate stores a start
 * timestamp for each trial period, once per key. Activities add themselves in onCreate and remove
 * themselves in onDestroy, so exitApp only reaches screens that are still registered.
 */
package com.elravan.gallerylock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.client.SdkManager;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.util.ImageUtils;

import java.util.ArrayList;

/**
 * 应用全局常用变量及工具类
 *
 */
public class App extends Application {

	public static App instance = null;
	public static DatabaseHelper dbHelper = null;
	public static SQLiteDatabase database = null;
	/**
	 * Filled by registerActivity and emptied by unregisterActivity; exitApp finishes every entry.
	 */
	public static ArrayList<Activity> activities = new ArrayList<>();

	/**
	 * onCreate stores the running application here, so calls made after startup return that
	 * instance.
	 */
	public static App getInstance() {
		if (instance == null) {
			synchronized (App.class) {
				if (instance == null) {
					instance = new App();
				}
			}
		}
		return instance;
	}

	public static DatabaseHelper getDbHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = DatabaseHelper.getInstance(context);
		}
		return dbHelper;
	}

	/**
	 * Returns the cached database if there is one; otherwise it makes sure the helper exists,
	 * opens a writable database and caches it in the static field until closeDatabases clears it.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		if (database != null) {
			return database;
		}

		if (dbHelper == null) {
			getDbHelper(context);
		}

		database = dbHelper.getWritableDatabase();
		return database;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		try {
			SdkManager.setupSdk(this);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		try {
			// Each timestamp is written only when getParam returns the -1 default, so the first
			// launch fixes the start of each trial and later launches keep it. Any exception skips
			// the remaining keys.
			long countDown = (long)ImageUtils.getParam(this,
					"countDown", (long)-1);
			if (countDown == -1) {
				ImageUtils.setParam(this, "countDown",
						System.currentTimeMillis());
			}

			// 入侵者试用期
			long tryTime = (long)ImageUtils.getParam(this,
					"invaderTryTime", (long)-1);
			if (tryTime == -1) {
				ImageUtils.setParam(this, "invaderTryTime",
						System.currentTimeMillis());
			}

			// 相似照片试用期
			tryTime = (long)ImageUtils.getParam(this, "similarTryTime",
					(long)-1);
			if (tryTime == -1) {
				ImageUtils.setParam(this, "similarTryTime",
						System.currentTimeMillis());
			}

			// 谷歌硬盘试用期
			tryTime = (long)ImageUtils.getParam(this, "driveTryTime",
					(long)-1);
			if (tryTime == -1) {
				ImageUtils.setParam(this, "driveTryTime",
						System.currentTimeMillis());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The contains check keeps one entry per activity, even if an activity registers twice.
	 */
	public void registerActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void unregisterActivity(Activity activity) {
		if (activities.contains(activity)) {
			activities.remove(activity);
		}
	}

	/**
	 * Closes the database before its helper and nulls both, so the next getDatabase call opens a
	 * new connection.
	 */
	public static void closeDatabases() {
		if (database != null) {
			database.close();
			database = null;
		}

		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * 退出应用
	 */
	public void exitApp() {
		// 设置全局变量
		AppState.appEntered = false;

		if (activities == null) {
			return;
		}

		// 关闭数据库连接
		try {
			closeDatabases();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 移除缓存中 keys 所列的条目
		try {
			// Each key in the list stored under "keys" is removed from AlbumStorage; if the list
			// is missing, the exception is caught and the activities are still finished below.
			AlbumStorage albumStorage = AlbumStorage.getInstance(getApplicationContext());
			ArrayList<String> albumKeys = (ArrayList<String>) albumStorage.load("keys");
			for (String albumKey : albumKeys) {
				albumStorage.remove(albumKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Finishes every registered activity; each one unregisters itself later from its own
		// onDestroy.
		for (Activity activity : activities) {
			activity.finish();
		}
	}
}
