/*
 * Keeps a local SQLite store with two tables keyed by device MAC: device, holding name, PIN, an
 * Active flag and alarm settings, and LastRecord, holding the latest battery status. Alarm reads
 * and writes target the device found by getActiveMac(), the first row with Active 1. Writes check
 * for an existing row first: insertDevice falls back to updateDevice, and saveLastRecord inserts
 * or updates. Each method opens the database through getWritableDatabase or getReadableDatabase.
 */
package com.valnetor.batterycheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnetor.batterycheck.model.BatteryStatus;

import java.util.ArrayList;

public class BatteryDatabase extends SQLiteOpenHelper {

	public BatteryDatabase(Context context) {
		// Schema version 2; a stored older version triggers onUpgrade.
		super(context, "batterycheck", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table device("
				+ "Device_Mac text primary key,"
				+ "Device_Serial_No integer, Device_Name text,"
				+ "Device_Pin integer,"
				+ "Active integer, "
				+ "SOC_Alarm_Type integer, "
				+ "SOC_Alarm_Condition text, "
				+ "SOC_Alarm_Tone text, "
				+ "LV_Alarm_Type integer, "
				+ "LV_Alarm_Condition text, "
				+ "LV_Alarm_Tone text "
				+ ")");

		// On upgrade LastRecord still exists, so this create throws SQLException, which is only
		// logged, leaving the old table and its rows in place.
		try {
			db.execSQL("create table LastRecord("
					+ "Device_Mac text primary key, "
					+ "BatteryVolts long, "
					+ "BatteryCurrent int, "
					+ "BatteryTemperature int, "
					+ "BatteryStateOfCharge int, "
					+ "DischargeTimeRemaining long, "
					+ "BatteryStateOfHealth int, "
					+ "AlarmState int,"
					+ "ChargeDischargeStatus text" + ")");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the device table is rebuilt, so device rows and alarm settings are lost while
		// LastRecord is kept.
		db.execSQL("DROP TABLE IF EXISTS device");
		onCreate(db);
	}

	/**
	 * Inserts a new device with alarm placeholders when getDeviceName finds no name for the MAC,
	 * returning the new row id, or -1 if the insert fails. Otherwise it updates name and PIN,
	 * forces Active to 1, ignores the serial number, and returns -1.
	 */
	public long insertDevice(String mac, int deviceSerialNo, String name,
			int pin, int active) {
		SQLiteDatabase db = getWritableDatabase();
		long status = -1;
		ContentValues values = new ContentValues();
		values.put("Device_Mac", mac);
		values.put("Device_Serial_No", deviceSerialNo);
		values.put("Device_Name", name);
		values.put("Device_Pin", pin);
		values.put("Active", active);
		values.put("SOC_Alarm_Type", -1);
		// The condition columns are text, so -1 is stored and read back by getAlarmSettings as
		// "-1".
		values.put("SOC_Alarm_Condition", -1);
		values.put("SOC_Alarm_Tone", "");
		values.put("LV_Alarm_Type", -1);
		values.put("LV_Alarm_Condition", -1);
		values.put("LV_Alarm_Tone", "");

		if (getDeviceName(mac).equals("")) {
			try {
				status = db.insert("device", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			updateDevice(mac, name, pin, 1);
		}
		return status;
	}

	/**
	 * Returns the number of rows changed, 0 for an unknown MAC; alarm columns are left alone.
	 */
	public int updateDevice(String mac, String name, int pin, int active) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("Device_Name", name);
		values.put("Device_Pin", pin);
		values.put("Active", active);

		int status = db.update("device", values,
				"Device_Mac = ?", new String[] { mac });
		return status;
	}

	/**
	 * Sets Active to 0 on every active row, writing back the name and PIN read from that same row;
	 * errors are only logged.
	 */
	public void deactivateAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.rawQuery("select * from device;", null);
			if (cursor.getCount() > 0) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					if (cursor.getInt(cursor.getColumnIndex("Active")) == 1) {
						updateDevice(cursor.getString(cursor
								.getColumnIndex("Device_Mac")), cursor
								.getString(cursor.getColumnIndex("Device_Name")),
								cursor.getInt(cursor.getColumnIndex("Device_Pin")),
								0);

					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 when any device is active, else -1; it never returns 0.
	 */
	public int getActiveFlag() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from device where Active = '1'", null);
		int flag = -1;
		if (c.moveToFirst()) {
			flag = c.getInt(c.getColumnIndex("Active"));
		}
		c.close();
		return flag;
	}

	/**
	 * The first active row's MAC, or "" when none is active; if several are active, the one the
	 * query returns first wins.
	 */
	public String getActiveMac() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from device where Active = '1'", null);
		String macAddress = "";
		if (c.moveToFirst()) {
			macAddress = c.getString(c.getColumnIndex("Device_Mac"));
		}
		c.close();
		return macAddress;
	}

	/**
	 * Returns "" both for an unknown MAC and for a stored empty name; insertDevice relies on this
	 * as its existence test.
	 */
	public String getDeviceName(String macAddress) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db
				.rawQuery("select Device_Name from device where Device_Mac = ?",
						new String[] { String.valueOf(macAddress) });
		String deviceName = "";
		if (c.getCount() > 0) {
			c.moveToFirst();
			deviceName = c.getString(c.getColumnIndex("Device_Name"));
		}
		c.close();
		return deviceName;
	}

	/**
	 * Keeps one row per MAC: Device_Mac is added only on the first insert, and later calls update
	 * the row in place. Errors are only logged.
	 */
	public void saveLastRecord(String macAddress, long batteryVolts,
			int batteryCurrent, int batteryTemperature, int batteryStateOfCharge,
			long dischargeTimeRemaining, int batteryStateOfHealth,
			int alarmState, String status) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("BatteryVolts", batteryVolts);
			values.put("BatteryCurrent", batteryCurrent);
			values.put("BatteryTemperature", batteryTemperature);
			values.put("BatteryStateOfCharge", batteryStateOfCharge);
			values.put("DischargeTimeRemaining", dischargeTimeRemaining);
			values.put("BatteryStateOfHealth", batteryStateOfHealth);
			values.put("AlarmState", alarmState);
			values.put("ChargeDischargeStatus", status);

			if (countLastRecords(macAddress) == 0) {
			try {
				values.put("Device_Mac", macAddress);
				db.insert("LastRecord", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
				db.update("LastRecord", values, "Device_Mac = ?", new String[] { macAddress });
		}
	}
	catch (Exception e) {
		e.printStackTrace();
		}
	}

	/**
	 * Returns null when no row exists or on any error; the long columns BatteryVolts and
	 * DischargeTimeRemaining are read back narrowed to int.
	 */
	public BatteryStatus getLastRecord(String macAddress) {
		SQLiteDatabase db = getReadableDatabase();
		BatteryStatus batteryStatus = null;
		try {
			Cursor c = db.rawQuery("select * from LastRecord where Device_Mac = ?",
					new String[] { String.valueOf(macAddress) });
			if (c.moveToFirst()) {
				batteryStatus = new BatteryStatus();
				batteryStatus.setBatteryVolts((int) c.getLong(c.getColumnIndex("BatteryVolts")));
				batteryStatus.setBatteryCurrent(c.getInt(c.getColumnIndex("BatteryCurrent")));
				batteryStatus.setBatteryTemperature(c.getInt(c.getColumnIndex("BatteryTemperature")));
				batteryStatus.setBatteryStateOfCharge(c.getInt(c.getColumnIndex("BatteryStateOfCharge")));
				batteryStatus.setDischargeTimeRemaining(c.getInt(c.getColumnIndex("DischargeTimeRemaining")));
				batteryStatus.setBatteryStateOfHealth(c.getInt(c.getColumnIndex("BatteryStateOfHealth")));
				batteryStatus.setAlarmState(c.getInt(c.getColumnIndex("AlarmState")));
				batteryStatus.setChargeDischargeStatus(c.getString(c.getColumnIndex("ChargeDischargeStatus")));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return batteryStatus;
	}

	/**
	 * Returns six strings in fixed order: SOC type, condition, tone, then LV type, condition,
	 * tone. The list is empty when no row matches the active MAC.
	 */
	public ArrayList getAlarmSettings() {
		ArrayList alarmSettings = new ArrayList();
		String activeMac = getActiveMac();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from device where Device_Mac = ?",
				new String[] { String.valueOf(activeMac) });
		if (c.moveToFirst()) {
			alarmSettings.add(String.valueOf(c.getInt(c
					.getColumnIndex("SOC_Alarm_Type"))));
			alarmSettings.add(String.valueOf(c.getString(c
					.getColumnIndex("SOC_Alarm_Condition"))));
			alarmSettings.add(c.getString(c.getColumnIndex("SOC_Alarm_Tone")));
			alarmSettings.add(String.valueOf(c.getInt(c
					.getColumnIndex("LV_Alarm_Type"))));
			alarmSettings.add(String.valueOf(c.getString(c
					.getColumnIndex("LV_Alarm_Condition"))));
			alarmSettings.add(c.getString(c.getColumnIndex("LV_Alarm_Tone")));
		}
		c.close();
		return alarmSettings;
	}

	/**
	 * Writes alarm settings to the active device and returns the rows changed, 0 when none is
	 * active.
	 */
	public int updateAlarmSettings(int socAlarmType,
			String socAlarmCondition, String socAlarmTone, int lvAlarmType,
			String lvAlarmCondition, String lvAlarmTone) {
		String activeMac = getActiveMac();
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("SOC_Alarm_Type", socAlarmType);
		values.put("SOC_Alarm_Condition", socAlarmCondition);
		values.put("SOC_Alarm_Tone", socAlarmTone);
		values.put("LV_Alarm_Type", lvAlarmType);
		values.put("LV_Alarm_Condition", lvAlarmCondition);
		values.put("LV_Alarm_Tone", lvAlarmTone);

		int status = db.update("device", values,
				"Device_Mac = ?", new String[] { activeMac });
		return status;
	}

	/**
	 * Returns 0 or 1, since Device_Mac is LastRecord's primary key.
	 */
	public int countLastRecords(String deviceMacAddress) {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from LastRecord where Device_Mac = ?",
				new String[] { String.valueOf(deviceMacAddress) });
		count = c.getCount();
		c.close();
		return count;
	}
}
