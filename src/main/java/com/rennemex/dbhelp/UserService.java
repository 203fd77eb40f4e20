/*
 * Keeps a SQLite table of user records, keyed by _id, and offers insert, delete, query and update
 * on it. open must be called first, because it builds the SqliteOpenHelper that every database
 * method uses. Each method then gets a writable or readable handle and stores it in mdb, which
 * closeDB later closes. Rows are matched either by _id or by the accounts column. Reads turn a row
 * into a UserInfo from its id, account, password, check flag, email and token.
 */
package com.rennemex.dbhelp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.rennemex.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 用户表维护
 * 
 */
public class UserService {
	// 数据库
	private SqliteOpenHelper mOpenHelper;
	/**
	 * Holds the handle from the most recent method call; closeDB closes only this one.
	 */
	private SQLiteDatabase mdb;
	/**
	 * Shared by getCursor, getCursorArgs and selUserinfo, so each of those calls replaces the
	 * reference a previous call left here.
	 */
	private Cursor cursor;
	// 上下文
	private Context ctx;
	// 数据表字段名称
	private final String CREATED = "created";
	private final String ACCOUNTS = "accounts";
	private final String PASSWORD = "pass";
	private final String ISCHECK = "isCheck";
	private final String USEREMAIL = "userEmail";
	private final String USERTOKEN = "userToken";
	// 数据表名称与主键
	private final String TABLE_NAME = "tab_userInfo";
	/**
	 * Primary key column; delete, update and updateChecked all match rows on it.
	 */
	private final String KEY = "_id";

	public UserService(Context _ctx) {
		this.ctx = _ctx;
	}

	/**
	 * Only builds the helper; no connection opens until another method calls getWritableDatabase
	 * or getReadableDatabase. Returning this lets it be chained onto the constructor.
	 */
	public UserService open() throws SQLiteException {
		mOpenHelper = new SqliteOpenHelper(ctx);
		return this;
	}

	/**
	 * close database
	 */
	public void closeDB() {
		// The checks let this run before any method has set mdb, or again after it was closed,
		// without error.
		if (null != mdb && mdb.isOpen()) {
			mdb.close();
		}
	}

	/**
	 * Stamps created with createdTime and returns the new row id, or -1 when SQLiteDatabase.insert
	 * fails.
	 */
	public long create(String accounts, String pass, String isCheck,
			String userEmail, String userToken) {

		mdb = mOpenHelper.getWritableDatabase(); 

		ContentValues values = new ContentValues();
		values.put(ACCOUNTS, accounts);
		values.put(PASSWORD, pass);
		values.put(CREATED, createdTime());
		values.put(ISCHECK, isCheck);
		values.put(USEREMAIL, userEmail);
		values.put(USERTOKEN, userToken);

		return mdb.insert(TABLE_NAME, null, values);
	}

	/**
	 * 删除
	 * 
	 * @param userID
	 * @return
	 */
	public boolean delete(String userID) {
		mdb = mOpenHelper.getWritableDatabase();

		// True only when a row with this _id was removed; an unknown id deletes 0 rows and gives
		// false.
		return mdb.delete(TABLE_NAME, KEY + " = ?", new String[] { userID }) > 0;
	}

	/**
	 * Unlike create, this leaves created unset; the row id, or -1 on failure, is only printed, so
	 * the caller gets no result.
	 */
	public void insert(UserInfo userInfo) {
		mdb = mOpenHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(ACCOUNTS, userInfo.getUserAccount());
		values.put(PASSWORD, userInfo.getUserpassword());
		values.put(ISCHECK, userInfo.getIsCheck());
		values.put(USEREMAIL, userInfo.getUserEmail());
		values.put(USERTOKEN, userInfo.getUserToken());

		long i = mdb.insert(TABLE_NAME, KEY, values);

		System.out.println(i + " userInfo ");
	}

