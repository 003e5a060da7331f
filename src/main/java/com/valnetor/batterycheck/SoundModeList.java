/*
 * Fixed list of four sound mode labels, filled in the constructor in index order from 0 None to 3
 * Audible & Vibrate. The setup screen is only stored.
 */
package com.valnetor.batterycheck;

import java.util.ArrayList;

class SoundModeList extends ArrayList<String>{

    final SetupScreen setup;

    SoundModeList (SetupScreen setup) {
        this.setup = setup;
        this.add("None");
        this.add("Audible");
        this.add("Vibrate");
        this.add("Audible & Vibrate");
    }

}
