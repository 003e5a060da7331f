/*
 * Carries the alarm thresholds and relay bitmask that parseAlarmConfig reads from a result object,
 * or the code and message from an error object. The two outcomes exclude each other: an error
 * response leaves every threshold at 0, and a result response leaves code at 0 and message null.
 * The fields are package-private, and only two of the thresholds have getters.
 */
package com.valnetor.batterycheck.model;

public class AlarmConfig {
	int overtempThreshold;
	int timeRemainingLowThreshold;
	int undervoltThreshold;
	/**
	 * Stored exactly as read from the "AlarmRelayEnableBitmask" key; no bits are interpreted here.
	 */
	int relayEnableBitmask;
	int overvoltThreshold;
	int dischargeOvercurrentThreshold;
	int stateOfChargeLowThreshold;
	int chargeOvercurrentThreshold;
	/**
	 * Set only from the error object's "code" key, so it stays 0 after a successful parse.
	 */
	int code;
    String message;

    
    public int getStateOfChargeLowThreshold() {
		return stateOfChargeLowThreshold;
	}

	public void setRelayEnableBitmask(int relayEnableBitmask)
    {
        this.relayEnableBitmask = relayEnableBitmask;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }

	public int getUndervoltThreshold() {
		return undervoltThreshold;
	}

	public void setStateOfChargeLowThreshold(int stateOfChargeLowThreshold)
    {
        this.stateOfChargeLowThreshold = stateOfChargeLowThreshold;
    }

    public void setUndervoltThreshold(int undervoltThreshold)
    {
        this.undervoltThreshold = undervoltThreshold;
    }

    public void setOvervoltThreshold(int overvoltThreshold)
    {
        this.overvoltThreshold = overvoltThreshold;
    }

    public void setDischargeOvercurrentThreshold(int dischargeOvercurrentThreshold)
    {
        this.dischargeOvercurrentThreshold = dischargeOvercurrentThreshold;
    }

    public void setChargeOvercurrentThreshold(int chargeOvercurrentThreshold)
    {
        this.chargeOvercurrentThreshold = chargeOvercurrentThreshold;
    }

    public void setTimeRemainingLowThreshold(int timeRemainingLowThreshold)
    {
        this.timeRemainingLowThreshold = timeRemainingLowThreshold;
    }

    public void setOvertempThreshold(int overtempThreshold)
    {
        this.overtempThreshold = overtempThreshold;
    }
    
    public void setCode(int code)
    {
        this.code = code;
    }
}
