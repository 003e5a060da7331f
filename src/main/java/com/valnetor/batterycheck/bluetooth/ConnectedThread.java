/*
 * Reads and handles JSON-RPC replies arriving over a Bluetooth link and sends the follow-up
 * requests they call for. The socket and both streams live on the shared BluetoothService, where
 * close(), write() and run() all use them. The service's awaitingResponse flag gates reading:
 * write() sets it, and run() polls every 500 ms while it is set and clears it after handling a
 * packet. Parsed results reach the UI as service.handler messages, with the parsed objects handed
 * over through TransientObjectStore. A packet resolved to type 0 starts a chain: GetSystemInfo,
 * then GetLogBaseAddress after the next good status, then GetLogRecord at rising indexes.
 */
package com.valnetor.batterycheck.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.valnetor.batterycheck.BatteryCheckApplication;
import com.valnetor.batterycheck.model.AddressInfo;
import com.valnetor.batterycheck.model.AlarmConfig;
import com.valnetor.batterycheck.model.BatteryConfig;
import com.valnetor.batterycheck.model.BatteryStatus;
import com.valnetor.batterycheck.model.ErrorResponse;
import com.valnetor.batterycheck.model.SystemInfo;
import com.valnetor.batterycheck.parser.ResponseParser;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.TransientObjectStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectedThread extends Thread {
	private static final String TAG = "BatteryCheckBTService";

	final BluetoothService service;
	/**
	 * Set when GetSystemInfo is sent; the next successfully parsed battery status sends
	 * GetLogBaseAddress once and clears it.
	 */
	private boolean systemInfoRequested = false;
	/**
	 * Trimmed value from the last non-blank base-address reply, pasted unquoted into every
	 * GetLogRecord request.
	 */
	private String baseAddress = "";
	/**
	 * Index of the log record last requested; reset to 0 by case 0 and case 8, and incremented
	 * before each follow-up request in case 9.
	 */
	private int recordIndex = -1;
	private int pendingId = 0;
	/**
	 * Fallback packet type when the parser gives no positive type; it stays -1 until the first
	 * write with a type other than 10, and -1 lands in the default branch.
	 */
	private int pendingType = -1;

	public ConnectedThread(BluetoothService service, BluetoothSocket socket) {
		this.service = service;
		Log.d(TAG, "create ConnectedThread");
		// The socket and streams are stored on the shared service rather than here, so the service
		// and this thread act on the same link.
		service.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		// Get the BluetoothSocket input and output streams
		if (socket != null) {
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			// The streams are stored even if getting them failed. A null input stream ends run()
			// at its next pass.
			service.inputStream = tmpIn;
			service.outputStream = tmpOut;
		}
	}

	/**
	 * Closes input, then output, then the socket, nulling both streams so run() finds no input
	 * stream and ends; then releases connectLock if it is held. Errors from closing a stream are
	 * ignored so the socket is still closed. An IOException from the socket skips the unlock step
	 * and is only logged, as is an IllegalMonitorStateException from unlock().
	 */
	public void close() {
		try {
			if (service.inputStream != null) {
				try {
					service.inputStream.close();
				} catch (Exception e) {
				}
				service.inputStream = null;
			}
			if (service.outputStream != null) {
				try {
					service.outputStream.close();
				} catch (Exception e) {
				}
				service.outputStream = null;
			}
			if (service.socket != null) {
				service.socket.close();
			}
			if (service.connectLock.isLocked()) {
				service.connectLock.unlock();
			}
		} catch (IOException e) {
			Log.e(TAG, "close() of connect socket failed", e);
		} catch (IllegalMonitorStateException e) {
			Log.e(TAG, "close() of connect socket failed", e);
		}
	}

	/**
	 * Writes the whole buffer and sets awaitingResponse so run() starts checking for a reply. Type
	 * 10 marks the log follow-up requests and leaves pendingType and pendingId as they were. A
	 * missing output stream or a failed write closes the link and reports connectionFailed.
	 */
	public void write(byte[] buffer, int type, int id) {
		try {
			if (service.outputStream != null) {
				service.outputStream.write(buffer);
				Log.i("WriteString:", new String(buffer));
				service.awaitingResponse.set(true);
				if (type != 10) {
					pendingType = type;
					pendingId = id;
				}
			} else {
				close();
				service.connectionFailed("");
			}
		} catch (IOException e) {
			service.logger.log("810:Connection Failed:" + e.getMessage());
			service.connectionFailed(e.getMessage());
			close();
			Log.e(TAG, "Exception during write", e);
		}
	}

	@Override
	public void run() {
		Log.i(TAG, "BEGIN mConnectedThread");
		// Idles with 100 ms sleeps until a request is pending or the input stream is gone.
		while (true) {
			// A closed link (no input stream left) also goes in, and ends the thread below.
			if (service.awaitingResponse.get() == true || service.inputStream == null) {
				try {
					// Every reply check waits 500 ms first, so a reply is looked for at most about
					// twice a second.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					if (service.inputStream != null) {
						int noOfBytesAvailable = service.inputStream.available();
						if (noOfBytesAvailable > 0) {
							byte[] buffer = new byte[1024];
							service.inputStream.read(buffer);
							ResponseParser responseParser = new ResponseParser();
							String response = new String(buffer);
							Log.i("ResponseString", response.trim());
							service.logger.log("IN: " + response.trim());
							// A fresh id is drawn for every packet but is used only by case 0.
							int currentRequestId = AppState.randomNumber();
							int type = pendingType;
							SystemInfo systemInfo;
							BatteryConfig batteryConfig;
							AlarmConfig alarmConfig;
							BatteryStatus batteryStatus;
							AddressInfo addressItemCount;
							AddressInfo baseAddressInfo;
							int parseId;

							// Example: after write(req, 1, id), a reply for which parsePacketType
							// returns 0 or less is handled as type 1; a positive result such as 9
							// overrides that.
							parseId = responseParser
									.parsePacketType(response);
							if (parseId > 0) {
								type = parseId;
								Log.i("TEST",
										"LOGPACKETTYPE==>"
												+ Integer.toString(type));
							}

							// From here parseId is reused as the handler message code chosen in
							// each branch.
							switch (type) {
							// Sends GetSystemInfo with type 1, so an untyped reply is parsed as
							// system info.
							case 0:
								String getSystemInfoReq = "{\"jsonrpc\": \"2.0\", \"method\": \"GetSystemInfo\", \"params\": {}, \"id\": "
										+ currentRequestId + "}\r";
								service.write(getSystemInfoReq.getBytes(),
										1,
										currentRequestId);

								recordIndex = 0;
								systemInfoRequested = true;
								break;
							case 1:
								systemInfo = responseParser
										.parseSystemInfo(response);
								// The serial id is stored only when present and non-empty;
								// otherwise the earlier stored value stays.
								if (systemInfo != null
										&& !"".equals(systemInfo.getSerialId())) {
									SharedPreferences sharedPref = BatteryCheckApplication
											.getContext()
											.getSharedPreferences(
													"com.valnetor.batterycheck",
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPref
											.edit();
									editor.putString("serial_id",
											systemInfo.getSerialId());
									editor.commit();
								}
								// The connected message, carrying the device's name and address,
								// is sent even when system info failed to parse.
								parseId = 9;
								// Send the name of the connected device back to
								// the UI Activity
								Message connectedMsg = service.handler
										.obtainMessage(parseId);
								Bundle connectedBundle = new Bundle();
								connectedBundle.putString(
										AppState.connectedDeviceNameKey,
										service.device.getName());
								connectedBundle.putString(
										AppState.currentDeviceAddressKey,
										service.device.getAddress());
								connectedMsg.setData(connectedBundle);
								service.handler.sendMessage(connectedMsg);
								break;
							case 2:
								batteryConfig = responseParser
										.parseBatteryConfig(response);
								if (batteryConfig == null) {
									parseId = 8;
									Message toastmsg = service.handler.obtainMessage(parseId);
									Bundle toastbundle = new Bundle();
									toastbundle.putString(
											"toast",
											"Unable to connect 1...");
									toastmsg.setData(toastbundle);
									service.handler.sendMessage(toastmsg);
								} else {
									parseId = 11;
									Message configChangeMsg = service.handler
											.obtainMessage(parseId);

									// The parsed object goes through TransientObjectStore; the
									// message itself carries no bundle.
									TransientObjectStore.put(batteryConfig,
											AppState.getConfigResponseAction);
									service.handler.sendMessage(configChangeMsg);
								}
								break;
							case 4:
								alarmConfig = responseParser
										.parseAlarmConfig(response);
								if (alarmConfig == null) {
									parseId = 8;
									Message toastmsg = service.handler.obtainMessage(parseId);
									Bundle toastbundle = new Bundle();
									toastbundle.putString(
											"toast",
											"Unable to connect 2...");
									toastmsg.setData(toastbundle);
									service.handler.sendMessage(toastmsg);
									break;
								}
								parseId = 12;
								Message alarmConfigMsg = service.handler
										.obtainMessage(parseId);
								TransientObjectStore.put(alarmConfig,
										AppState.getConfigResponseAction);
								service.handler.sendMessage(alarmConfigMsg);
								break;
							case 5:
								batteryStatus = responseParser
										.parseBatteryStatus(response);
								Message statusMsg;
								// A null status is reported with code 5, unlike the other parse
								// failures, which use 8.
								if (batteryStatus == null) {
									parseId = 5;
									statusMsg = service.handler.obtainMessage(parseId);
									Bundle toastbundle = new Bundle();
									toastbundle.putString(
											"toast",
											"Unable to connect 3...");
									statusMsg.setData(toastbundle);

								} else {
									parseId = 10;
									statusMsg = service.handler
											.obtainMessage(parseId);
									TransientObjectStore
											.put(batteryStatus,
													AppState.getStatusResponseAction);
									// Only the first good status after GetSystemInfo asks for the
									// log base address; type 10 leaves pendingType unchanged.
									if (systemInfoRequested) {
										int getLogBaseAddressId = AppState
												.randomNumber();
										String getLogBaseAddressReq = "{\"jsonrpc\": \"2.0\", \"method\": \"GetLogBaseAddress\", \"params\": {}, \"id\": "
												+ getLogBaseAddressId + "}\r";
										service.write(getLogBaseAddressReq.getBytes(),
												10,
												getLogBaseAddressId);
										systemInfoRequested = false;
									}
								}
								service.handler.sendMessage(statusMsg);
								break;
							case 6:
								// A reply with an empty result object counts as success and shows
								// nothing; any other reply is shown as an error code and message.
								if (!response.contains("\"result\":{}")) {
									parseId = 13;
									Message errorMsg = service.handler
											.obtainMessage(parseId);
									Bundle errorBundle = new Bundle();
									ErrorResponse errorResponse = responseParser
											.parseErrorResponse(response);
									errorBundle.putString("toast",
											"Error Code: " + errorResponse.getCode()
													+ "\nError Message: "
													+ errorResponse.getMessage());
									errorMsg.setData(errorBundle);
									service.handler.sendMessage(errorMsg);
								}
								break;
							case 7:
								parseId = 13;
								Message saveMsg = service.handler
										.obtainMessage(parseId);
								Bundle saveBundle = new Bundle();
								// Same success test as case 6, but success is also reported, with
								// its own toast.
								if (response.contains("\"result\":{}")) {
									saveBundle.putString("toast",
											"Configuration saved successfully...");
								} else {
									ErrorResponse errorResponse = responseParser
											.parseErrorResponse(response);
									saveBundle.putString("toast",
											"Error Code: " + errorResponse.getCode()
													+ "\nError Message: "
													+ errorResponse.getMessage());
								}
								saveMsg.setData(saveBundle);
								service.handler.sendMessage(saveMsg);
								break;
							case 8:
								baseAddressInfo = responseParser
										.parseBaseAddress(response);
								// A missing or blank base address ends the log walk without
								// notice.
								if (baseAddressInfo == null
										|| baseAddressInfo.getBaseAddress()
												.trim().isEmpty()) {
									break;
								}

								int getLogRecordId = AppState.randomNumber();
								baseAddress = baseAddressInfo.getBaseAddress()
										.trim();
								// The base address goes in without quotes, so the device's text is
								// sent as raw JSON.
								String getLogItemsReq = "{\"jsonrpc\": \"2.0\", \"method\":\"GetLogRecord\",\"params\":{\"BaseAddress\":"
										+ baseAddress
										+ ",\"RecordIndex\":0}, \"id\": "
										+ getLogRecordId + "}\r";
								service.write(getLogItemsReq.getBytes(),
										10,
										getLogRecordId);
								recordIndex = 0;
								break;
							case 9:
								addressItemCount = responseParser
										.parseItemCount(response);
								if (addressItemCount == null) {
									break;
								}
								String itemCountMessage = "Get Firmware Log Records RECORD COUNT ========== "
										+ addressItemCount.getItemCount()
										+ " ==========";
								Log.i("TEST ", itemCountMessage);
								service.logger.log(itemCountMessage);
								// The walk goes on while the count is positive: with recordIndex 0
								// and a count of 3, index 1 is requested next; a count of 0 stops
								// it.
								if (addressItemCount.getItemCount() > 0) {
									int getLogItemsId = AppState.randomNumber();
									recordIndex++;
									String getNextLogRecordReq = "{\"jsonrpc\": \"2.0\", \"method\": \"GetLogRecord\", \"params\": {\"BaseAddress\":"
											+ baseAddress
											+ ", \"RecordIndex\":"
											+ recordIndex + "}, \"id\": "
											+ getLogItemsId + "}\r";
									service.write(getNextLogRecordReq.getBytes(),
											10,
											getLogItemsId);
								}
								break;
							// Logs the parse error, then falls through; default also catches types
							// with no case, such as 3 or -1.
							case 10:
								service.logger.log("ERROR ON PARSING ==============================================");
								// falls through to report the failure
							default:
								parseId = 8;
								Message toastmsg = service.handler.obtainMessage(parseId);
								Bundle toastbundle = new Bundle();
								toastbundle.putString("toast",
										"Unable to connect 4...");
								toastmsg.setData(toastbundle);
								service.handler.sendMessage(toastmsg);
								break;
							}
							// Cleared once a packet is handled, returning the loop to the idle
							// wait until the next write sets it.
							service.awaitingResponse.set(false);
						}
						// Skips the return below, keeping the thread alive whether or not bytes
						// were there.
						continue;
					}
				} catch (IOException e) {
					// A read failure closes the link and ends the thread; any other exception is
					// reported but polling goes on.
					close();
					service.connectionFailed("4<disconnected>");
					Log.e(TAG, "disconnected", e);
					break;
				} catch (Exception e) {
					service.connectionFailed("");
					Log.e(TAG, "Exception001", e);
					continue;
				}
				// no input stream left: stop the thread
				return;
			} // if check for flag
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
