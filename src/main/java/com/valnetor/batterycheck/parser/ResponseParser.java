/*
 * Turns response text into model objects. Each parser first tests the raw text for the substring
 * "error". It then rewrites the single "result" or "error" object into a one-element array by
 * plain string replacement, parses that with org.json and copies named keys into a fresh model. A
 * missing key or unparseable text makes most parsers return null, while parseErrorResponse returns
 * whatever it filled and ends the process when no error is present. parsePacketType classifies
 * text by substring alone, without parsing, and the class keeps no state between calls.
 */
package com.valnetor.batterycheck.parser;

import android.util.Log;

import com.valnetor.batterycheck.model.AddressInfo;
import com.valnetor.batterycheck.model.AlarmConfig;
import com.valnetor.batterycheck.model.BatteryConfig;
import com.valnetor.batterycheck.model.BatteryStatus;
import com.valnetor.batterycheck.model.ErrorResponse;
import com.valnetor.batterycheck.model.SystemInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	/**
	 * Returns a SystemInfo holding either the three version and ID strings or the error code and
	 * message. Only JSONException is caught, so a null msg throws NullPointerException to the
	 * caller.
	 */
	public SystemInfo parseSystemInfo(String msg)
	{
		SystemInfo sysInfo=new SystemInfo();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, it will be parsed and returned
			 * Otherwise the result information will be parsed.
			 */

			if(msg.contains("error")){
				// Wraps the error object in brackets so getJSONArray can read it; for example
				// {"error":{"code":1,"Message":"x"}} becomes {"error":[{"code":1,"Message":"x"}]}.
				// The key and brace must be adjacent, or getJSONArray finds an object and throws.
				jsondata=msg.replace("\"error\":{"	, "\"error\":[{");
				// Every "}}" in the text is replaced, so the result is valid JSON only when the
				// wrapped object holds no nested object closing next to another brace.
				jsondata=jsondata.replace("}}", "}]}");
				JSONObject jsonObject = new JSONObject(jsondata);
				jsonarray=jsonObject.getJSONArray("error");
				int i=0;
				// The rewrite yields one element, so this loop runs once; with more elements, the
				// last one's values would win.
				for(i=0;i<jsonarray.length();i++){
					JSONObject json = jsonarray.getJSONObject(i);
					sysInfo.setCode(json.getInt("code"));
					// Uses getString, so an error object without the capitalized "Message" key
					// throws and the method returns null.
					sysInfo.setMessage(json.getString("Message"));
				}
				return sysInfo;
			}

			// Reached only when the substring "error" appears nowhere in msg; a value that merely
			// contains that word would have taken the error branch.
			jsondata=msg.replace("\"result\":{"	, "\"result\":[{");
			jsondata=jsondata.replace("}}", "}]}");

			JSONObject jsonObject = new JSONObject(jsondata);
			jsonarray=jsonObject.getJSONArray("result");
			for(int i=0;i<jsonarray.length();i++){
				JSONObject json = jsonarray.getJSONObject(i);
				sysInfo.setHardwareVersion(json.getString("HardwareVersion"));
				sysInfo.setSoftwareVersion(json.getString("SoftwareVersion"));
				sysInfo.setSerialId(json.getString("SerialID"));
			}

		}catch(JSONException e){
			e.printStackTrace();
			// A missing or mistyped key, or text the rewrite left invalid, ends here, and the
			// caller gets null rather than a partly filled object.
			sysInfo=null;
			Log.i("parse_GetSystemInfo","Error");
		}
		return sysInfo;
	}

	/**
	 * Same two-branch flow as parseSystemInfo; every threshold is read with getInt, so a key
	 * holding a non-numeric value makes the whole parse return null.
	 */
	public AlarmConfig parseAlarmConfig(String msg){
		AlarmConfig alarmConfig=new AlarmConfig();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, it will be parsed and returned
			 * Otherwise the result information will be parsed.
			 */
			if(msg.contains("error")){
				jsondata=msg.replace("\"error\":{"	, "\"error\":[{");
				jsondata=jsondata.replace("}}", "}]}");
				JSONObject jsonObject = new JSONObject(jsondata);
				jsonarray=jsonObject.getJSONArray("error");
				for(int i=0;i<jsonarray.length();i++){
					JSONObject json = jsonarray.getJSONObject(i);
					alarmConfig.setCode(json.getInt("code"));
					alarmConfig.setMessage(json.getString("Message"));
				}
				return alarmConfig;
			}
			jsondata=msg.replace("\"result\":{"	, "\"result\":[{");
			jsondata=jsondata.replace("}}", "}]}");

			JSONObject jsonObject = new JSONObject(jsondata);
			jsonarray=jsonObject.getJSONArray("result");
			for(int i=0;i<jsonarray.length();i++){
				JSONObject json = jsonarray.getJSONObject(i);
				// The bitmask and thresholds are stored as given; no range is checked here.
				alarmConfig.setRelayEnableBitmask(json.getInt("AlarmRelayEnableBitmask"));
				alarmConfig.setStateOfChargeLowThreshold(json.getInt("StateOfChargeLowThreshold"));
				alarmConfig.setUndervoltThreshold(json.getInt("UndervoltThreshold"));
				alarmConfig.setOvervoltThreshold(json.getInt("OvervoltThreshold"));
				alarmConfig.setDischargeOvercurrentThreshold(json.getInt("DischargeOvercurrentThreshold"));
				alarmConfig.setChargeOvercurrentThreshold(json.getInt("ChargeOvercurrentThreshold"));
				alarmConfig.setTimeRemainingLowThreshold(json.getInt("TimeRemainingLowThreshold"));
				alarmConfig.setOvertempThreshold(json.getInt("OvertempThreshold"));


			}

		}catch(JSONException e){
			e.printStackTrace();
			alarmConfig=null;
			Log.i("parse_GetAlarmConfig","Error");
		}
		return alarmConfig;
	}

	/**
	 * Same two-branch flow as parseSystemInfo, copying nine int settings and the battery name; if
	 * any one key is missing, all of them are discarded and the method returns null.
	 */
	public BatteryConfig parseBatteryConfig(String msg){
		BatteryConfig btConfig=new BatteryConfig();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, it will be parsed and returned
			 * Otherwise the result information will be parsed.
			 */
			if(msg.contains("error")){
				jsondata=msg.replace("\"error\":{"	, "\"error\":[{");
				jsondata=jsondata.replace("}}", "}]}");
				JSONObject jsonObject = new JSONObject(jsondata);
				jsonarray=jsonObject.getJSONArray("error");
				int i=0;
				for(i=0;i<jsonarray.length();i++){
					JSONObject json = jsonarray.getJSONObject(i);
					btConfig.setCode(json.getInt("code"));
					btConfig.setMessage(json.getString("Message"));
				}
				return btConfig;
			}
			jsondata=msg.replace("\"result\":{"	, "\"result\":[{");
			jsondata=jsondata.replace("}}", "}]}");
			JSONObject jsonObject = new JSONObject(jsondata);
			jsonarray=jsonObject.getJSONArray("result");
			for(int i=0;i<jsonarray.length();i++){
				JSONObject json = jsonarray.getJSONObject(i);
				btConfig.setFullChargeThresholdVolts(json.getInt("FullChargeThresholdVolts"));
				btConfig.setFullChargeThresholdCurrentFraction(json.getInt("FullChargeThresholdCurrentFraction"));
				btConfig.setReferenceDischargeThresholdVolts(json.getInt("ReferenceDischargeThresholdVolts"));
				btConfig.setPeukertExponent(json.getInt("PeukertExponent"));
				btConfig.setChargeEfficiencyFactor(json.getInt("ChargeEfficiencyFactor"));
				btConfig.setSelfDischargeRate(json.getInt("SelfDischargeRate"));
				btConfig.setBatteryRatedCapacity(json.getInt("BatteryRatedCapacity"));
				btConfig.setBatteryAge(json.getInt("BatteryAge"));
				btConfig.setCurrentTime(json.getInt("CurrentTime"));
				btConfig.setBatteryName(json.getString("BatteryName"));

			}

		}catch(JSONException e){
			e.printStackTrace();
			btConfig=null;
			Log.i("parse_GetConfig","Error");
		}
		return btConfig;
	}

	/**
	 * Same flow, but every Exception is caught, so a null msg also yields null here instead of
	 * throwing.
	 */
	public BatteryStatus parseBatteryStatus(String msg){
		BatteryStatus bStatus=new BatteryStatus();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, it will be parsed and returned
			 * Otherwise the result information will be parsed.
			 */
			if(msg.contains("error")){
				jsondata=msg.replace("\"error\":{"	, "\"error\":[{");
				jsondata=jsondata.replace("}}", "}]}");
				JSONObject jsonObject = new JSONObject(jsondata);
				jsonarray=jsonObject.getJSONArray("error");
				for(int i=0;i<jsonarray.length();i++){
					JSONObject json = jsonarray.getJSONObject(i);
					bStatus.setCode(json.getInt("code"));
					bStatus.setMessage(json.getString("Message"));
				}
				return bStatus;
			}
			jsondata=msg.replace("\"result\":{"	, "\"result\":[{");
			jsondata=jsondata.replace("}}", "}]}");

			JSONObject jsonObject = new JSONObject(jsondata);
			jsonarray=jsonObject.getJSONArray("result");
			for(int i=0;i<jsonarray.length();i++){
				JSONObject json = jsonarray.getJSONObject(i);
				bStatus.setBatteryVolts(json.getInt("BatteryVolts"));
				bStatus.setBatteryCurrent(json.getInt("BatteryCurrent"));
				bStatus.setBatteryTemperature(json.getInt("BatteryTemperature"));
				bStatus.setBatteryStateOfCharge(json.getInt("BatteryStateOfCharge"));
				bStatus.setDischargeTimeRemaining(json.getInt("DischargeTimeRemaining"));
				bStatus.setBatteryStateOfHealth(json.getInt("BatteryStateOfHealth"));
				bStatus.setAlarmState(json.getInt("AlarmState"));
				bStatus.setChargeDischargeStatus(json.getString("ChargeDischargeStatus"));
			}

		}catch(Exception e){
			e.printStackTrace();
			bStatus=null;
			Log.i("parse_GetStatus","Error");
		}
		return bStatus;
	}

	/**
	 * Reads the "Message" key as the other parsers do, or else the lowercase "message". Text without
	 * "error" ends the whole process instead of returning.
	 */
	public ErrorResponse parseErrorResponse(String msg){

		// This object is returned even after a failure, so the caller may get code set with
		// message null, or both at their defaults, but never null.
		ErrorResponse errorResponse=new ErrorResponse();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, it will be parsed and returned
			 * Otherwise the application exits.
			 */
			if(msg.contains("error")){
				jsondata=msg.replace("\"error\":{"	, "\"error\":[{");
				jsondata=jsondata.replace("}}", "}]}");
				JSONObject jsonObject = new JSONObject(jsondata);
				jsonarray=jsonObject.getJSONArray("error");
				int i=0;
				for(i=0;i<jsonarray.length();i++){
					JSONObject json = jsonarray.getJSONObject(i);
					errorResponse.setCode(json.getInt("code"));
					// If neither key exists, getString throws after code was already set, so the
					// returned object keeps that code.
					errorResponse.setMessage(json.has("Message") ? json.getString("Message") : json.getString("message"));
				}
				return errorResponse;
			}
			else
			{
				// Ends the process with status 0 when the text has no "error", so a normal result
				// never produces a return value.
				System.exit(0);
			}



		}catch(Exception e){
			// Unlike the other parsers, a failure is only printed; it is not logged and not turned
			// into null.
			e.printStackTrace();
		}
		return errorResponse;
	}

	/**
	 * Returns null for an error response without reading its code; otherwise it returns an
	 * AddressInfo whose item count stays 0.
	 */
	public AddressInfo parseBaseAddress(String msg){
		AddressInfo addressInfo=new AddressInfo();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, null is returned.
			 * Otherwise the result information will be parsed.
			 */
			if(msg.contains("error")){
				return null;
			}

			jsondata=msg.replace("\"result\":{"	, "\"result\":[{");
			jsondata=jsondata.replace("}}", "}]}");

			JSONObject jsonObject = new JSONObject(jsondata);
			jsonarray=jsonObject.getJSONArray("result");
			for(int i=0;i<jsonarray.length();i++){
				JSONObject json = jsonarray.getJSONObject(i);
				// Only BaseAddress is read, as a string; a missing key makes the method return
				// null through the catch.
				addressInfo.setBaseAddress(json.getString("BaseAddress"));
			}

		}catch(Exception e){
			e.printStackTrace();
			addressInfo=null;
			Log.i("parse_GetStatus","Error");
		}
		return addressInfo;
	}

	/**
	 * Works like parseBaseAddress but reads the integer ItemCount, so the returned object's base
	 * address stays the empty string.
	 */
	public AddressInfo parseItemCount(String msg){
		AddressInfo addressInfo=new AddressInfo();
		JSONArray jsonarray=null;
		String jsondata=null;
		try{

			/*
			 * If the json contains error data, null is returned.
			 * Otherwise the result information will be parsed.
			 */
			if(msg.contains("error")){
				return null;
			}

			jsondata=msg.replace("\"result\":{"	, "\"result\":[{");
			jsondata=jsondata.replace("}}", "}]}");

			JSONObject jsonObject = new JSONObject(jsondata);
			jsonarray=jsonObject.getJSONArray("result");
			for(int i=0;i<jsonarray.length();i++){
				JSONObject json = jsonarray.getJSONObject(i);
				addressInfo.setItemCount(json.getInt("ItemCount"));
			}

		}catch(Exception e){
			e.printStackTrace();
			addressInfo=null;
			Log.i("parse_GetStatus","Error");
		}
		return addressInfo;
	}

	/**
	 * Classifies by substring only, in this order: "error" gives 0, then "BaseAddress" gives 8,
	 * then "RecordNumber" gives 9, and anything else gives 0; an exception such as one from a null
	 * msg gives 10. Because "error" is tested first, an error text that mentions BaseAddress still
	 * returns 0.
	 */
	public int parsePacketType(String msg){
		/*
		 * Checks the different types of packets and return value accordingly
		 */
		int result=0;
		try{
			if(msg.contains("error")){
				//error is 0;
			}else if(msg.contains("BaseAddress")){
				result=8;

			}else if(msg.contains("RecordNumber")){
				result=9;

			}
		}catch(Exception e){
			e.printStackTrace();
			result=10;
			Log.i("Initial Parsing of packet error","Error");
		}

		return result;
	}

}
