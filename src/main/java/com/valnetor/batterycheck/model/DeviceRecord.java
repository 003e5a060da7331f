package com.valnetor.batterycheck.model;

/**
 * Plain holder for a device's name, address and enabled flag; only the enabled flag can change
 * after construction.
 */
public class DeviceRecord {

	String name;

    String address;
    
    Boolean enabled;
    
	public DeviceRecord(String name, String address, Boolean enabled){
		this.name=name;
		this.address=address;
		this.enabled=enabled;
	}
	
	public String getName() {
		return name;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the boxed value as given, so it may be null, and unboxing it to boolean then throws.
	 */
	public Boolean isEnabled() {
		return enabled;
	}
	
    
}
