/*
 * Holds battery settings that parseBatteryConfig copies from the matching capitalized keys of a
 * result object. Each setting is read as an int, except BatteryName, which is read as a string.
 * When the response is an error, only code and message are set, every setting stays 0 and the name
 * stays null. Values are kept exactly as the JSON integers arrive, with no scaling.
 */
package com.valnetor.batterycheck.model;

public class BatteryConfig {

	int fullChargeThresholdVolts;
	int fullChargeThresholdCurrentFraction;
	int referenceDischargeThresholdVolts;
	int peukertExponent;
	int chargeEfficiencyFactor;
	int selfDischargeRate;
	int batteryRatedCapacity;
	/**
	 * Filled from the "CurrentTime" key like the other settings; nothing here reads a clock.
	 */
	int currentTime;
	int batteryAge;
	/**
	 * Read with getString, so a missing BatteryName key makes the whole parse return null instead
	 * of this object.
	 */
	String batteryName;
	/**
	 * Comes only from the error object's "code" key; a successful parse leaves it 0 and message
	 * null.
	 */
	int code;
    String message;
    
    public int getFullChargeThresholdVolts() {
		return fullChargeThresholdVolts;
	}

	public void setBatteryName(String batteryName)
    {
        this.batteryName = batteryName;
    }

    public void setFullChargeThresholdVolts(int fullChargeThresholdVolts)
    {
        this.fullChargeThresholdVolts = fullChargeThresholdVolts;
    }

    public int getBatteryRatedCapacity() {
		return batteryRatedCapacity;
	}

	public void setMessage(String message)
    {
        this.message = message;
    }

    public void setFullChargeThresholdCurrentFraction(int fullChargeThresholdCurrentFraction)
    {
        this.fullChargeThresholdCurrentFraction = fullChargeThresholdCurrentFraction;
    }

    public int getBatteryAge() {
		return batteryAge;
	}

	public void setReferenceDischargeThresholdVolts(int referenceDischargeThresholdVolts)
    {
        this.referenceDischargeThresholdVolts = referenceDischargeThresholdVolts;
    }

    

    public  String getBatteryName() {
		return batteryName;
	}

	public void setPeukertExponent(int peukertExponent)
    {
        this.peukertExponent = peukertExponent;
    }

    public void setChargeEfficiencyFactor(int chargeEfficiencyFactor)
    {
        this.chargeEfficiencyFactor = chargeEfficiencyFactor;
    }

    public void setSelfDischargeRate(int selfDischargeRate)
    {
        this.selfDischargeRate = selfDischargeRate;
    }

    public void setBatteryRatedCapacity(int batteryRatedCapacity)
    {
        this.batteryRatedCapacity = batteryRatedCapacity;
    }

    public void setBatteryAge(int batteryAge)
    {
        this.batteryAge = batteryAge;
    }

    public  void setCurrentTime(int currentTime)
    {
        this.currentTime = currentTime;
    }
    
    public void setCode(int code)
    {
        this.code = code;
    }
}
