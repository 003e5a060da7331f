/*
 * Holds a base address and an item count; parseBaseAddress sets only the address and
 * parseItemCount only the count, leaving the other at its default.
 */
package com.valnetor.batterycheck.model;

public class AddressInfo {
	
	private  String baseAddress="";
	private  int count=0;
	private int itemCount=0;
	
	public String getBaseAddress() {
		return baseAddress;
	}
	
	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
	public void setBaseAddress(String baseAddress) {
		this.baseAddress = baseAddress;
	}
	
	public  int getItemCount() {
		return itemCount;
	}
	
	
	
	
}
