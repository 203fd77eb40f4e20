/*
 * Names the app's SQLite file and creates its four tables: users, cameras, alarms and alarm
 * devices. Each table has an autoincrement _id, which is why the sqlite_sequence table exists for
 * CameraInfoService.updateSequence to reset. Android calls onCreate the first time the file is
 * opened and onUpgrade when DB_VERSION is higher than the stored version. Upgrading drops all four
 * tables and recreates them, so every stored row is lost.
 */
package com.rennemex.dbhelp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteOpenHelper extends SQLiteOpenHelper {
	static final String TAG = "DBHelper";

	private Context ctx;

	/**
	 * 本地摄像机信息
	 */
	public static final String TAB_CAMERAINFO = "tab_cameraInfo";

	/**
	 * 用户信息表
	 */
	public static final String TAB_USERINFO = "tab_userInfo";

	/**
	 * 报警信息表
	 */
	public static final String TAB_ALARMINFO = "tab_alarmInfo";

	/**
	 * 接警云红外表
	 */
	public final static String TAB_ALARMDEVICE_INFO = "tab_alarmdevice_info";

	private final String CREATE_TAB_USERINFO = "create table " + TAB_USERINFO + " ("
			+ "_id integer primary key autoincrement, "
			+ "accounts varchar(255), "
			+ "pass varchar(255),"
			+ "created varchar(255),"
			+ "isCheck varchar(50),"
			+ "userEmail varchar(50),"
			+ "userToken varchar(50));";

	/**
	 * The column names here must match the string keys CameraInfoService uses in ContentValues and
	 * cursor lookups; renaming one side alone breaks the other. No unique constraint is declared,
	 * so the table itself accepts several rows with the same sn and userName.
	 */
	private final String CREATE_TAB_CAMERAINFO = "create table " + TAB_CAMERAINFO + " ("
			+ "_id Integer primary key autoincrement,"
			+ "sn varchar(255), "
			+ "sip varchar(255),"
			+ "nickname varchar(255),"
			+ "isonline Integer,"
			+ "enablemd Integer,"
			+ "isUpdate Integer,"
			+ "new varchar(255),"
			+ "old varchar(255),"
			+ "url varchar(255),"
			+ "upgradeStatus Integer,"
			+ "userName varchar(255),"
			+ "typeid varchar(255));";

	/**
	 * Only this statement uses "if not exists", so it alone does not fail if its table already
	 * exists when onCreate runs.
	 */
	private final String CREATE_TAB_ALARMINFO = "CREATE TABLE if not exists " + TAB_ALARMINFO + " ("
			+ "_id integer PRIMARY KEY autoincrement," +
			"alarmId varchar(255)," +
			"alarmType varchar(255), " +
			"devType varchar(255), " +
			"ipcamSn varchar(255), " +
			"ipcamNickName varchar(255), " +
			"subSn varchar(255), " +
			"subNickName varchar(255), " +
			"alarmTime varchar(255)," +
			"alarmPicId varchar(255), " +
			"alarmStatus int, " +
			"userName varchar(255));";

	private final String CREATE_TAB_ALARMDEVICE_INFO = "create table " + TAB_ALARMDEVICE_INFO + " ("
			+ "_id Integer primary key autoincrement,"
			+ "sn varchar(255), "
			+ "nickname varchar(255),"
			+ "enablemd Integer,"
			+ "camSn varchar(255),"
			+ "typeid varchar(255));";

	private static final String DB_NAME = "com_ecam_one.db";
	/**
	 * Raising this number makes Android call onUpgrade on existing installs, which wipes all data.
	 */
	private static final int DB_VERSION = 1;
	
	public SqliteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.ctx = context;
	}

	public SqliteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		this.ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TAB_USERINFO);
		db.execSQL(CREATE_TAB_CAMERAINFO);
		db.execSQL(CREATE_TAB_ALARMINFO);
		db.execSQL(CREATE_TAB_ALARMDEVICE_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop order does not matter because no table declares a reference to another.
		db.execSQL("DROP TABLE IF EXISTS " + TAB_USERINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TAB_CAMERAINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TAB_ALARMINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TAB_ALARMDEVICE_INFO);
		onCreate(db);
	}

}
