/*
 * Six constants. Their ordinals follow declaration order, so DEFAULT is 0.
 */
package com.valnetor.batterycheck;

public enum ReportStatus {
    DEFAULT,
    ERROR,
    EMAIL_SENT,
    LOG_FILE_MISSING,
    ZIP_ERROR,
    EMAIL_FAILED,
}
