/*
 * Stores, reads and deletes alarm records in the SQLite table tab_alarmInfo, with one row per
 * AlarmInfo tagged with the owning user name. A caller builds the service with a Context and calls
 * open() to create the helper, then uses the query, insert, update and delete methods, and finally
 * calls closeDB(). Each data method first fetches a readable or writable database from the helper
 * into the shared db field. The query methods keep their result in the shared cursor field, which
 * closeCursor() releases in their finally blocks. Reads and updates filter by userName, while most
 * deletes match on an id or serial number alone.
 */
package com.rennemex.dbhelp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.rennemex.model.AlarmInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @Function 提示信息<alarmInfo> 的表操作
 */
public class AlarmService {

	/**
	 * Held only so that open() can build the helper later.
	 */
	private Context ctx;
	/**
	 * Null until open() runs, and every data method dereferences it, so calling any of them before
	 * open() throws a NullPointerException.
	 */
	private SqliteOpenHelper mOpenHelper;
	/**
	 * Each data method overwrites this with the helper's current database, so closeDB() closes
	 * whichever one was fetched last.
	 */
	private SQLiteDatabase db;
	/**
	 * Shared by the query methods: each one assigns it and then clears it through closeCursor() in
	 * its finally block.
	 */
	private Cursor cursor;
	private final String TABLE_NAME = "tab_alarmInfo";

	// 构造方法
	public AlarmService(Context context) {
		this.ctx = context;
	}

	// 打开数据库
	public AlarmService open() throws SQLiteException {
		// Calling open() again replaces the helper with a new one built from the same Context.
		mOpenHelper = new SqliteOpenHelper(ctx);
		return this;
	}

