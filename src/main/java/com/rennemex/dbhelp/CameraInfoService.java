/*
 * Stores and reads camera records in the tab_cameraInfo table, matching rows by the pair of serial
 * number (sn) and userName. The constructor creates one SqliteOpenHelper through open(), and every
 * later method asks it for a database and keeps that handle in the shared db field. The queries
 * keep their result set in the shared cursor field and close it in finally. batchUpdate chains
 * queryBydevSn with insert or update for each item, so the lookup decides whether a row is added
 * or rewritten. Boolean flags are stored as 1 or 0 integers, and userName is passed separately so
 * one table holds the cameras of many users.
 */
package com.rennemex.dbhelp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.rennemex.model.CameraInfo;
import com.rennemex.utils.Helper;

import java.util.ArrayList;

public class CameraInfoService {

	/**
	 * Created by open(); every other method dereferences it, so the constructor's call to open()
	 * must run before any of them.
	 */
	private SqliteOpenHelper mOpenHelper = null;
	/**
	 * Last database handle fetched from the helper; each method overwrites it, and closeDB closes
	 * whichever handle was fetched last.
	 */
	private SQLiteDatabase db;
	/**
	 * Result set of the most recent query; closeCursor closes it and resets it to null, so a
	 * second closeCursor call does nothing.
	 */
	private Cursor cursor;
	private Context ctx;

	public CameraInfoService(Context context) {
		this.ctx = context;
		open();
	}