	/**
	 * 获取游标
	 * 
	 * @param args
	 * @return
	 */
	public Cursor getCursor(String... args) {
		// Selects every row but only the columns named in args, and hands the open cursor to the
		// caller, who must close it. On any exception the cursor is closed and null is returned.
		try {
			mdb = mOpenHelper.getWritableDatabase();
			cursor = mdb.query(TABLE_NAME, args, null, null, null, null,
					null);

			// A fresh cursor is not on its first row, so this moves there; on an empty result
			// moveToFirst returns false and the cursor stays before the first row.
			if (cursor != null && !cursor.isFirst()) {
				cursor.moveToFirst();
			}
			return cursor;

		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Builds one UserInfo per row in query order; an empty table gives an empty list. The writable
	 * handle fetched first is replaced by the readable one before the query.
	 */
	public ArrayList<UserInfo> queryUsers() {
		// 打开数据库
		mdb = mOpenHelper.getWritableDatabase();

		ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
		// 以只读方式打开数据库
		mdb = mOpenHelper.getReadableDatabase();
		Cursor cursor = mdb.query(TABLE_NAME, new String[] { "*" }, null, null,
				null, null, null);
		// The cursor starts before the first row, so the first moveToNext lands on row one.
		while (cursor.moveToNext()) {
			int udId = cursor.getColumnIndex(KEY);
			int id = cursor.getInt(udId);

			String userAccount = cursor.getString(cursor
					.getColumnIndex(ACCOUNTS));
			String userpassword = cursor.getString(cursor
					.getColumnIndex(PASSWORD));
			String isCheck = cursor.getString(cursor.getColumnIndex(ISCHECK));
			String userEmail = cursor.getString(cursor
					.getColumnIndex(USEREMAIL));
			String userToken = cursor
					.getString(cursor.getColumnIndex(USERTOKEN));

			UserInfo user = new UserInfo(id, userAccount, userpassword,
					isCheck, userEmail, userToken);
			System.out.println(user.toString() + " user.toString ");
			userInfos.add(user);
		}
		cursor.close();

		return userInfos;
	}

	/**
	 * 获取游标
	 * 
	 * @param cols
	 * @param args
	 * @return
	 */
	public Cursor getCursorArgs(String[] cols, String[] args) {
		try {
			mdb = mOpenHelper.getWritableDatabase();
			// Matches accounts exactly; args must hold exactly one value for the single ?
			// placeholder.
			cursor = mdb.query(TABLE_NAME, cols, "accounts=?", args, null,
					null, null);

			if (cursor != null && !cursor.isFirst()) {
				cursor.moveToFirst();
			}
			return cursor;

		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * 更新用户密码与记住密码状态
	 * 
	 * @param userInfo
	 * @return
	 */
	public boolean update(UserInfo userInfo) {
		// Changes only password and isCheck, on the row whose _id equals userInfo.getId(), which
		// is turned into a string for the placeholder.
		mdb = mOpenHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(PASSWORD, userInfo.getUserpassword());
		args.put(ISCHECK, userInfo.getIsCheck());
		return mdb.update(TABLE_NAME, args, KEY + " = ?",
				new String[] { userInfo.getId() + "" }) > 0;
	}

	/*
	 * 获取 用户记住密码信息
	 */
	public UserInfo selUserinfo(String mAccount) {
		// Returns the first row whose accounts equals mAccount, or null when none matches or any
		// exception occurs. The finally block closes the cursor on every path, including the
		// return inside the if.
		mdb = mOpenHelper.getReadableDatabase();
		try {
			String selSql = "select * from  " + TABLE_NAME + " where " + ACCOUNTS
					+ " = ?";
			cursor = mdb.rawQuery(selSql, new String[] { mAccount });
			// Checking getCount sends an empty result straight to the null return.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				int udId = cursor.getColumnIndex(KEY);
				int id = cursor.getInt(udId);

				String userAccount = cursor.getString(cursor
						.getColumnIndex(ACCOUNTS));
				String userpassword = cursor.getString(cursor
						.getColumnIndex(PASSWORD));
				String isCheck = cursor.getString(cursor
						.getColumnIndex(ISCHECK));
				String userEmail = cursor.getString(cursor
						.getColumnIndex(USEREMAIL));
				String userToken = cursor.getString(cursor
						.getColumnIndex(USERTOKEN));

				UserInfo user = new UserInfo(id, userAccount, userpassword,
						isCheck, userEmail, userToken);
				return user;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public boolean updateChecked(int i, String args) {

		mdb = mOpenHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(ISCHECK, args);

		// The id is written into the where clause as text, e.g. i = 5 gives _id=5, and true means
		// at least one row changed.
		return mdb.update(TABLE_NAME, cv, KEY + "=" + i, null) > 0;

	}

	/**
	 * Formats the current time with this pattern in the default locale; each call makes its own
	 * SimpleDateFormat, so no formatter instance is shared.
	 */
	public String createdTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return sdf.format(curDate);
	}

	/**
	 * These getters expose the column-name constants, e.g. to build the column list for getCursor
	 * or getCursorArgs.
	 */
	public String getCREATED() {
		return CREATED;
	}

	public String getACCOUNTS() {
		return ACCOUNTS;
	}

	public String getPASSWORD() {
		return PASSWORD;
	}

	public String getISCHECK() {
		return ISCHECK;
	}

	public String getKEY() {
		return KEY;
	}

}
