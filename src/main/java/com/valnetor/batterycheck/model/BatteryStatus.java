/*
 * Holds one status reading filled by parseBatteryStatus: seven ints and a charge/discharge status
 * string from a result object, or just code and message from an error object. Unlike the other
 * models, any failure during that parse, not only a JSON error, yields null instead of this
 * object. Readings are kept as the raw integers received, with no unit conversion.
 */
package com.valnetor.batterycheck.model;

public class BatteryStatus {

	int batteryVolts;
	int batteryCurrent;
	int batteryTemperature;
	int batteryStateOfCharge;
	int dischargeTimeRemaining;
	int batteryStateOfHealth;
	/**
	 * Copied from the "AlarmState" key as a plain int; no flags are decoded from it here.
	 */
	int alarmState;
	/**
	 * Read with getString, so a missing ChargeDischargeStatus key makes the whole reading null.
	 */
	String chargeDischargeStatus;
	int code;
    String message;
    
    
    public int getBatteryVolts() {
		return batteryVolts;
	}

	public void setBatteryVolts(int batteryVolts)
    {
        this.batteryVolts = batteryVolts;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public int getBatteryCurrent() {
		return batteryCurrent;
	}

	public void setChargeDischargeStatus(String chargeDischargeStatus)
    {
        this.chargeDischargeStatus = chargeDischargeStatus;
    }

    public void setBatteryCurrent(int batteryCurrent)
    {
        this.batteryCurrent = batteryCurrent;
    }

    public int getBatteryTemperature() {
		return batteryTemperature;
	}

	public void setBatteryTemperature(int batteryTemperature)
    {
        this.batteryTemperature = batteryTemperature;
    }

    public int getBatteryStateOfCharge() {
		return batteryStateOfCharge;
	}

	public void setBatteryStateOfCharge(int batteryStateOfCharge)
    {
        this.batteryStateOfCharge = batteryStateOfCharge;
    }

    public int getDischargeTimeRemaining() {
		return dischargeTimeRemaining;
	}

	public void setDischargeTimeRemaining(int dischargeTimeRemaining)
    {
        this.dischargeTimeRemaining = dischargeTimeRemaining;
    }

    public int getBatteryStateOfHealth() {
		return batteryStateOfHealth;
	}

	public void setBatteryStateOfHealth(int batteryStateOfHealth)
    {
        this.batteryStateOfHealth = batteryStateOfHealth;
    }

    public int getAlarmState() {
		return alarmState;
	}

	public void setAlarmState(int alarmState)
    {
        this.alarmState = alarmState;
    }

    public String getChargeDischargeStatus() {
		return chargeDischargeStatus;
	}

	public void setCode(int code)
    {
        this.code = code;
    }
}