	/**
	 * Returns the existing helper on repeat calls, so a second helper is never created.
	 * Constructing the helper does not open the file; SQLiteOpenHelper opens it on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public SqliteOpenHelper open() throws SQLiteException {
		if (mOpenHelper == null) {
			mOpenHelper = new SqliteOpenHelper(ctx);
			return mOpenHelper;
		}
		return mOpenHelper;
	}

	/**
	 * If close throws, the exception is printed and swallowed, and cursor keeps its old value
	 * because the reset to null comes after close.
	 */
	private void closeCursor() {
		if (cursor != null) {
			try {
				cursor.close();
				cursor = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void closeDB() {
		// The isOpen check lets this run twice, or before any database was fetched, without error;
		// resetting db to null makes the next null check short-circuit.
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}

	public void clearTable() {
		db = mOpenHelper.getWritableDatabase();
		// Deletes every row for all users, not only one. The autoincrement counter in
		// sqlite_sequence is left unchanged; updateSequence resets it.
		String sql = "delete from " + SqliteOpenHelper.TAB_CAMERAINFO;
		db.execSQL(sql);
	}

	/**
	 * 每次删除tab_cameraInfo表中的数据后从0开始在设置ID值
	 */
	public void updateSequence() {
		db = mOpenHelper.getWritableDatabase();
		// sqlite_sequence holds the last id handed out for each AUTOINCREMENT table. Setting it to
		// 0 while the table is empty makes the next insert get _id 1, for example after clearTable
		// removed rows 1 to 5.
		String sql = "UPDATE sqlite_sequence SET seq = 0 WHERE name = '"
				+ SqliteOpenHelper.TAB_CAMERAINFO + "'";
		db.execSQL(sql);
	}

	/**
	 * Inserts all items in one transaction. Returns the new row ids in list order, with -1 for any
	 * row the insert rejected, and returns null for an empty list. Any exception skips
	 * setTransactionSuccessful, so endTransaction rolls back every row, and returns null.
	 */
	public int[] batchInsert(ArrayList<CameraInfo> info, String userName) {
		int[] dbRow = null;
		db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < info.size(); i++) {
				// The array is created inside the loop, so an empty list never allocates it and
				// the method returns null rather than an empty array.
				if (dbRow == null) {
					dbRow = new int[info.size()];
				}
				CameraInfo item = info.get(i);
				ContentValues values = new ContentValues();
				values.put("sn",
						item.getSn());
				values.put("sip",
						item.getSipPhone());
				values.put("nickname",
						item.getNickName());
				values.put("enablemd",
						item.getEnablemd());
				values.put("isonline",
						item.isIsonline() ? 1 : 0);
				values.put(
						"isUpdate",
						item.isUpdate() ? 1 : 0);
				values.put(
						"new",
						item.getNewVersion());
				values.put(
						"old",
						item.getOldVersion());
				values.put(
						"url",
						item.getUpdateUrl());
				values.put("upgradeStatus",
						item.getUpgradeStatus());

				values.put("typeid",
						item.getTypeid());
				// userName comes from the argument, not from the item, so every row in the batch
				// is tagged with the same user.
				values.put(
						"userName",
						userName);
				// insert returns the new rowid as a long, or -1 on failure; the cast to int keeps
				// the value for ids within int range.
				dbRow[i] = (int) db.insert(SqliteOpenHelper.TAB_CAMERAINFO,
						null, values);
				System.out.println(dbRow[i] + " : count insert AlarmInfo  ");
			}
			// A row rejected with -1 does not throw, so it does not stop the other rows from being
			// committed here.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return null;
		} finally {
			db.endTransaction();
		}
		return dbRow;
	}

	/**
	 * Inserts or updates each item by sn and userName. insert and update get the database from the
	 * same helper, so their writes fall inside this transaction. Any exception rolls back the
	 * whole list and returns false.
	 */
	public boolean batchUpdate(ArrayList<CameraInfo> cameraInfos, String userName) {
		db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < cameraInfos.size(); i++) {
				CameraInfo item = cameraInfos.get(i);
				// A null result means no row has this sn for this user, so the item is inserted.
				// queryBydevSn also returns null when its query throws, and that case is sent to
				// insert as well.
				CameraInfo camInfo = queryBydevSn(item.getSn(), userName);
				if (camInfo == null) {
					insert(item, userName);
				} else {
					// update matches on both sn and userName, so it rewrites every row with that
					// pair. The count it returns is not checked here.
					update(item, userName);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * 根据摄像机id得到摄像机信息
	 * 
	 * @param devSn
	 * @param userName
	 * @return
	 */
	public CameraInfo queryBydevSn(String devSn, String userName) {
		// getReadableDatabase normally returns the same object as getWritableDatabase. When called
		// from batchUpdate, this read therefore runs on the connection holding the open
		// transaction and sees its rows.
		db = mOpenHelper.getReadableDatabase();
		try {
			// Both values are passed as ? arguments, so they are bound rather than joined into the
			// SQL text.
			String sql = "select * from " + SqliteOpenHelper.TAB_CAMERAINFO
					+ " where " + "sn"
					+ " = ? and "
					+ "userName"
					+ " = ?";
			String[] selectionArgs = { devSn, userName };
			cursor = db.rawQuery(sql, selectionArgs);
			// The loop returns on its first row, so if several rows share this sn and userName,
			// only the first one the query yields is returned.
			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				String sn = cursor
						.getString(cursor
								.getColumnIndex("sn"));
				String nickName = cursor
						.getString(cursor
								.getColumnIndex("nickname"));
				String sipPhone = cursor
						.getString(cursor
								.getColumnIndex("sip"));
				String enablemd = cursor.getString(cursor
						.getColumnIndex("enablemd"));
				int isUpdate = cursor.getInt(cursor
						.getColumnIndex("isUpdate"));
				int isonline = cursor
						.getInt(cursor
								.getColumnIndex("isonline"));
				String new_version = cursor.getString(cursor
						.getColumnIndex("new"));
				String old_version = cursor.getString(cursor
						.getColumnIndex("old"));
				String update_url = cursor.getString(cursor
						.getColumnIndex("url"));
				int upgradeStatus = cursor
						.getInt(cursor
								.getColumnIndex("upgradeStatus"));
				String typeId = cursor.getString(cursor
						.getColumnIndex("typeid"));
				String username = cursor
						.getString(cursor
								.getColumnIndex("userName"));

				CameraInfo cameraInfo = new CameraInfo();
				cameraInfo.set_id(_id);
				cameraInfo.setSn(sn);
				cameraInfo.setSipPhone(sipPhone);
				// setIsonline and setUpdate receive the stored 1 or 0 int here, while insert and
				// update read them back as booleans through isIsonline and isUpdate.
				cameraInfo.setIsonline(isonline);
				cameraInfo.setNickName(nickName);
				cameraInfo.setEnablemd(enablemd);
				cameraInfo.setUpgradeStatus(upgradeStatus);
				cameraInfo.setUpdate(isUpdate);
				cameraInfo.setNewVersion(new_version);
				cameraInfo.setOldVersion(old_version);
				cameraInfo.setUpdateUrl(update_url);
				cameraInfo.setUserName(username);
				cameraInfo.setTypeid(typeId);
				return cameraInfo;
			}

		} catch (Exception e) {

		} finally {
			closeCursor();
		}
		// null means either that no row matched or that the query threw, because the empty catch
		// falls through to here; callers cannot tell the two apart.
		return null;
	}

	public int update(CameraInfo cameraInfo, String userName) {
		db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sn",
				cameraInfo.getSn());
		values.put("sip",
				cameraInfo.getSipPhone());
		values.put("nickname",
				cameraInfo.getNickName());
		values.put("enablemd",
				cameraInfo.getEnablemd());
		values.put("isUpdate",
				cameraInfo.isUpdate() ? 1 : 0);
		values.put("isonline",
				cameraInfo.isIsonline() ? 1 : 0);
		values.put("new",
				cameraInfo.getNewVersion());
		values.put("old",
				cameraInfo.getOldVersion());
		values.put("url",
				cameraInfo.getUpdateUrl());
		values.put("upgradeStatus",
				cameraInfo.getUpgradeStatus());
		values.put("typeid",
				cameraInfo.getTypeid());
		values.put("userName",
				userName);
		// Returns the number of rows changed, which is 0 when no row has this sn for this user;
		// the row is not created in that case.
		int count = db.update(
				SqliteOpenHelper.TAB_CAMERAINFO,
				values,
				"sn = ?  and userName = ?",
				new String[] { cameraInfo.getSn(), userName });
		return count;
	}

	/**
	 * 跟新设备名字
	 * 
	 * @param updateDevName
	 * @param devSn
	 * @param userName
	 */
	public void updateDevName(String updateDevName, String devSn, String userName) {
		db = mOpenHelper.getWritableDatabase();
		// execSQL returns nothing, so the caller cannot learn whether any row matched. The bind
		// array must follow the order of the three ? marks: new name, sn, user.
		db.execSQL("update "
				+ SqliteOpenHelper.TAB_CAMERAINFO
				+ " set "
				+ "nickname"
				+ "= ? where "
				+ "sn"
				+ " = ? and "
				+ "userName"
				+ " = ?", new String[] { updateDevName, devSn, userName });
	}

	public int insert(CameraInfo cameraInfo, String userName) {
		db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sn",
				cameraInfo.getSn());
		values.put("sip",
				cameraInfo.getSipPhone());
		values.put("nickname",
				cameraInfo.getNickName());
		values.put("enablemd",
				cameraInfo.getEnablemd());
		values.put("isUpdate",
				cameraInfo.isUpdate() ? 1 : 0);
		values.put("isonline",
				cameraInfo.isIsonline() ? 1 : 0);
		values.put("new",
				cameraInfo.getNewVersion());
		values.put("old",
				cameraInfo.getOldVersion());
		values.put("url",
				cameraInfo.getUpdateUrl());
		values.put("upgradeStatus",
				cameraInfo.getUpgradeStatus());
		values.put("typeid",
				cameraInfo.getTypeid());
		values.put("userName",
				userName);
		// Holds the new rowid, or -1 if the insert failed, not a count of rows.
		int count = (int) db.insert(SqliteOpenHelper.TAB_CAMERAINFO, null,
				values);
		Helper.showLog("insert", count + " :insert ** ");
		return count;
	}

