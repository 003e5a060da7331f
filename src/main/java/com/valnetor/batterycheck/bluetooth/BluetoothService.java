/*
 * Owns the Bluetooth link to one monitor across three threads: a short-lived connect thread opens
 * the RFCOMM socket, ConnectedThread reads replies, and a sender thread writes queued requests one
 * per awaited reply. Callers queue requests with write, and outcomes travel back as handler
 * messages. start, connect, stop and connectionFailed lock the service object, and the sender
 * checks the state and its own link on every pass, so a stop or a newer link ends it.
 */
package com.valnetor.batterycheck.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The connection service: one RFCOMM (SPP) link to a battery monitor. Requests go out one at a
 * time, each once ConnectedThread has read the reply to the one before; while streaming, a
 * GetStatus request follows whenever the link has been idle for the streaming interval. A reply
 * that does not come in time, or a failed read or write, is a lost link.
 * States: 0 none, 1 started, 2 connecting, 3 connected.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final long STREAM_INTERVAL_MS = 1000;
	static final long REPLY_TIMEOUT_MS = 5000;

	Handler handler;
	BluetoothDevice device;
	BluetoothSocket socket;
	InputStream inputStream;
	OutputStream outputStream;
	final ReentrantLock connectLock = new ReentrantLock();
	/**
	 * Shared with ConnectedThread; while it is true the sender writes nothing and only watches the
	 * reply timeout.
	 */
	final AtomicBoolean awaitingResponse = new AtomicBoolean(false);
	final FileLogger logger = new FileLogger();

	private volatile int state = 0;
	private volatile boolean streaming = false;
	private ConnectedThread connectedThread;
	private Thread senderThread;
	/**
	 * Each entry is {bytes, type, id}; the queue is unbounded, so write never blocks.
	 */
	private final LinkedBlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();

	/** The context is the caller's; the link needs none of it. */
	public BluetoothService(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized void start() {
		closeLink();
		state = 1;
	}

	public int getState() {
		return state;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Opens the link off the UI thread; the outcome reaches the handler (9 connected, 8 failed). */
	public synchronized void connect(final BluetoothDevice device) {
		this.device = device;
		// Set before the thread starts so openLink can tell afterwards whether stop or start ran
		// while the socket was connecting.
		state = 2;
		new Thread("BluetoothService-connect") {
			@Override
			public void run() {
				openLink(device);
			}
		}.start();
	}

	private void openLink(BluetoothDevice device) {
		BluetoothSocket newSocket = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		// Serialises socket creation and connect across connect threads; it is released before the
		// state check so a blocking connect never holds the service lock.
		connectLock.lock();
		try {
			newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			newSocket.connect();
		} catch (IOException e) {
			logger.log("BTSERVICE:connect failed<" + e.getMessage() + ">");
			try {
				if (newSocket != null) {
					newSocket.close();
				}
			} catch (IOException closeFailure) {
				Log.e(TAG, "close of failed socket", closeFailure);
			}
			// State is still 2 here unless stop ran, so the handler gets code 8; after a stop,
			// state 0 keeps the failure silent.
			connectionFailed("Unable to connect device");
			return;
		} finally {
			connectLock.unlock();
		}
		// Same lock as stop and start, so the state check and the thread setup cannot interleave
		// with a stop.
		synchronized (this) {
			if (state != 2) {
				// stopped while connecting
				try {
					newSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "close of unwanted socket", e);
				}
				return;
			}
			// Clears any awaited reply and any request left from an earlier link, so the new
			// sender starts free; requests queued before the connect finished are dropped here.
			awaitingResponse.set(false);
			requests.clear();
			connectedThread = new ConnectedThread(this, newSocket);
			connectedThread.start();
			// State 3 is set after ConnectedThread starts and before the sender starts, since the
			// sender's loop runs only while state is 3.
			state = 3;
			senderThread = new Thread(new Runnable() {
				public void run() {
					sendRequests(connectedThread);
				}
			}, "BluetoothService-sender");
			senderThread.start();
		}
		int id = AppState.randomNumber();
		write(("{\"jsonrpc\": \"2.0\", \"method\": \"GetSystemInfo\", \"params\": {}, \"id\": "
				+ id + "}\r").getBytes(), 0, id);
	}

	/**
	 * Hands each queued request to the link once no reply is awaited. A reply that has not come
	 * within REPLY_TIMEOUT_MS means the device is gone: the link is reported lost and closed.
	 */
	private void sendRequests(ConnectedThread link) {
		try {
			long sentAt = 0;
			while (state == 3 && connectedThread == link) {
				if (awaitingResponse.get()) {
					// sentAt is the time of the last write; a request written at t=0 and still
					// unanswered at t=5001 ms reports the link lost and closes it.
					if (System.currentTimeMillis() - sentAt > REPLY_TIMEOUT_MS) {
						connectionFailed("No reply from the device");
						link.close();
						return;
					}
					Thread.sleep(20);
					continue;
				}
				// Waits up to STREAM_INTERVAL_MS for a queued request. With the queue empty and
				// streaming on, a GetStatus of type 5 is built, so after a reply at t=0 the next
				// status request goes out at about t=1000.
				Object[] request = requests.poll(STREAM_INTERVAL_MS, TimeUnit.MILLISECONDS);
				if (request == null) {
					if (!streaming) {
						continue;
					}
					int id = AppState.randomNumber();
					request = new Object[] { ("{\"jsonrpc\": \"2.0\", \"method\": \"GetStatus\", \"params\": {}, \"id\": "
							+ id + "}\r").getBytes(), 5, id };
				}
				// Checked again because poll can block for a second, during which connectionFailed
				// may have moved the state to 1 without interrupting this thread.
				if (state != 3 || connectedThread != link) {
					return;
				}
				sentAt = System.currentTimeMillis();
				link.write((byte[]) request[0], (Integer) request[1], (Integer) request[2]);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** Queues one request; it is written once the replies to those before it were read. */
	public void write(byte[] bytes, int type, int id) {
		// A request queued while no link is open waits in the queue until openLink or closeLink
		// clears it.
		requests.add(new Object[] { bytes, type, id });
	}

	public void startStreaming() {
		streaming = true;
	}

	public void stopStreaming() {
		streaming = false;
	}

	/**
	 * Reports a link that was connected and is lost as code 5 (device lost), a connect that failed
	 * as code 8; a link stopped on purpose stays silent.
	 */
	public synchronized void connectionFailed(String reason) {
		if (state == 0) {
			return;
		}
		// The code is taken from the state before it is reset: 3 gives 5, while 1 or 2 gives 8.
		Message msg = handler.obtainMessage(state == 3 ? 5 : 8);
		state = 1;
		Bundle bundle = new Bundle();
		bundle.putString("toast", reason);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public synchronized void stop() {
		closeLink();
	}

	public void close() {
		stop();
	}

	private void closeLink() {
		// State goes to 0 first, so failures raised by the closing threads are dropped by
		// connectionFailed.
		state = 0;
		streaming = false;
		requests.clear();
		if (senderThread != null) {
			senderThread.interrupt();
			senderThread = null;
		}
		if (connectedThread != null) {
			connectedThread.close();
			// with no input stream left, ConnectedThread ends at its next pass
			connectedThread = null;
		}
	}
}
