/*
 * Two-item list of battery voltage labels: index 0 is "12V" and index 1 is "24V".
 */
package com.valnetor.batterycheck;

import java.util.ArrayList;

class VoltageList extends ArrayList {
    final SetupScreen setupScreen;

    VoltageList(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
        add("12V");
        add("24V");
    }
}