	// 关闭cusor
	private void closeCursor() {
		// Does nothing when no query has run, and the field is reset to null only after a
		// successful close.
		if (cursor != null) {
			try {
				cursor.close();
				cursor = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 关闭数据库
	public void closeDB() {
		// Skipped before any data method has run, because db is still null then.
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}

	/** 插入单条记录 */
	public int insert(AlarmInfo alarmInfo, String uName) {
		System.out.println(" ** insert ** alarmInfo: " + alarmInfo.toString());
		db = mOpenHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put("alarmId", alarmInfo.getAlarmId());
		value.put("alarmType", alarmInfo.getAlarmType());
		value.put("devType", alarmInfo.getDevType());
		value.put("ipcamSn", alarmInfo.getIpcamSn());
		value.put("ipcamNickName", alarmInfo.getIpcamNickName());
		value.put("subSn", alarmInfo.getSubSn());
		value.put("subNickName", alarmInfo.getSubNickName());
		value.put("alarmTime", alarmInfo.getAlarmTime());
		value.put("alarmPicId", alarmInfo.getAlarmPicId());
		value.put("alarmStatus", alarmInfo.getAlarmStatus());
		value.put("userName", uName);

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that long
		// is narrowed to int here; _id is not put in the values, so the table assigns it.
		int count = (int) db.insert(TABLE_NAME, null, value);
		System.out.println(count + " : count insert AlarmInfo  ");
		return count;

	}

	/**
	 * 插入列表记录
	 */
	public int[] batchInsert(ArrayList<AlarmInfo> alarmInfos, String uName) {

		for (AlarmInfo alarmInfo : alarmInfos) {
			System.out
					.println(" ** batchInsert ** alarmInfo: " + alarmInfo.toString());
		}

		// The array is created inside the loop, so it stays null for an empty list, and an empty
		// list returns null just as a failed batch does.
		int[] count = null;
		db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {

			for (int i = 0; i < alarmInfos.size(); i++) {
				if (count == null) {
					count = new int[alarmInfos.size()];
				}
				AlarmInfo alarmInfo = alarmInfos.get(i);

				ContentValues value = new ContentValues();
				value.put("alarmId", alarmInfo.getAlarmId());
				value.put("alarmType", alarmInfo.getAlarmType());
				value.put("devType", alarmInfo.getDevType());
				value.put("ipcamSn", alarmInfo.getIpcamSn());
				value.put("ipcamNickName", alarmInfo.getIpcamNickName());
				value.put("subSn", alarmInfo.getSubSn());
				value.put("subNickName", alarmInfo.getSubNickName());
				value.put("alarmTime", alarmInfo.getAlarmTime());
				value.put("alarmPicId", alarmInfo.getAlarmPicId());
				value.put("alarmStatus", alarmInfo.getAlarmStatus());
				value.put("userName", uName);

				// Each slot holds the new row id, or -1 for a row that was not inserted, in the
				// same order as alarmInfos.
				count[i] = (int) db.insert(TABLE_NAME, null, value);
				System.out.println(count[i] + " : count insert AlarmInfo  ");

			}
			// Only reached if every insert succeeds. If one throws, endTransaction rolls back every
			// row of the batch and null is returned.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			return null;
		} finally {
			db.endTransaction();
		}
		return count;

	}

	/**
	 * 查询表中所有的提示信息
	 */
	public List<AlarmInfo> queryAll(String uName) {
		List<AlarmInfo> alarmInfos = new ArrayList<AlarmInfo>();
		db = mOpenHelper.getReadableDatabase();

		try {
			// Rows come newest first by alarmTime. A user with no rows gets an empty list, while
			// any exception gives null.
			cursor = db.rawQuery("select * from " + TABLE_NAME
					+ " where userName = ? order by alarmTime desc",
					new String[] { uName });
			while (cursor.moveToNext()) {
				// _id is read as an int and turned into text because AlarmInfo carries its id as a
				// String, the same form that queryAlarmInfoById and delete take.
				String id = cursor.getInt(cursor.getColumnIndex("_id")) + "";
				String alarmId = cursor.getString(cursor.getColumnIndex("alarmId"));
				String ipcamSn = cursor.getString(cursor.getColumnIndex("ipcamSn"));
				String ipcamNickName = cursor.getString(cursor
						.getColumnIndex("ipcamNickName"));
				String subSn = cursor.getString(cursor.getColumnIndex("subSn"));
				String subNickName = cursor.getString(cursor
						.getColumnIndex("subNickName"));
				String alarmTime = cursor.getString(cursor.getColumnIndex("alarmTime"));
				int alarmStatus = cursor.getInt(cursor.getColumnIndex("alarmStatus"));
				String alarmType = cursor.getString(cursor.getColumnIndex("alarmType"));
				String devType = cursor.getString(cursor.getColumnIndex("devType"));
				String alarmPicId = cursor.getString(cursor.getColumnIndex("alarmPicId"));

				// The arguments follow the constructor order, where subNickName comes before
				// subSn, unlike the column order used in insert.
				AlarmInfo alInfo = new AlarmInfo(id, alarmId, ipcamSn, ipcamNickName,
						subNickName, subSn, alarmTime, alarmStatus, alarmType, devType,
						alarmPicId);
				System.out.println(alInfo.toString() + " ++++++ 查询的结果 +++++   ");
				alarmInfos.add(alInfo);
			}

		} catch (Exception e) {
			return null;
		} finally {
			closeCursor();
		}

		return alarmInfos;

	}

	/**
	 * 分页查询提示信息
	 */
	public ArrayList<AlarmInfo> batchQuery(int start, int count, String uName) {
		ArrayList<AlarmInfo> alarmInfos = new ArrayList<AlarmInfo>();
		db = mOpenHelper.getReadableDatabase();
		// SQLite reads "limit a,b" as offset a, count b. For example, start = 20 and count = 10
		// gives the 21st to 30th newest rows. A negative count removes the limit.
		String sql = "select * from " + TABLE_NAME
				+ " where userName = ? order by alarmTime desc" + " limit " + start
				+ "," + count;
		// start and count are joined into the SQL text, while only the user name is bound as a
		// parameter; any exception returns null instead of a partial page.
		try {
			cursor = db.rawQuery(sql, new String[] { uName });
			while (cursor.moveToNext()) {
				String id = cursor.getInt(cursor.getColumnIndex("_id")) + "";
				String alarmId = cursor.getString(cursor.getColumnIndex("alarmId"));
				String ipcamSn = cursor.getString(cursor.getColumnIndex("ipcamSn"));
				String ipcamNickName = cursor.getString(cursor
						.getColumnIndex("ipcamNickName"));
				String subSn = cursor.getString(cursor.getColumnIndex("subSn"));
				String subNickName = cursor.getString(cursor
						.getColumnIndex("subNickName"));
				String alarmTime = cursor.getString(cursor.getColumnIndex("alarmTime"));
				int alarmStatus = cursor.getInt(cursor.getColumnIndex("alarmStatus"));
				String alarmType = cursor.getString(cursor.getColumnIndex("alarmType"));
				String devType = cursor.getString(cursor.getColumnIndex("devType"));
				String alarmPicId = cursor.getString(cursor.getColumnIndex("alarmPicId"));

				AlarmInfo alInfo = new AlarmInfo(id, alarmId, ipcamSn, ipcamNickName,
						subNickName, subSn, alarmTime, alarmStatus, alarmType, devType,
						alarmPicId);
				alarmInfos.add(alInfo);
			}
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor();
		}

		return alarmInfos;
	}

	/**
	 * 根据id查询报警信息
	 */
	public AlarmInfo queryAlarmInfoById(String id, String uName) {
		db = mOpenHelper.getReadableDatabase();

		try {
			cursor = db.rawQuery("select * from " + TABLE_NAME
					+ " where userName = ? and _id = ?", new String[] { uName, id });
			// The method returns from inside the loop, so only the first matching row is used. A
			// null result means either that no row matched or that the query failed.
			while (cursor.moveToNext()) {
				String id_new = cursor.getInt(cursor.getColumnIndex("_id")) + "";
				String alarmId = cursor.getString(cursor.getColumnIndex("alarmId"));
				String ipcamSn = cursor.getString(cursor.getColumnIndex("ipcamSn"));
				String ipcamNickName = cursor.getString(cursor
						.getColumnIndex("ipcamNickName"));
				String subSn = cursor.getString(cursor.getColumnIndex("subSn"));
				String subNickName = cursor.getString(cursor
						.getColumnIndex("subNickName"));
				String alarmTime = cursor.getString(cursor.getColumnIndex("alarmTime"));
				int alarmStatus = cursor.getInt(cursor.getColumnIndex("alarmStatus"));
				String alarmType = cursor.getString(cursor.getColumnIndex("alarmType"));
				String devType = cursor.getString(cursor.getColumnIndex("devType"));
				String alarmPicId = cursor.getString(cursor.getColumnIndex("alarmPicId"));

				AlarmInfo alInfo = new AlarmInfo(id_new, alarmId, ipcamSn,
						ipcamNickName, subNickName, subSn, alarmTime, alarmStatus,
						alarmType, devType, alarmPicId);
				System.out.println(alInfo.toString() + " ++++++ 查询的结果 +++++   ");
				return alInfo;
			}

		} catch (Exception e) {
			return null;
		} finally {
			closeCursor();
		}

		return null;

	}

	/**
	 * 清空表
	 */
	public void clearTable() {
		db = mOpenHelper.getWritableDatabase();
		// Removes the rows of every user and leaves the autoincrement counter unchanged, which is
		// what updateSequence() resets.
		String sql = "delete from " + TABLE_NAME;
		db.execSQL(sql);
	}

	/**
	 * 重新设置表的自增长id，重新从1开始
	 */
	public void updateSequence() {
		db = mOpenHelper.getWritableDatabase();
		// sqlite_sequence holds the last AUTOINCREMENT id for each table. Setting it to 0 after
		// clearTable() makes the next insert get _id 1, whereas if rows remain, SQLite still picks
		// an id above the largest existing one.
		String sql = "UPDATE sqlite_sequence SET seq = 0 WHERE name = '" + TABLE_NAME
				+ "'";
		db.execSQL(sql);
	}

	/**
	 * 查询未查看的报警信息的条数
	 * 
	 * @return 未查看（alarmStatus 为 0）的报警信息条数
	 */

	public int queryAlarmStatus(String uName) {
		db = mOpenHelper.getReadableDatabase();
		try {
			// Counts by loading every matching row and reading getCount(). alarmStatus 0 marks an
			// unviewed alarm and updateAlarmStatus() sets it to 1. An error is printed and gives
			// 0.
			cursor = db.rawQuery("select * from  "
					+ TABLE_NAME
					+ " where alarmStatus = ? and userName = ?",
					new String[] { "0", uName });

			return cursor.getCount();

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCursor();
		}
		return 0;
	}

	/**
	 * 更新报警信息查看状态
	 */
	public void updateAlarmStatus(AlarmInfo alarmInfo, String uName) {
		db = mOpenHelper.getWritableDatabase();
		System.out.println(alarmInfo.getId() + " getId ");
		// Only the row with this _id and this user changes. An id that belongs to another user
		// matches nothing, and no error is raised.
		db.execSQL("update " + TABLE_NAME
				+ " set alarmStatus= ? where _id = ? and userName = ?", new Object[] { 1,
				alarmInfo.getId(), uName });

	}

	/**
	 * 更新报警类型和报警图片的id
	 */
	public void updateAlarmTypeAndPicId(AlarmInfo alarmInfo, String uName) {
		db = mOpenHelper.getWritableDatabase();
		System.out.println(alarmInfo.getId() + " alarm.getId | alarm.getAlarmPicId() : " + alarmInfo.getAlarmPicId());
		// Other columns keep their values. alarmInfo must carry the _id read back from a query,
		// because insert does not store the new id in the object.
		db.execSQL("update " + TABLE_NAME
				+ " set alarmType= ? ,alarmPicId = ? where _id = ? and userName = ?",
				new Object[] { alarmInfo.getAlarmType(), alarmInfo.getAlarmPicId() ,
						alarmInfo.getId(), uName });
	}

	/**
	 * 删除单条记录
	 * 
	 * @param id
	 * @return 删除成功返回true
	 */
	public boolean delete(String id) {
		db = mOpenHelper.getWritableDatabase();
		// Matches on _id alone, not userName. It returns true when at least one row was removed
		// and false when the id matched nothing.
		boolean isDelete = db.delete(TABLE_NAME, "_id = ?", new String[] { id }) > 0;
		System.out.println(isDelete + " isDelete ");
		return isDelete;
	}

	/**
	 * 删除指定摄像头的所有记录
	 * 
	 * @param cameraSn
	 * @return 删除成功返回true
	 */
	public boolean deleteByCameraSn(String cameraSn) {
		db = mOpenHelper.getWritableDatabase();
		// Removes this camera's rows for every user, not only the current one.
		boolean isDelete = db.delete(TABLE_NAME, "ipcamSn = ?", new String[] { cameraSn }) > 0;
		System.out.println(isDelete + " isDelete ");
		return isDelete;
	}
	
	/**
	 * 删除指定摄像头下指定子设备的记录
	 * 
	 * @param cameraSn
	 * @param subSn
	 */
	public void deleteBySubSn(String cameraSn,String subSn) {
		db = mOpenHelper.getWritableDatabase();
		// execSQL reports no row count, so the caller cannot tell whether any row matched.
		db.execSQL("delete from " + TABLE_NAME + " where ipcamSn = ? and subSn = ?",
				new String[]{cameraSn,subSn});
	}

	/**
	 * 删除当前用户的所有记录
	 * 
	 * @return 删除成功返回true
	 */
	public boolean deleteByUserName(String userName) {
		db = mOpenHelper.getWritableDatabase();
		// Returns true only when the user had at least one row to remove.
		boolean isDelete = db.delete(TABLE_NAME, "userName = ?",
				new String[] { userName }) > 0;
		System.out.println(isDelete + " isDelete ");
		return isDelete;
	}

	/**
	 * 批量删除
	 * 
	 * @param listIds
	 *            要删除的记录的id
	 * @return 删除成功返回true
	 */
	public boolean batchDelete(ArrayList<String> listIds) {
		db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < listIds.size(); i++) {
				// All deletes share one transaction. If any delete throws, none of them are kept
				// and false is returned.
				db.delete(TABLE_NAME, "_id = ?", new String[] { listIds.get(i) });
			}
			db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		// Also returns true for an empty list or for ids that matched nothing, because the per-id
		// delete counts are ignored.
		return true;
	}

}
