/*
 * Plain data holder for one shop's settings, with no behaviour of its own; the constructor leaves
 * every list empty and every string non-null, with the sensor and router numbers starting as "0".
 */
package com.belsatia.smartcol;

import java.util.ArrayList;
import java.util.List;

class ShopInfo {
	public ShopInfo() {
		adjacency_shop_phone = new ArrayList<String>();

		sms_check = new ArrayList<Boolean>();
		voice_check = new ArrayList<Boolean>();

		adjacency_shop_title = new ArrayList<String>();

		shop_name = "";
		sensor_no = "0";
		router_no = "0";
		
		phoneimport_flg = PreferenceShop.PHONEIMPORT_NONE;
		
	}

	List<String> adjacency_shop_phone;
	List<Boolean> sms_check;
	List<Boolean> voice_check;
	List<String> adjacency_shop_title;

	String shop_name;
	String sensor_no;
	String router_no;
	

	int phoneimport_flg;
	
}
