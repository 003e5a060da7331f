/*
 * Handles the snooze button of an alarm dialog. It closes the dialog and posts message 14 to the
 * activity's handler, to arrive 150000 ms later with the alarm mask. It then clears alertActive,
 * marks the alarm as snoozed in alertStates, and silences sound and vibration the same way
 * AlarmDismissListener does. When message 14 arrives, BatteryCheckHandler passes the stored mask
 * to dismissAlert.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.valnetor.batterycheck.util.AppState;

class AlarmSnoozeListener implements DialogInterface.OnClickListener {
    final BatteryCheck activity;
    private final int alarmBitMask;

    AlarmSnoozeListener(BatteryCheck activity, int alarmBitMask) {
        this.activity = activity;
        this.alarmBitMask = alarmBitMask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The delay of 150000 ms is two and a half minutes. The mask travels in the Bundle under
        // "AlarmBitMask" because the delayed handler call has no other way to know which alarm was
        // snoozed.
        Message message = activity.handler
                .obtainMessage(14);
        Bundle bundle = new Bundle();
        bundle.putInt("AlarmBitMask", alarmBitMask);
        message.setData(bundle);
        activity.handler.sendMessageDelayed(message, 150000);
        activity.alertActive = false;
        // Mask 1 uses alertStates index 0 and mask 2 uses index 1. Snooze writes 2, where dismiss
        // writes 1.
        switch (alarmBitMask) {
            case 1:
                activity.alertStates[0] = 2;
                break;
            case 2:
                activity.alertStates[1] = 2;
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
                // Mask 1 reads alarmSettings entry 0 and mask 2 reads entry 3, and only a parsed 2
                // or 3 cancels the vibrator. For example, entry 3 = "3" with mask 2 cancels it,
                // while "1" leaves it running.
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
