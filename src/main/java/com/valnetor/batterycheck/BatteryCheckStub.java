/*
 * Public class with no fields, constructors or methods of its own.
 */
package com.valnetor.batterycheck;

public class BatteryCheckStub {
}
