/*
 * Exercises GalritiaDatabaseOpenHelper directly on the Robolectric context, with no activity
 * involved. Light rows are looked up by type, and a second insert of a type replaces the first.
 * getData(-1) returns the list of current rows: cloud, thunder, and the schedule type named by the
 * current_type preference in main_shared. The scan tables are checked for one row per SSID and for
 * renames keyed by the original SSID. The last two tests cover opening a version 1 file and
 * dropDataBase emptying all three tables.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import mediatek.android.IoTManager.DeviceBean;

@RunWith(RobolectricTestRunner.class)
public class GalritiaDatabaseOpenHelperTest {

	private final GalritiaDatabaseOpenHelper helper = new GalritiaDatabaseOpenHelper(Phone.context());

	/**
	 * Fixed end time, six channel levels and isStratNow are set, so rows differ only by type and
	 * begin time.
	 */
	private static GalritiaDataBaseBean row(int type, String begin) {
		GalritiaDataBaseBean bean = new GalritiaDataBaseBean();
		bean.type = type;
		bean.beginTime = begin;
		bean.endTime = "12:00";
		bean.chLight = "1;2;3;4;5;6";
		bean.isStratNow = true;
		return bean;
	}

	/**
	 * getData(-1) returns a List rather than one bean; collecting its types into a set makes the
	 * check independent of row order.
	 */
	private TreeSet<Integer> typesOfCurrentData() {
		TreeSet<Integer> types = new TreeSet<Integer>();
		for (Object bean : (List<?>) helper.getData(-1)) {
			types.add(((GalritiaDataBaseBean) bean).type);
		}
		return types;
	}

	@Test
	public void aSecondRowOfOneTypeReplacesTheFirst() {
		// Two inserts of type 4 leave one row holding the later begin time 09:30, and deleting
		// that bean leaves none.
		helper.insertData(row(4, "08:00"));
		helper.insertData(row(4, "09:30"));
		GalritiaDataBaseBean stored = (GalritiaDataBaseBean) helper.getData(4);
		assertEquals("09:30", stored.beginTime);
		assertEquals(true, stored.isStratNow);
		helper.deleteData(stored);
		assertNull(helper.getData(4));
	}

	@Test
	public void currentDataIsCloudThunderAndTheCurrentScheduleOnly() {
		// Rows of types 1 to 6 are all stored. The current list holds only 2 and 3 until
		// current_type is set to 5, after which 5 joins them.
		for (int type = 1; type <= 6; type++) {
			helper.insertData(row(type, "08:00"));
		}
		assertEquals(new TreeSet<Integer>(Arrays.asList(2, 3)), typesOfCurrentData());
		Phone.context().getSharedPreferences("main_shared", Context.MODE_PRIVATE).edit().putInt("current_type", 5).commit();
		assertEquals(new TreeSet<Integer>(Arrays.asList(2, 3, 5)), typesOfCurrentData());
	}

	@Test
	public void scanTableKeepsOneRowPerSsidAndRenamesByOriginalSsid() {
		// SELTAVIK-1 is inserted twice with different ips, so two rows remain and that SSID keeps
		// the ip from the second insert.
		helper.insertScanResultData(new ArrayList<DeviceBean>(Arrays.asList(
				GalritiaWifiActivityTest.device("SELTAVIK-1", "10.0.0.5"), GalritiaWifiActivityTest.device("SELTAVIK-2", "10.0.0.6"))));
		helper.insertScanResultData(new ArrayList<DeviceBean>(Arrays.asList(GalritiaWifiActivityTest.device("SELTAVIK-1", "10.0.0.7"))));
		List<DeviceBean> rows = helper.getScanResultData();
		assertEquals(2, rows.size());
		for (DeviceBean row : rows) {
			assertEquals(row.ssid.equals("SELTAVIK-1") ? "10.0.0.7" : "10.0.0.6", row.ip);
		}

		// The device passed has a null ip, so the deletion is matched by SSID alone.
		helper.deleteSingleScanResult(GalritiaWifiActivityTest.device("SELTAVIK-2", null));
		assertEquals(1, helper.getScanResultData().size());
		assertEquals("SELTAVIK-1", helper.getScanResultData().get(0).ssid);

		// A second rename of the same SSID replaces the first. A lookup by the new name finds
		// nothing, because renames are keyed by the original SSID.
		helper.insertScanRenameData("SELTAVIK-1", "Tank");
		helper.insertScanRenameData("SELTAVIK-1", "Reef tank");
		assertEquals("Reef tank", helper.getScanResultRename("SELTAVIK-1"));
		assertNull(helper.getScanResultRename("Reef tank"));
	}

	@Test
	public void upgradingAFirstVersionDatabaseLeavesTablesToWriteIn() {
		// A version 1 file is written by hand, with the three tables holding only an _id column.
		// When the helper opens it at its own version, the light table must accept and return a
		// full row.
		File path = Phone.context().getDatabasePath("galritia_light.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase first = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String table : new String[] {"light", "scan", "scan_rename"}) {
			first.execSQL("create table " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		}
		first.setVersion(1);
		first.close();
		helper.insertData(row(4, "08:00"));
		assertEquals("08:00", ((GalritiaDataBaseBean) helper.getData(4)).beginTime);
	}

	@Test
	public void dropDataBaseEmptiesEveryTable() {
		// One row is written to each of the three tables before the drop, so each check after it
		// covers a table that held data.
		helper.insertData(row(1, null));
		helper.insertScanResultData(new ArrayList<DeviceBean>(Arrays.asList(GalritiaWifiActivityTest.device("SELTAVIK-1", "10.0.0.5"))));
		helper.insertScanRenameData("SELTAVIK-1", "Tank");
		helper.dropDataBase();
		assertNull(helper.getData(1));
		assertEquals(0, helper.getScanResultData().size());
		assertNull(helper.getScanResultRename("SELTAVIK-1"));
	}
}
