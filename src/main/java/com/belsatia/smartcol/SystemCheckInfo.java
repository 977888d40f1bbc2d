/*
 * Parses a system-check status message into four display strings. The message is split on '&', and
 * each element has its header prefix stripped. It is then matched against the power, battery, CDMA
 * and PSTN keys, and the value after '=' is stored, with known codes swapped for localized
 * resource strings. Fields keep their earlier values when a message lacks a key, so one instance
 * carries results across calls; serial_number is not set here.
 */
package com.belsatia.smartcol;

import com.belsatia.customadapter.Common;

import java.util.StringTokenizer;

class SystemCheckInfo {

	public String serial_number;
	public String systemCheckPSTNResult;
	public String systemCheckPowerResult;
	public String systemCheckBatteryResult;
	public String systemCheckCDMAQResult;
	
	public int decodeSystemStatusMsg(String input_msg){
		
		// StringTokenizer skips empty segments between consecutive '&', so "a&&b" yields only two
		// elements.
		StringTokenizer st_element = new StringTokenizer(input_msg, "&");
		while(st_element.hasMoreTokens()){
			
			String input_element_str = st_element.nextToken();
			// The test uses contains, but the cut always drops the first PARSER_HEADER_LENGTH
			// characters, so the header is expected at the start of the element.
			if( input_element_str.contains(Common.PARSER_HEADER_STR) ){
				input_element_str = input_element_str.substring(Common.PARSER_HEADER_LENGTH);
			}
			
			/** Power Check Result */
			if( input_element_str.contains(Common.PARSER_SYSCHK_POWER) ){
				// The value is everything after the first '='. For "K=1=2" that gives "1=2"; with
				// no '=', indexOf returns -1 and the whole element is kept.
				int start = input_element_str.indexOf('=');
				systemCheckPowerResult = input_element_str.substring(start + 1,input_element_str.length());
			}		
			
			/** Battery Check Result */
			if( input_element_str.contains(Common.PARSER_SYSCHK_BATTERY) ){
				int start = input_element_str.indexOf('=');
				systemCheckBatteryResult = input_element_str.substring(start + 1,input_element_str.length());
				// Codes not matched below stay as the raw value, and each lookup needs
				// MainActivity.mActivity to be set.
				if(systemCheckBatteryResult.equals(Common.PARSER_SYSCHKSUB_NOCONNECT)){
					systemCheckBatteryResult = MainActivity.mActivity.getResources().getString(R.string.no_connect);
				} else if(systemCheckBatteryResult.equals(Common.PARSER_BATCHK_CHARGING)){
					systemCheckBatteryResult = MainActivity.mActivity.getResources().getString(R.string.charging);
				} else if(systemCheckBatteryResult.equals(Common.PARSER_BATCHK_FULL)){
					systemCheckBatteryResult = MainActivity.mActivity.getResources().getString(R.string.charging_full);
				} else if(systemCheckBatteryResult.equals(Common.PARSER_BATCHK_DISCHARGING)){
					systemCheckBatteryResult = MainActivity.mActivity.getResources().getString(R.string.discharging);
				}	
			}			
			
			/** CDMA Signal Quality */
			if( input_element_str.contains(Common.PARSER_SYSCHK_CDMA) ){
				int start = input_element_str.indexOf('=');
				systemCheckCDMAQResult = input_element_str.substring(start + 1,input_element_str.length());
				if(systemCheckCDMAQResult.equals(Common.PARSER_CDMACHK_GOOD)){
					systemCheckCDMAQResult = MainActivity.mActivity.getResources().getString(R.string.good_signal);
				} else if(systemCheckCDMAQResult.equals(Common.PARSER_CDMACHK_WEAK)){
					systemCheckCDMAQResult = MainActivity.mActivity.getResources().getString(R.string.weak_signal);
				} else if(systemCheckCDMAQResult.equals(Common.PARSER_CDMACHK_NOSIGNAL)){
					systemCheckCDMAQResult = MainActivity.mActivity.getResources().getString(R.string.no_signal);
				}
			}						
			
			/** PSTN Phone Check Result */
			if( input_element_str.contains(Common.PARSER_SYSCHK_PSTN) ){
				int start = input_element_str.indexOf('=');
				systemCheckPSTNResult = input_element_str.substring(start + 1,input_element_str.length());
				if(systemCheckPSTNResult.equals(Common.PARSER_HEADER_OK)){
					systemCheckPSTNResult = MainActivity.mActivity.getResources().getString(R.string.normal);
				} else if(systemCheckPSTNResult.equals(Common.PARSER_SYSCHKSUB_NOCONNECT)){
					systemCheckPSTNResult = MainActivity.mActivity.getResources().getString(R.string.no_connect);
				}
			}					
		}

		
		// Always returns 0; callers read the fields instead.
		return 0;
	}
}
