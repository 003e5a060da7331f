/*
 * Simulates the battery monitor for Robolectric: MonitorLink ties each RFCOMM socket made to
 * ADDRESS to a Link thread of the installed instance. That thread reads \r-ended requests the app
 * wrote to the socket, answers each through answer() from the shared config, alarm, status and log
 * maps, and feeds the reply into the socket's input. install() must run before the socket is
 * created, and each new socket drops the previous link.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth battery monitor, a device: not app code. It shows up in a search
 * (address 00:06:66:..., class 240704, a name with "BCheck"), takes RFCOMM links while in range
 * and answers each JSON-RPC 2.0 request line (ended by \r) from its own state: its config,
 * alarm config, status readings, alarm state and firmware log are values a run sets, and sets
 * change what later gets return. Every request received is kept.
 */
public class BatteryMonitorStandIn {
	public static final String ADDRESS = "00:06:66:4A:10:01";
	public static final String NAME = "BCheck 0001";

	private static volatile BatteryMonitorStandIn current;

	public final String serialId = "BC0001";
	public final Map<String, Object> config = new LinkedHashMap<String, Object>();
	public final Map<String, Object> alarmConfig = new LinkedHashMap<String, Object>();
	public final Map<String, Object> status = new LinkedHashMap<String, Object>();
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final int logBaseAddress = 4096;

	private volatile boolean inRange = true;
	private volatile boolean batterySensed = true;
	private volatile boolean locked = false;
	private volatile Link link;

	public BatteryMonitorStandIn() {
		config.put("FullChargeThresholdVolts", 13100);
		config.put("FullChargeThresholdCurrentFraction", 20);
		config.put("ReferenceDischargeThresholdVolts", 10500);
		config.put("PeukertExponent", 1);
		config.put("ChargeEfficiencyFactor", 95);
		config.put("SelfDischargeRate", 1);
		config.put("BatteryRatedCapacity", 100000);
		config.put("BatteryAge", 24);
		config.put("CurrentTime", 0);
		config.put("BatteryName", "House");
		alarmConfig.put("AlarmRelayEnableBitmask", 0);
		alarmConfig.put("StateOfChargeLowThreshold", 200);
		alarmConfig.put("UndervoltThreshold", 10500);
		alarmConfig.put("OvervoltThreshold", 15000);
		alarmConfig.put("DischargeOvercurrentThreshold", 100000);
		alarmConfig.put("ChargeOvercurrentThreshold", 100000);
		alarmConfig.put("TimeRemainingLowThreshold", 60);
		alarmConfig.put("OvertempThreshold", 600);
		status.put("BatteryVolts", 12600);
		status.put("BatteryCurrent", -2500);
		status.put("BatteryTemperature", 250);
		status.put("BatteryStateOfCharge", 875);
		status.put("DischargeTimeRemaining", 1050);
		status.put("BatteryStateOfHealth", 950);
		status.put("AlarmState", 0);
		status.put("ChargeDischargeStatus", "Discharging");
	}

	/** Makes this the monitor that answers links to ADDRESS. */
	public BatteryMonitorStandIn install() {
		current = this;
		return this;
	}

	public static void uninstall() {
		BatteryMonitorStandIn monitor = current;
		current = null;
		if (monitor != null) {
			monitor.dropLink();
		}
	}

