package com.valnetor.batterycheck;

import org.junit.After;
import org.junit.Before;

/** Test helper: each test gets a fresh monitor stand-in and ends with the app stopped. */
abstract class MonitorRun {
	BatteryMonitorStandIn monitor;

	@Before
	public void installMonitor() {
		monitor = new BatteryMonitorStandIn().install();
	}

	@After
	public void tearDown() {
		AppHost.shutDown();
	}
}
