/*
 * Handles the dismiss button of an alarm dialog. It closes the dialog, clears the activity's
 * alertActive flag and records the dismissal in alertStates. It then stops any sound that is
 * playing, and cancels vibration when that alarm's setting shows vibration was in use.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

import com.valnetor.batterycheck.util.AppState;

class AlarmDismissListener implements DialogInterface.OnClickListener {
    final BatteryCheck activity;
    /**
     * Selects the alarm. Mask 1 uses alertStates index 0 and alarmSettings entry 0, and mask 2
     * uses index 1 and entry 3. Any other value only closes the dialog and stops the sound.
     */
    private final int alarmBitMask;

    AlarmDismissListener(BatteryCheck activity, int alarmBitMask) {
        this.activity = activity;
        this.alarmBitMask = alarmBitMask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.alertActive = false;
        switch (alarmBitMask) {
            case 1:
                // Dismissal writes 1 and snooze writes 2. BatteryCheckHandler sets every entry
                // back to 0 on a new connection or when a status reports no alarm.
                activity.alertStates[0] = 1;
                break;
            case 2:
                activity.alertStates[1] = 1;
            default:
                break;
        }
        try {
            if (activity.mediaPlayer != null) {
                if (activity.mediaPlayer.isPlaying()) {
                    activity.mediaPlayer.stop();
                }
            }
            if (alarmBitMask == 1) {
                // The setting is a numeric string, and only 2 or 3 cancels the vibrator. A
                // non-numeric entry is printed, and a missing list, entry or vibrator is ignored.
                if (Integer.valueOf(AppState.alarmSettings
                        .get(0)) == 2
                        || Integer.valueOf(AppState.alarmSettings
                        .get(0)) == 3) {
                    activity.vibrator.cancel();
                }
            } else if (alarmBitMask == 2) {
                if (Integer.valueOf(AppState.alarmSettings
                        .get(3)) == 2
                        || Integer.valueOf(AppState.alarmSettings
                        .get(3)) == 3) {
                    activity.vibrator.cancel();
                }
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (NullPointerException | IndexOutOfBoundsException np) {
        }
    }
}
