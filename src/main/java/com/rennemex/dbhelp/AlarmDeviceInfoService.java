/*
 * Keeps alarm devices per camera in the SQLite table tab_alarmdevice_info, where a row is
 * identified by the device sn together with the owning camSn. The constructor calls open, so the
 * helper exists before any other method runs. Each method takes a readable or writable database
 * from that helper and stores it in the db field. Queries put their result in the shared cursor
 * field and close it in finally. batchUpdate combines queryBydevSn, insert and update into a
 * single transaction.
 */
package com.rennemex.dbhelp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.utils.Helper;

import java.util.ArrayList;

/**
 * 
 * @description:  报警设备数据库管理类 
 *
 */
public class AlarmDeviceInfoService {//class start
	private SqliteOpenHelper mOpenHelper;

	/**
	 * The query methods share this field: each one reassigns it and releases it through
	 * closeCursor.
	 */
	private Cursor cursor;
	
	private Context ctx;
	
	/**
	 * Holds the database handle from the last call, which closeDB closes.
	 */
	private SQLiteDatabase db;

	public AlarmDeviceInfoService(Context ctx) {
		super();
		mOpenHelper=null;
		this.ctx = ctx;
		open();
	}

	/**
	 * The helper is created lazily, and later calls return the same instance.
	 */
	public SqliteOpenHelper open() throws SQLiteException {
		if (mOpenHelper == null) {
			mOpenHelper = new SqliteOpenHelper(ctx);
			return mOpenHelper;
		} else {
			return mOpenHelper;
		}

	}

	private void closeCursor() {
		if (cursor != null) {
			try {
				cursor.close();
				// Setting the field to null turns a second closeCursor call into a no-op.
				cursor = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}
	/**
	 * 
	 * @description: 清除表数据
	 */
	public void clearTable()
	{
		db = mOpenHelper.getWritableDatabase();
		// This removes the rows of every camera, not only those of one camSn.
		String sql = "delete from " + "tab_alarmdevice_info";
		db.execSQL(sql);

	}
	/**
	 * 
	 * @description: 重置表的自增ID
	 */
	public void updateSequence()
	{
		db = mOpenHelper.getWritableDatabase();

		// Setting seq to 0 makes the next AUTOINCREMENT id 1. If rows are still present, a new id
		// may clash with an existing _id.
		String sql = "UPDATE sqlite_sequence SET seq = 0 WHERE name = '" + "tab_alarmdevice_info" + "'";
		db.execSQL(sql);

	}
	/**
	 * 
	 * Description:  批量更新数据
	 * 
	 */
	public boolean batchUpdate( ArrayList<AlarmDeviceInfo> list ,String camSn)
	{
		// Upsert keyed on (sn, camSn). Rows for camSn missing from list are left untouched. Any
		// exception, including a null list, skips setTransactionSuccessful, so endTransaction
		// rolls back the whole batch and false is returned.
		db = mOpenHelper.getWritableDatabase();
		// SQLiteOpenHelper hands back the same connection to the nested calls, so the inserts and
		// updates below join this transaction.
		db.beginTransaction();// 开始事务
		AlarmDeviceInfo alarmDeviceInfo ;
		AlarmDeviceInfo queryAp ;
		try {
			for(int i = 0 ; i < list.size() ; i++) {
				 alarmDeviceInfo = list.get(i);
				// Each item is looked up first. For example, a list of three where one sn already
				// exists for camSn gives two inserts and one update.
				queryAp = queryBydevSn(alarmDeviceInfo.getSn(),camSn);
				if(queryAp == null){
					insert(alarmDeviceInfo,camSn);
				}else{
					update(alarmDeviceInfo,camSn);	
				}
			}
			db.setTransactionSuccessful();
				
		} catch (Exception e) {
			return false;
		} finally {
				db.endTransaction();// 提交事务
			}
		return true;
	}
	
	
	/**
	 * 
	 * Description:  查询对象
	 * 
	 * @param devSn
	 * @return
	 * 
	 */
	public AlarmDeviceInfo queryBydevSn(String devSn ,String camSn) {
		AlarmDeviceInfo ap = null;
		db = mOpenHelper.getReadableDatabase();

		try {
			String sql = "select * from " + "tab_alarmdevice_info" + " where "
					+ "sn" + " = ? and " + "camSn" + " = ?";
			// The values are bound as arguments, so sn and camSn are never concatenated into the
			// SQL text.
			cursor = db.rawQuery(sql, new String[] { devSn, camSn });

			// The loop breaks after the first row, so only one match is returned.
			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sn = cursor.getString(cursor.getColumnIndex("sn"));
				String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
				int enablemd = cursor.getInt(cursor.getColumnIndex("enablemd"));
				String typeid = cursor.getString(cursor.getColumnIndex("typeid"));
				 // This overwrites the camSn parameter with the stored value, which the WHERE
				 // clause makes equal to it.
				 camSn = cursor.getString(cursor.getColumnIndex("camSn"));
				ap = new AlarmDeviceInfo(_id, sn, nickName, enablemd, typeid,camSn);
				break;
			}

		} catch (Exception e) {
			// An error gives null, the same result as "not found", and batchUpdate would then
			// insert.
			ap = null;
		} finally {
			closeCursor();
			
		}
		
		return ap;

	}
	
	/**
	 * 
	 * Description:  查询全部
	 * 
	 * @return
	 * 
	 */
	public ArrayList<AlarmDeviceInfo> queryAll(String camSn) {
		AlarmDeviceInfo ap = null;
		db = mOpenHelper.getReadableDatabase();
		ArrayList<AlarmDeviceInfo> list = null ;
		try {
			String sql = "select * from " + "tab_alarmdevice_info" + " where "
					+ "camSn" + " = ?";
			cursor = db.rawQuery(sql, new String[] { camSn });
			 // The list is empty when no rows match. Null is returned only if an exception occurs.
			 list = new ArrayList<AlarmDeviceInfo>();
			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String devSn = cursor.getString(cursor.getColumnIndex("sn"));
				String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
				int enablemd = cursor.getInt(cursor.getColumnIndex("enablemd"));
				String typeid = cursor.getString(cursor.getColumnIndex("typeid"));
				String camDevSN = cursor.getString(cursor.getColumnIndex("camSn"));
				ap = new AlarmDeviceInfo( _id, devSn, nickName, enablemd, typeid ,camDevSN);
				list.add(ap);
			}

		} catch (Exception e) {
			list = null;
		} finally {
			closeCursor();
		
		}
		
		return list;

	}
	
