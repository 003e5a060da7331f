/*
 * Holds the hardware and software version strings and serial ID from parseSystemInfo, or an error
 * code and message; only the serial ID has a getter.
 */
package com.valnetor.batterycheck.model;

public class SystemInfo {
	
	String hardwareVersion;
	String softwareVersion;
	String serialId;
	/**
	 * Stays 0 after a successful parse and is set only from an error object.
	 */
	int code;
    String message;

    public void setHardwareVersion(String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
    }
    

    public void setSoftwareVersion(String softwareVersion)
    {
        this.softwareVersion = softwareVersion;
    }

    public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId)
    {
        this.serialId = serialId;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
    
    
    
	
}
