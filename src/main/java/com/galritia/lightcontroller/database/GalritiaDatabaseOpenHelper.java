/*
 * Manages a SQLite database with three tables. The light table keeps one schedule record per
 * unique type, scan keeps discovered devices keyed by unique ssid, and scan_rename maps an ssid to
 * a new name. Each method opens the writable database itself, so callers need no open or close
 * order. Every constructor ends in the first one, which ignores context, name and version and uses
 * the application context, DB_NAME and VERSION. getData returns either one bean or a list
 * depending on its argument, and insertData uses it to choose between update and replace.
 */
package com.galritia.lightcontroller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galritia.lightcontroller.GalritiaApplication;
import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import mediatek.android.IoTManager.DeviceBean;

/**
 * Owns the light, scan and scan_rename tables in galritia_light.db.
 */
public class GalritiaDatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "galritia_light.db";
	/**
	 * Because type is UNIQUE, a replace with an existing type deletes that row and inserts a new
	 * one. The two boolean flags are kept as varchar text such as "true".
	 */
	private String createTable = "create table if not exists light"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type INTEGER UNIQUE," + "begin varchar," + "end varchar,"
			+ "light INTEGER," + "start_auto varchar,"
			+ "start_now varchar,"
			+ "ip varchar," + "time INTEGER," + "chLight varchar" + ")";
	/**
	 * Because ssid is UNIQUE, writing a device that is already present through replace overwrites
	 * its row instead of adding a second one.
	 */
	private String createScanTable = "create table if not exists scan"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "ssid varchar UNIQUE," + "ip varchar," + "type INTEGER" + ")";
	/**
	 * Also keyed by UNIQUE ssid, so each original name has at most one new name.
	 */
	private String createScanRenameTable = "create table if not exists scan_rename"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "ssid varchar UNIQUE," + "new_ssid varchar" + ")";

	/**
	 * Raising this number makes onUpgrade run on the next open, which discards all stored
	 * schedules, scans and renames.
	 */
	private static final int VERSION = 2;

	public GalritiaDatabaseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// Only factory is passed through; context, name and version are replaced by fixed values.
		super(GalritiaApplication.getAppContext(), DB_NAME, factory, VERSION);
	}

	public GalritiaDatabaseOpenHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public GalritiaDatabaseOpenHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	public GalritiaDatabaseOpenHelper(Context context) {
		this(context, DB_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable);
		db.execSQL(createScanTable);
		db.execSQL(createScanRenameTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade drops the three tables and creates them anew. DROP without IF EXISTS fails if
		// a table is absent.
		String sql = "DROP TABLE " + "light";
		String sql1 = "DROP TABLE " + "scan";
		String sql2 = "DROP TABLE " + "scan_rename";
		db.execSQL(sql);
		db.execSQL(sql1);
		db.execSQL(sql2);
		onCreate(db);
	}

	/**
	 * 插入数据
	 * 
	 * @param bean
	 * @return
	 */
	public long insertData(GalritiaDataBaseBean bean) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		// Each field is logged under the tag "yy" before it is written.
		Log.i("yy", "insertData.bean.beginTime = " + bean.beginTime);
		value.put("begin", bean.beginTime);
		Log.i("yy", "insertData.bean.endTime = " + bean.endTime);
		value.put("end", bean.endTime);
		Log.i("yy", "insertData.bean.light = " + bean.light);
		value.put("light", bean.light);
		Log.i("yy", "insertData.bean.chLight = " + bean.chLight);
		value.put("chLight", bean.chLight);
		Log.i("yy", "insertData.bean.type = " + bean.type);
		value.put("type", bean.type);
		Log.i("yy", "insertData.bean.time = " + bean.time);
		value.put("time", bean.time);
		value.put("start_auto", String.valueOf(bean.isStratAuto));
		value.put("start_now", String.valueOf(bean.isStratNow));
		value.put("ip", bean.ip);
		long row = -1;
		// With type -1, getData returns a list rather than null, so the update branch is always
		// taken and only a row whose type is -1 would change.
		if (getData(bean.type) != null) {
			String whereClause = "type =?";
			String[] whereArgs = new String[] { String.valueOf(bean.type) };
			// update returns the number of changed rows, whereas replace below returns the new row
			// id or -1, so the meaning of the result depends on the branch.
			row = db.update("light", value, whereClause, whereArgs);
		} else {
			row = db.replace("light", null, value);
		}
		Log.i("yy", "insertData.row = " + row);
		return row;
	}
	
	/**
	 * 插入重命名后的scan结果信息
	 * @param ssid 设备原名
	 * @param scanNewSsid 修改后的设备名称
	 * @return 结果
	 */
	public long insertScanRenameData(String ssid, String scanNewSsid) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put("ssid", ssid);
		value.put("new_ssid", scanNewSsid);
		// Replacing an existing ssid deletes the old mapping and inserts a new row with a new _id.
		long row = db.replace("scan_rename", null, value);
		return row;
	}
	
	/**
	 * 查找修改后的设备名称，没有则返回null
	 * @param ssid 设备原名
	 * @return
	 */
	public String getScanResultRename(String ssid) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "ssid = ? ";
		String[] whereArgs = new String[] { ssid };
		Cursor cursor = db.query("scan_rename", null, whereClause, whereArgs,
				null, null, null);
		String newName = null;
		// getColumnIndex gives -1 when the column is absent, and the loop keeps the last matching
		// row, of which the UNIQUE ssid allows at most one.
		int newSsidIndex = cursor.getColumnIndex("new_ssid");
		while (cursor.moveToNext()) {
			if (newSsidIndex != -1) {
				newName = cursor.getString(newSsidIndex);
			}
		}
		cursor.close();
		return newName;
	}

	/**
	 * 删除当前type定时信息
	 * 
	 * @param bean
	 * @return
	 */
	public int deleteData(GalritiaDataBaseBean bean) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "type = ?";
		String[] whereArgs = { Integer.toString(bean.type) };
		// Returns the number of deleted rows, which is 0 when no row has this type.
		int result = db.delete("light", whereClause, whereArgs);
		Log.i("yy", "result = " + result);
		return result;
	}

	/**
	 * 按type查询数据，type为-1时返回列表
	 * 
	 * @param type
	 * @return
	 */
	public Object getData(int type) {
		Object data = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Log.i("yy", "getData.type = " + type);
		// -1 asks for the rows of CLOUD_TYPE, THUNDER_TYPE and the current_type saved in the
		// "main_shared" preferences. If no current_type was saved it defaults to -1, which matches
		// only a row stored with type -1. No match gives an empty list.
		if (type == -1) {
			data = new ArrayList<GalritiaDataBaseBean>();
			String whereClause = "type = ? or type = ? or type = ?";
			int currentType = GalritiaApplication.getAppContext().getSharedPreferences("main_shared", Context.MODE_PRIVATE).getInt("current_type", -1);
			// The ip column is not read in either branch, so the returned beans keep ip as null.
			String[] whereArgs = { Integer.toString(Utils.CLOUD_TYPE), Integer.toString(Utils.THUNDER_TYPE), Integer.toString(currentType) };
			Cursor cursor = db.query("light", null, whereClause, whereArgs,
					null, null, null);
			while (cursor.moveToNext()) {
				GalritiaDataBaseBean bean = new GalritiaDataBaseBean();
				bean.type = cursor.getInt(cursor.getColumnIndex("type"));
				bean.beginTime = cursor.getString(cursor.getColumnIndex("begin"));
				bean.endTime = cursor.getString(cursor.getColumnIndex("end"));
				bean.light = cursor.getInt(cursor.getColumnIndex("light"));
				bean.chLight = cursor.getString(cursor.getColumnIndex("chLight"));
				bean.time = cursor.getInt(cursor.getColumnIndex("time"));
				// Boolean.valueOf gives true only for the text "true" in any letter case; null or
				// other text gives false.
				bean.isStratAuto = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("start_auto")));
				bean.isStratNow = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("start_now")));
				((ArrayList<GalritiaDataBaseBean>)data).add(bean);
			}
			cursor.close();
		} else {
			// Stays null when no row has this type, which is what insertData tests for.
			GalritiaDataBaseBean bean = null;
			String whereClause = "type = ?";
			String[] whereArgs = { Integer.toString(type) };
			Cursor cursor = db.query("light", null, whereClause, whereArgs,
					null, null, null);
			Log.i("yy", "cursor = " + cursor.getCount());
			// The loop keeps the last row, and the UNIQUE type allows at most one.
			while (cursor.moveToNext()) {
				bean = new GalritiaDataBaseBean();
				bean.type = cursor.getInt(cursor.getColumnIndex("type"));
				bean.beginTime = cursor.getString(cursor.getColumnIndex("begin"));
				bean.endTime = cursor.getString(cursor.getColumnIndex("end"));
				bean.light = cursor.getInt(cursor.getColumnIndex("light"));
				bean.chLight = cursor.getString(cursor.getColumnIndex("chLight"));
				bean.time = cursor.getInt(cursor.getColumnIndex("time"));
				bean.isStratAuto = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("start_auto")));
				bean.isStratNow = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("start_now")));
			}
			cursor.close();
			data = bean;
		}
		return data;
	}
	
	/**
	 * 更新数据
	 * @param data
	 * @return 受影响的行数
	 */
	public int updateData(GalritiaDataBaseBean data) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put("begin", data.beginTime);
		value.put("end", data.endTime);
		value.put("light", data.light);
		value.put("chLight", data.chLight);
		value.put("type", data.type);
		value.put("time", data.time);
		value.put("start_auto", String.valueOf(data.isStratAuto));
		value.put("start_now", String.valueOf(data.isStratNow));
		value.put("ip", data.ip);
		String whereClause = "type = ?";
		String[] whereArgs = new String[] { Integer.toString(data.type) };
		// This only updates and never inserts; the result is 0 when no row with this type exists
		// yet.
		int result = db.update("light", value, whereClause, whereArgs);
		return result;
	}

	/**
	 * 插入扫描设备信息
	 * 
	 * @param result
	 */
	public void insertScanResultData(ArrayList<DeviceBean> result) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Each device is written with replace, so a known ssid keeps one row with its ip
		// refreshed. type is always set to SCAN_RESULT_TYPE, and each write is its own statement.
		for (DeviceBean deviceBean : result) {
			ContentValues value = new ContentValues();
			value.put("ssid", deviceBean.ssid);
			value.put("ip", deviceBean.ip);
			value.put("type", Utils.SCAN_RESULT_TYPE);
			db.replace("scan", null, value);
		}
	}
	
	/**
	 * 删除单个扫描到的设备
	 * @param scanDeviceBean
	 */
	public void deleteSingleScanResult(DeviceBean scanDeviceBean) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "ssid = ?";
		String[] whereArgs = new String[] { scanDeviceBean.ssid };
		db.delete("scan", whereClause, whereArgs);
	}

	public CopyOnWriteArrayList<DeviceBean> getScanResultData() {
		SQLiteDatabase db = this.getWritableDatabase();
		CopyOnWriteArrayList<DeviceBean> result = new CopyOnWriteArrayList<DeviceBean>();
		// Reads every scan row regardless of its type column and returns them in table order.
		Cursor cursor = db.query("scan", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			DeviceBean deviceBean = new DeviceBean();
			deviceBean.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
			deviceBean.ip = cursor.getString(cursor.getColumnIndex("ip"));
			result.add(deviceBean);
		}
		cursor.close();
		return result;
	}

	public void deleteScanResultData() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only scan is cleared; scan_rename keeps its entries, so names chosen for devices survive
		// a fresh scan.
		db.delete("scan", null, null);
	}
	
	/**
	 * 清空数据库所有表的数据
	 */
	public void dropDataBase() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every row from all three tables but keeps the tables themselves, so no onCreate
		// is needed afterwards.
		db.delete("scan_rename", null, null);
		db.delete("scan", null, null);
		db.delete("light", null, null);
	}

}