	/**
	 * 
	 * Description:  查询数量
	 * 
	 * @param camSn
	 * @return
	 * 
	 */
	public int queryCountBydevSn(String camSn) {
		int count = 0;
		db = mOpenHelper.getReadableDatabase();

		try {
			String sql = "select * from " + "tab_alarmdevice_info" + " where "
					+ "camSn" + " = ?";
			cursor = db.rawQuery(sql, new String[] { camSn });

			while (cursor.moveToNext()) {
				 // getCount returns the size of the whole result on the first step. An empty
				 // result never enters the loop and gives 0.
				 count = cursor.getCount();
				break;
			}

		} catch (Exception e) {
			count = 0;
		} finally {
			closeCursor();
		}
		return count;

	}
	
	/**
	 * 
	 * Description: 更新
	 * 
	 * @param ap
	 * @return
	 * 
	 */
	public int update(AlarmDeviceInfo ap,String camSn) {
		db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sn", ap.getSn());
		values.put("nickname", ap.getNickName());
		values.put("enablemd", ap.getEnablemd());
		values.put("typeid", ap.getTypeid());
		values.put("camSn", camSn);
		// The where clause uses the same sn as the values, so the key is unchanged. The return
		// value is the number of rows changed, and 0 if none matched.
		int count = db.update("tab_alarmdevice_info", values, "sn" + " = ?  and "+"camSn" +" = ?",
				new String[] { ap.getSn() ,camSn});
		return count;
	}
	
	/**
	 * 更新设备的名称
	 * @param devName
	 * @param devSn
	 */
	public void updateDevName(String devName, String devSn ,String camSn) {
		db = mOpenHelper.getWritableDatabase();
		String sql = "update " + "tab_alarmdevice_info" + " set "+"nickname"+"= ? where "
				+ "sn" + " = ? and "+"camSn" + " = ?";
		// If no row matches, nothing changes and nothing is reported.
		db.execSQL(sql, new String[] { devName, devSn, camSn });
	}

	
	/**
	 * 
	 * Description: 插入
	 * 
	 * @param ap
	 * @return
	 * 报警列表
	 */
	public int insert(AlarmDeviceInfo ap ,String camSn) {
		db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sn", ap.getSn());
		values.put("nickname", ap.getNickName());
		values.put("enablemd", ap.getEnablemd());
		values.put("typeid", ap.getTypeid());
		values.put("camSn", camSn);
		// db.insert returns the new row id, or -1 on failure, cast to int here.
		int count = (int) db.insert("tab_alarmdevice_info", null, values);
		Helper.showLog("insert", count+" :insert ** ");
		return count;
	}

	/**
	 * 
	 * Description: 获取设备名称by
	 * @param devSn
	 * @return
	 */
	public String queryDevNameBydevSn(String devSn ,String camSn) {
		String devName = null;
		db = mOpenHelper.getReadableDatabase();
		try {
			String sql = "select nickname from " + "tab_alarmdevice_info" + " where "
					+ "sn" + " = ? and "+ "camSn" + " = ?";
			cursor = db.rawQuery(sql, new String[] { devSn , camSn });

			while (cursor.moveToNext()) {
				// The result is the first match. It is null if nothing matches or the stored
				// nickname is null.
				devName = cursor.getString(cursor.getColumnIndex("nickname"));
				break;
			}

		} catch (Exception e) {
			devName = null;
		} finally {
			closeCursor();
		}

		return devName;
	}

	/**
	 * 通过devSn删除
	 * @param camSn
	 * @param devSn
	 * @return
	 */
	public boolean deleteByDevSn(String camSn ,String devSn) {
		db = mOpenHelper.getWritableDatabase();

		// Returns true when at least one row was deleted. Note that the parameter order is camSn
		// then devSn, unlike the other methods.
		return	db.delete("tab_alarmdevice_info",
				"sn" + "= ? and " +"camSn" +" = ?",
				new String[] { devSn,camSn }) > 0;
	}

	/**
	 * 更进设备开启状态
	 * @param status
	 * @param camSn
	 * @param devSn
	 */
	public void updateDevPirStatus(int status, String camSn,String devSn) {
		db = mOpenHelper.getWritableDatabase();
		String sql = "update " + "tab_alarmdevice_info" + " set " + "enablemd"
				+ "= ? where " + "sn" + " = ? and "+ "camSn" + " = ?";
		// The status is bound as a string, and SQLite stores it according to the column's type
		// affinity.
		db.execSQL(sql, new String[] { String.valueOf(status), devSn  ,camSn });
	}
	

}