	/**
	 * 根据摄像机id得到摄像机昵称
	 * 
	 * @param devSn
	 * @param userName
	 * @return
	 */
	public String queryDevNameBydevSn(String devSn, String userName) {
		db = mOpenHelper.getReadableDatabase();
		String nickName = null;
		try {
			String sql = "select "
					+ "nickname"
					+ " from "
					+ SqliteOpenHelper.TAB_CAMERAINFO
					+ " where "
					+ "sn"
					+ " = ? and "
					+ "userName"
					+ " = ?";
			String[] selectionArgs = { devSn, userName };
			cursor = db.rawQuery(sql, selectionArgs);
			// Returns the first matching nickname. nickName stays null when no row matches or when
			// the query throws, so the final return yields null in both cases.
			while (cursor.moveToNext()) {

				nickName = cursor.getString(cursor
						.getColumnIndex("nickname"));
				return nickName;
			}

		} catch (Exception e) {

		} finally {
			closeCursor();
		}
		return nickName;
	}

	/**
	 * 根据用户名查找现有设备列表
	 * 
	 * @param userName
	 * @return
	 */
	public ArrayList<CameraInfo> queryByUserName(String userName) {
		// The list starts empty, so a user with no cameras gets an empty list; null is returned
		// only when reading the rows throws.
		ArrayList<CameraInfo> cameraInfos = new ArrayList<CameraInfo>();
		db = mOpenHelper.getReadableDatabase();
		try {
			String sql = "select * from " + SqliteOpenHelper.TAB_CAMERAINFO
					+ " where "
					+ "userName"
					+ " = ?";
			String[] selectionArgs = { userName };
			cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				String sn = cursor
						.getString(cursor
								.getColumnIndex("sn"));
				String nickName = cursor
						.getString(cursor
								.getColumnIndex("nickname"));
				String sipPhone = cursor
						.getString(cursor
								.getColumnIndex("sip"));
				String enablemd = cursor.getString(cursor
						.getColumnIndex("enablemd"));
				Helper.showLog("CameraInfoService", " queryByUserName enablemd: " + enablemd);
				int isUpdate = cursor.getInt(cursor
						.getColumnIndex("isUpdate"));
				int isonline = cursor
						.getInt(cursor
								.getColumnIndex("isonline"));
				String new_version = cursor.getString(cursor
						.getColumnIndex("new"));
				String old_version = cursor.getString(cursor
						.getColumnIndex("old"));
				String update_url = cursor.getString(cursor
						.getColumnIndex("url"));
				int upgradeStatus = cursor
						.getInt(cursor
								.getColumnIndex("upgradeStatus"));
				String typeId = cursor.getString(cursor
						.getColumnIndex("typeid"));
				String username = cursor
						.getString(cursor
								.getColumnIndex("userName"));

				CameraInfo cameraInfo = new CameraInfo();
				cameraInfo.set_id(_id);
				cameraInfo.setSn(sn);
				cameraInfo.setSipPhone(sipPhone);
				cameraInfo.setIsonline(isonline);
				cameraInfo.setNickName(nickName);
				cameraInfo.setEnablemd(enablemd);
				cameraInfo.setUpdate(isUpdate);
				cameraInfo.setUpgradeStatus(upgradeStatus);
				cameraInfo.setNewVersion(new_version);
				cameraInfo.setOldVersion(old_version);
				cameraInfo.setUpdateUrl(update_url);
				cameraInfo.setTypeid(typeId);
				cameraInfo.setUserName(username);
				cameraInfos.add(cameraInfo);
			}
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor();
		}
		return cameraInfos;
	}

	/**
	 * 删除一个摄像机 唯一值
	 */
	public boolean deleteByDevSn(String userName, String devSn) {
		db = mOpenHelper.getWritableDatabase();
		// Removes every row with this user and sn. Returns true when at least one row was deleted
		// and false when none matched.
		int i = db.delete(SqliteOpenHelper.TAB_CAMERAINFO, "userName= ? and " + "sn = ?", new String[] { userName, devSn });
		return i > 0;
	}

	public void updateDevPirStatus(String updateEnablemd, String userName, String devSn) {
		db = mOpenHelper.getWritableDatabase();
		// The parameters arrive as enablemd, userName, devSn, but the bind order is enablemd, sn,
		// userName. The string value relies on the column's Integer affinity, which stores a
		// numeric string such as "1" as the integer 1.
		db.execSQL("update "
				+ SqliteOpenHelper.TAB_CAMERAINFO
				+ " set "
				+ "enablemd"
				+ "= ? where "
				+ "sn"
				+ " = ? and "
				+ "userName"
				+ " = ?", new String[] { updateEnablemd, devSn, userName });
	}

	public void updateDevIsOnline(int updateIsonline, String userName, String devSn) {
		db = mOpenHelper.getWritableDatabase();
		// The int is bound as its decimal string, so 1 becomes "1", and Integer affinity stores it
		// back as 1. As in updateDevPirStatus, userName comes before devSn in the parameters but
		// after it in the bind order.
		db.execSQL("update "
				+ SqliteOpenHelper.TAB_CAMERAINFO
				+ " set "
				+ "isonline"
				+ "= ? where "
				+ "sn"
				+ " = ? and "
				+ "userName"
				+ " = ?", new String[] { String.valueOf(updateIsonline), devSn, userName });
	}
}
