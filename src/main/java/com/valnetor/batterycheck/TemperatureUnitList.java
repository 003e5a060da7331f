/*
 * Two-item list of temperature unit symbols: index 0 is Celsius and index 1 is Fahrenheit.
 */
package com.valnetor.batterycheck;

import java.util.ArrayList;

class TemperatureUnitList extends ArrayList {
    final SetupScreen setupScreen;

    TemperatureUnitList(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
        add("℃");
        add("℉");
    }
}
