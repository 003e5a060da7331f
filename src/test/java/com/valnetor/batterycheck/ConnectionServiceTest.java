/*
 * Tests BluetoothService on its own against the test monitor, recording every handler message's
 * code and toast text in arrival order. The handler runs on the main looper, so messages only
 * arrive while AppHost.await or idle runs it.
 */
package com.valnetor.batterycheck;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.model.ErrorResponse;
import com.valnetor.batterycheck.parser.ResponseParser;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.TransientObjectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest extends MonitorRun {
	final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	final List<String> toasts = Collections.synchronizedList(new ArrayList<String>());
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			codes.add(msg.what);
			toasts.add(msg.getData().getString("toast"));
		}
	};

	static byte[] request(String method) {
		// Every request here carries id 1, the same id passed to write.
		return ("{\"jsonrpc\": \"2.0\", \"method\": \"" + method + "\", \"params\": {}, \"id\": 1}\r").getBytes();
	}

	/** A service linked to the monitor, its handshake done. */
	BluetoothService linked() throws Exception {
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication(), handler);
		service.start();
		service.connect(monitor.device());
		AppHost.await("the handshake", 15000, () -> codes.contains(9));
		return service;
	}

	@Test
	public void handshakeThenRequestsWrittenTogetherAreAnsweredOneAtATime() throws Exception {
		BluetoothService service = linked();
		assertEquals(3, service.getState());
		assertEquals(Arrays.asList("GetSystemInfo", "GetSystemInfo"), monitor.methods());

		service.write(request("GetConfig"), 2, 1);
		service.write(request("GetAlarmConfig"), 4, 1);
		service.write(request("GetStatus"), 5, 1);
		// Three writes queued at once come back as three codes in write order, one per reply.
		AppHost.await("three replies", 15000, () -> codes.size() == 4);
		assertEquals(Arrays.asList(9, 11, 12, 10), codes);
		// The status reply is also left in TransientObjectStore for the app to take.
		assertTrue(TransientObjectStore.take(AppState.getStatusResponseAction) != null);

		service.stop();
		AppHost.await("the link to drop", 15000, () -> !monitor.isLinked());
		// The pause and idle give any late message time to arrive; none does, because stop sets
		// state 0 and connectionFailed stays silent.
		Thread.sleep(700);
		AppHost.idle();
		assertEquals(0, service.getState());
		assertEquals(4, codes.size());
	}

	@Test
	public void aWriteToADroppedLinkReportsTheDeviceLost() throws Exception {
		BluetoothService service = linked();
		// Removing the monitor drops the open link, so the next write fails and the connected
		// state turns into code 5 and state 1.
		BatteryMonitorStandIn.uninstall();
		service.write(request("GetStatus"), 5, 1);
		AppHost.await("the loss", 15000, () -> codes.size() == 2);
		assertEquals(Arrays.asList(9, 5), codes);
		assertEquals(1, service.getState());
	}

	@Test
	public void errorRepliesKeepTheirMessageWhicheverCaseItsKeyHas() {
		String reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32001,\"Message\":\"Locked\"}}\r";
		ErrorResponse error = new ResponseParser().parseErrorResponse(reply);
		assertEquals(-32001, error.getCode());
		assertEquals("Locked", error.getMessage());
		// The parser reads the error text under either Message or message.
		assertEquals("Locked", new ResponseParser().parseErrorResponse(reply.replace("Message", "message")).getMessage());
	}

	@Test
	public void aMonitorOutOfRangeFailsTheConnect() throws Exception {
		// An unreachable monitor makes the socket connect fail while the state is 2, hence code 8
		// and no request written.
		monitor.setInRange(false);
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication(), handler);
		service.start();
		service.connect(monitor.device());
		AppHost.await("the failure", 15000, () -> codes.contains(8));
		assertEquals("Unable to connect device", toasts.get(0));
		assertTrue(monitor.methods().isEmpty());
	}
}