	/** The monitor as the adapter sees it: named, with the monitor's device class. */
	public BluetoothDevice device() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBluetoothClass(new BluetoothClass(0x240704));
		return device;
	}

	/** Brings the monitor in range of a search: the host's started, found and finished broadcasts. */
	public void appearInSearch(Context context) {
		inRange = true;
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/**
	 * Out of range, the open link goes silent (requests do not reach the monitor, no reply comes)
	 * and new links fail; back in range, links are taken.
	 */
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
	}

	/** Without a battery on its shunt, the monitor answers GetStatus with an error. */
	public void setBatterySensed(boolean sensed) {
		batterySensed = sensed;
	}

	/** A locked monitor refuses SetConfig and SetAlarmConfig. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setStatus(String key, Object value) {
		synchronized (status) {
			status.put(key, value);
		}
	}

	public boolean isLinked() {
		Link open = link;
		return open != null && open.isAlive();
	}

	/** The methods of the requests received, in order. */
	public List<String> methods() {
		List<String> methods = new ArrayList<String>();
		synchronized (requests) {
			for (JSONObject request : requests) {
				methods.add(request.optString("method"));
			}
		}
		return methods;
	}

	private void dropLink() {
		Link open = link;
		link = null;
		if (open != null) {
			open.close();
		}
	}

	/** Answers one request line. */
	String answer(String line) {
		JSONObject request;
		try {
			request = new JSONObject(line);
		} catch (JSONException e) {
			return error(0, -32700, "Parse error");
		}
		requests.add(request);
		int id = request.optInt("id");
		JSONObject params = request.optJSONObject("params");
		if (params == null) {
			params = new JSONObject();
		}
		String method = request.optString("method");
		if (method.equals("GetSystemInfo")) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("HardwareVersion", "2.0");
			info.put("SoftwareVersion", "1.4");
			info.put("SerialID", serialId);
			return result(id, info);
		} else if (method.equals("GetConfig")) {
			return result(id, config);
		} else if (method.equals("GetAlarmConfig")) {
			return result(id, alarmConfig);
		} else if (method.equals("GetStatus")) {
			if (!batterySensed) {
				return error(id, -32000, "No battery sensed");
			}
			return result(id, status);
		} else if (method.equals("SetConfig")) {
			return set(id, config, params);
		} else if (method.equals("SetAlarmConfig")) {
			return set(id, alarmConfig, params);
		} else if (method.equals("GetLogBaseAddress")) {
			Map<String, Object> base = new LinkedHashMap<String, Object>();
			base.put("BaseAddress", logBaseAddress);
			return result(id, base);
		} else if (method.equals("GetLogRecord")) {
			int index = params.optInt("RecordIndex", -1);
			if (params.optInt("BaseAddress", -1) != logBaseAddress || index < 0
					|| (index >= log.size() && !(index == 0 && log.isEmpty()))) {
				return error(id, -32602, "Invalid params");
			}
			Map<String, Object> record = new LinkedHashMap<String, Object>();
			record.put("RecordNumber", index);
			record.put("ItemCount", Math.max(0, log.size() - index - 1));
			if (!log.isEmpty()) {
				record.put("Entry", log.get(index));
			}
			return result(id, record);
		}
		return error(id, -32601, "Method not found");
	}

	private String set(int id, Map<String, Object> target, JSONObject params) {
		if (locked) {
			return error(id, -32001, "Configuration locked");
		}
		synchronized (target) {
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				if (!target.containsKey(keys.next())) {
					return error(id, -32602, "Invalid params");
				}
			}
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String key = keys.next();
				target.put(key, params.opt(key));
			}
		}
		return result(id, new LinkedHashMap<String, Object>());
	}

	private static String result(int id, Map<String, Object> values) {
		synchronized (values) {
			return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + new JSONObject(values) + "}\r";
		}
	}

	private static String error(int id, int code, String message) {
		return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":{\"code\":" + code
				+ ",\"message\":" + JSONObject.quote(message) + "}}\r";
	}

	/** One RFCOMM link: reads request lines from the app and writes one reply to each. */
	class Link extends Thread {
		private final InputStream fromApp;
		private final OutputStream toApp;

		Link(ShadowBluetoothSocket socket) {
			super("BatteryMonitorStandIn-link");
			setDaemon(true);
			fromApp = socket.getOutputStreamSink();
			toApp = socket.getInputStreamFeeder();
		}

		@Override
		public void run() {
			try {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = fromApp.read()) != -1) {
					if (b != '\r') {
						line.write(b);
						continue;
					}
					String request = line.toString("UTF-8");
					line.reset();
					if (!inRange) {
						continue;
					}
					String reply = answer(request);
					if (link != this) {
						break;
					}
					toApp.write(reply.getBytes("UTF-8"));
					toApp.flush();
				}
			} catch (IOException e) {
				// the app closed its end of the link
			} finally {
				close();
			}
		}

		void close() {
			try {
				fromApp.close();
				toApp.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * The host's side of BluetoothDevice: each RFCOMM socket is new (Robolectric's own shadow hands
	 * out one socket for every call), and a socket to the installed monitor in range is linked to
	 * it; any other socket is closed, so its connect() fails as with no device there.
	 */
	@Implements(BluetoothDevice.class)
	public static class MonitorLink extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		/**
		 * The uuid is ignored, so a socket for any service record reaches the monitor, whereas the
		 * platform method opens a socket to the service the given UUID names.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			// Shadow.newInstanceOf runs no constructor, so mDevice is set by hand; it lets the
			// socket name the device it was made for.
			ReflectionHelpers.setField(socket, "mDevice", realDevice);
			BatteryMonitorStandIn monitor = current;
			if (monitor != null && monitor.inRange && ADDRESS.equals(realDevice.getAddress())) {
				monitor.dropLink();
				Link link = monitor.new Link((ShadowBluetoothSocket) Shadow.extract(socket));
				monitor.link = link;
				link.start();
			} else {
				socket.close();
			}
			return socket;
		}
	}
}
