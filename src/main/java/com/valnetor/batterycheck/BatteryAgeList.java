/*
 * Fixed list of eleven battery age labels. Index 0 is "New", index 1 is one year, and so on up to
 * index 10, "10+yrs".
 */
package com.valnetor.batterycheck;

import java.util.ArrayList;

class BatteryAgeList extends ArrayList {
    final SetupScreen setupScreen;

    BatteryAgeList(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
        add("New");
        add("1yr");
        add("2yrs");
        add("3yrs");
        add("4yrs");
        add("5yrs");
        add("6yrs");
        add("7yrs");
        add("8yrs");
        add("9yrs");
        add("10+yrs");
    }
}
