/*
 * Keeps a list of shop entries, each with a name, a sensor number, a router number and four
 * parallel per-slot lists (linked phone, title, SMS flag, voice flag), and converts them to and
 * from "&"-separated key=value message text. decodeMessage parses incoming text into entries
 * through addShopInfo and addShopPhone, and drives the activity's timeout handler and wait dialog
 * as it goes. encodeMsg turns one entry into messages in encodedMsg, splitting them by length.
 * Each add or delete first grows the lists as needed, then calls setPrefs, which rewrites every
 * entry under keys tied to MainActivity.phoneNumber.
 */
package com.belsatia.smartcol;

import android.app.Activity;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class PreferenceShop {
	public static final String TAG = ShopRegisterActivity.class.getSimpleName();
	/**
	 * The position in this list is the shop index used in "ST<idx>" keys and in the preference
	 * keys.
	 */
	List<ShopInfo> info;
	public static final String SERIAL_TOKEN = "SN";
	public String serial_number;
	/**
	 * Filled only by encodeMsg, which clears it first.
	 */
	public List<String> encodedMsg;

	/**
	 * Upper bounds (exclusive) for parsed indexes: shops 0..999 in decodeMessage's shop branch,
	 * phone slots 0..19.
	 */
	final int SHOP_APPEND_MAX = 1000;
	final int PHONE_APPEND_MAX = 20;

	/**
	 * The first %s is MainActivity.phoneNumber, then the shop index, then (for per-slot keys) the
	 * phone index.
	 */
	final String PREFS_KEY_SHOP_NAME = "%s_shopName%d";
	final String PREFS_KEY_SENSOR_NO = "%s_sensorNo%d";
	final String PREFS_KEY_ROUTER_NO = "%s_routerNo%d";
	final String PREFS_KEY_ADJACENCY_SHOP_PHONE = "%s_adjacencyShopPhone%d_%d";
	final String PREFS_KEY_ADJACENCY_SHOP_TITLE = "%s_adjacencyShopTitle%d_%d";
	final String PREFS_KEY_SMS_CHECK = "%s_smsCheck%d_%d";
	final String PREFS_KEY_VOICE_CHECK = "%s_voiceCheck%d_%d";

	public static final int PHONEIMPORT_NONE = 0;
	public static final int PHONEIMPORT_BTN_CLICK = 1;
	/**
	 * addShopInfo moves an entry from BTN_CLICK to OK when shop data arrives for it.
	 */
	public static final int PHONEIMPORT_OK = 2;

	PreferenceShop() {
		info = new ArrayList<ShopInfo>();
		encodedMsg = new ArrayList<String>();
	}

	/**
	 * Each "&" token is handled on its own; ret is only ever set to 0, so the method returns 0.
	 */
	public int decodeMessage( String str, Activity activity ) {
		int type;
		int ret = 0;

		ShopRegisterActivity shopActivity = (ShopRegisterActivity) activity;

		StringTokenizer st = new StringTokenizer( str, "&" );

		while( st.hasMoreTokens() ) {
			type = 1;
			boolean flag = false;

			ret = 0;

			str = st.nextToken();

			// Cuts PARSER_HEADER_LENGTH characters from the start of the token, wherever the
			// header text appears in it.
			if( str.contains( Common.PARSER_HEADER_STR ) ) {
				str = str.substring( Common.PARSER_HEADER_LENGTH );
			}

			// A token with no '=' stops the whole loop, so later tokens are ignored.
			if( str.indexOf( "=" ) < 0 ) break;
			// A '-' in the key marks a phone slot "STn-m"; anything else is read as a shop line
			// "STn".
			if( str.substring( 0, str.indexOf( "=" ) ).contains( "-" ) )
				type = 2;
			if( type == 1 ) {
				String p_header_key = str.substring( 0, str.indexOf( "=" ) );
				String p_header_value = str.substring( str.indexOf( "=" ) + 1 );
				// The index is whatever follows the first two characters, e.g. "ST12" gives "12".
				// For "SN=..." it is empty, so a serial token fails the next check and goes to the
				// error branch.
				String p_header_idx = p_header_key.substring( 2 );
				if( p_header_value.length() > 0 && Pattern.matches( "^[0-9]+$", p_header_idx ) && parseIndex( p_header_idx, SHOP_APPEND_MAX ) >= 0 ) {
					int idx = Integer.parseInt( p_header_idx );
					// Everything before the first quote holds the numbers, and the name is the
					// rest with all quotes removed. Example: 5 77 "craft1" splits into ["5","77"],
					// giving router "5" and sensor "77"; 77 "craft1" gives sensor "77" and router
					// "0".
					int tmp = p_header_value.indexOf( "\"" );
					String name = p_header_value.substring( tmp ).replaceAll( "\"", "" );
					String sensor_no_str = p_header_value.substring( 0, tmp );
					String[] sensor_data = sensor_no_str.split( " " );

					if( sensor_data.length < 2 ) {
						addShopInfo( idx, name, sensor_data[0], "0" );
					} else {
						addShopInfo( idx, name, sensor_data[1], sensor_data[0] );
					}

					shopActivity.addJumpoPreference( idx );

					// Index 999 hides the wait dialog instead of rearming the timeout.
					if( idx != 999 ) {
						shopActivity.getMsgFromTerminal = true;
						// Removing the pending message before posting again keeps a single
						// CFG_GET_TIME_OUT queued, pushed back by each good line.
						shopActivity.mHandler.removeMessages( ShopRegisterActivity.CFG_GET_TIME_OUT );
						shopActivity.mHandler.sendEmptyMessageDelayed( ShopRegisterActivity.CFG_GET_TIME_OUT, Common.RECEIVE_SMS_INTERVAL );
						flag = false;
					} else
						flag = true;
				} else {
					String s = String.format( "Parser is Error!!! str = %s", str  );
					LogUtil.e( TAG, s );

					flag = true;
				}

				if( flag == true ) shopActivity.waitDialogHide();

			}
			if( type == 2 ) {
				int shopidx, phoneidx;
				String p_header_first = str.substring( 0, str.indexOf( "=" ) ); // ST0-0=M01000000000 "craft1"
				String p_header_second = str.substring( str.indexOf( "=" ) + 1 ); // M01000000000 "craft1"
				if( p_header_second.isEmpty() ) p_header_second = "N"; // an empty slot, as encodeMsg sends it
				String phone;
				String title = "";
				boolean sms_check = false;
				boolean voice_check = false;

				// The first character is the mode letter; the phone runs from character 1 up to
				// the first space, and the title is the rest with quotes removed, e.g.
				// M01000000000 "craft1" gives phone 01000000000 and title craft1.
				if( p_header_second.contains( " " ) ) {
					phone = p_header_second.substring( 1, p_header_second.indexOf( " " ) );
					title = p_header_second.substring( p_header_second.indexOf( " " ) + 1 ).replace( "\"", "" );
				} else {
					phone = p_header_second.substring( 1 );
					title = "";
				}

				// M sets SMS, C sets voice, T sets both, and N sets neither; any other letter
				// leaves both false.
				if( p_header_second.charAt( 0 ) == 'M' ) {
					sms_check = true;
				}

				else if( p_header_second.charAt( 0 ) == 'C' ) {
					voice_check = true;
				}

				else if( p_header_second.charAt( 0 ) == 'T' ) {
					sms_check = true;
					voice_check = true;
				}

				else if( p_header_second.charAt( 0 ) == 'N' ) {
					sms_check = false;
					voice_check = false;
				}
				// The shop index must name an entry that already exists, so a shop's "STn" line
				// has to be handled before its phone lines.
				shopidx = parseIndex( p_header_first.substring( 2, p_header_first.indexOf( "-" ) ), info.size() );
				phoneidx = parseIndex( p_header_first.substring( p_header_first.indexOf( "-" ) + 1 ), PHONE_APPEND_MAX );

				if( shopidx < 0 || phoneidx < 0 ) {
					String s = String.format( "Parser is Error!!! str = %s", str );
					LogUtil.e( TAG, s );
					shopActivity.waitDialogHide();
					continue;
				}

				// A phone written as "STn" refers to shop n and is replaced by that shop's name,
				// which reverses encodeMsg's substitution; e.g. "ST3" becomes
				// info.get(3).shop_name.
				if( phone.contains( "ST" ) ) {
					phone = info.get( Integer.parseInt( phone.replace( "ST", "" ) ) ).shop_name;
				}

				addShopPhone( shopidx, phoneidx, phone, title, sms_check, voice_check );
				// Slot 19 is the last one (PHONE_APPEND_MAX - 1), so it hides the wait dialog;
				// earlier slots rearm the timeout.
				if( phoneidx == 19 ) shopActivity.waitDialogHide();
				else {
					shopActivity.getMsgFromTerminal = true;
					shopActivity.mHandler.removeMessages( ShopRegisterActivity.CFG_GET_TIME_OUT );
					shopActivity.mHandler.sendEmptyMessageDelayed( ShopRegisterActivity.CFG_GET_TIME_OUT, Common.RECEIVE_SMS_INTERVAL );
				}
			}
		}
		return ret;
	}

	/**
	 * Returns v when 0 <= v < max, and -1 for out-of-range, non-numeric or overflowing text; e.g.
	 * ("20", 20) gives -1.
	 */
	private int parseIndex( String s, int max ) {
		try {
			int v = Integer.parseInt( s );
			return ( v >= 0 && v < max ) ? v : -1;
		} catch( NumberFormatException e ) {
			return -1;
		}
	}

	/**
	 * Entry 0 is the serial plus the shop line, and entry 1 is a bare serial token. Phone tokens
	 * are appended to the entry at encodedNo while they fit; when one does not fit, encodedNo
	 * moves on and the token is added as a new message prefixed with the serial token.
	 */
	public void encodeMsg( int shopidx ) {
		String szTemp = "";
		String szTempName = "";
		String msg = "";
		encodedMsg.clear();
		int encodedNo = 0;
		int tidx;

		// maximum message length; lowered when Hangul is present
		int max = Common.MSG_LENGTH;

		String sn = SERIAL_TOKEN + "=" + serial_number;
		msg = sn;
		ShopInfo shop = info.get( shopidx );

		// A router_no of "0" or an empty one means the router number is omitted, matching how
		// decodeMessage fills in "0". Otherwise router_no must be numeric.
		if( shop.router_no.isEmpty() || Integer.parseInt( shop.router_no ) == 0 ) {
			// Example with router "0", sensor "77" and name "craft1" at index 2:
			// SN=<serial>&ST2=77 "craft1".
			msg = msg + "&" + "ST" + shopidx + "=" + shop.sensor_no + " " + "\"" + shop.shop_name + "\"";
		} else {
			msg = msg + "&" + "ST" + shopidx + "=" + shop.router_no + " " + shop.sensor_no + " " + "\"" + shop.shop_name + "\"";
		}
		encodedMsg.add( msg );
		// A spare message that the final loop removes if nothing was appended to it.
		encodedMsg.add( sn );
		int max_phone = shop.adjacency_shop_phone.size();

		for( int phoneidx = 0; phoneidx < max_phone; phoneidx++ ) {
			// Every slot yields a "ST<shop>-<phone>=" token; an empty slot sends nothing after
			// '=', which decodeMessage reads as "N".
			msg = "ST" + shopidx + "-" + phoneidx + "=";
			szTemp = shop.adjacency_shop_phone.get( phoneidx );

			if( szTemp.isEmpty() ) {

			} else {
				boolean sms = shop.sms_check.get( phoneidx );
				boolean voice = shop.voice_check.get( phoneidx );

				if( sms == true && voice == true ) msg = msg + "T"; // sms + voice
				else if( sms == false && voice == false ) msg = msg + "N"; // none
				else if( sms == true && voice == false ) msg = msg + "M"; // sms
				else if( sms == false && voice == true ) msg = msg + "C"; // voice

				tidx = -1;
				for( int i = 0; i < info.size(); i++ ) { // 젯포 설정에 등록된 연동매장 전화번호가
					// 이미 등록되어 있는 매장이면 스테이션 형태로
					// 내보내고, 그게 아니면 번호 그대로를
					// 내보낸다. 이름 교체를 위해서
					if( szTemp.equals( info.get( i ).shop_name ) ) {
						tidx = i;
						break;
					}
				}

				// A phone equal to shop 3's name is sent as "ST3".
				if( tidx < 0 ) msg = msg + szTemp;
				else {
					msg = msg + String.format( "ST%d", tidx );
				}

				szTemp = shop.adjacency_shop_title.get( phoneidx );

				if( szTemp.isEmpty() ) {

				} else {
					msg = msg + " " + "\"" + szTemp + "\"";
				}
			}
			try {
				szTempName = encodedMsg.get( encodedNo );
				// Hangul in the current entry or in the token lowers the limit to
				// MSG_HANGUL_LENGTH. The limit stays lowered until a new message is started.
				boolean han = szTempName.matches( ".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*" );
				boolean han2 = msg.matches( ".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*" );

				if( han == true || han2 == true ) max = Common.MSG_HANGUL_LENGTH;

				// The entry length plus the token length plus 2 must stay below the limit for the
				// token to be appended with '&'.
				if( szTempName.length() + msg.length() + 2 < max ) {
					encodedMsg.set( encodedNo, szTempName + "&" + msg );

				} else {
					encodedNo++;
					max = Common.MSG_LENGTH;
					msg = sn + "&" + msg;
					encodedMsg.add( msg );
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		// Walking backward means a removal never shifts an entry that has not been checked yet.
		for( int i = encodedMsg.size(); i != 0; i-- ) {
			String szTemp2 = encodedMsg.get( i - 1 );
			if( szTemp2.contains( "&" ) || szTemp2.contains( "ST" ) ) {

			} else {
				encodedMsg.remove( i - 1 );
			}
		}
	}

	/**
	 * Pads info with blank entries until index idx exists, e.g. size 2 and idx 4 add three
	 * entries; existing entries are untouched.
	 */
	public void setArrayList( int idx ) {

		int curidx = info.size();
		for( int i = 0; i <= idx; i++ ) {
			if( curidx <= i ) {
				info.add( new ShopInfo() );
			}
		}
	}

	/**
	 * Grows all four per-slot lists together, so they keep the same length and one index addresses
	 * one slot.
	 */
	public void setSubArrayList( int mainidx, int subidx ) {
		ShopInfo shop = info.get( mainidx );
		int curidx = shop.adjacency_shop_phone.size();

		for( int i = 0; i <= subidx; i++ ) {
			if( curidx <= i ) {
				shop.adjacency_shop_phone.add( "" );
				shop.adjacency_shop_title.add( "" );
				shop.sms_check.add( false );
				shop.voice_check.add( false );
			}
		}
	}

	/**
	 * Blanks each entry but keeps the list size; nothing is saved.
	 */
	public void initInfo() {
		if( info != null ) {
			for( int i = 0; i < info.size(); i++ ) {
				info.set( i, new ShopInfo() );
			}
		}
	}

	/**
	 * Creates the entry if needed, and setPrefs then rewrites every entry, not just this one.
	 */
	public void addShopInfo( int idx, String sname, String sno, String rno ) {
		setArrayList( idx );
		ShopInfo temp = info.get( idx );

		temp.shop_name = sname;
		temp.sensor_no = sno;
		temp.router_no = rno;
		if( temp.phoneimport_flg == PHONEIMPORT_BTN_CLICK ) temp.phoneimport_flg = PHONEIMPORT_OK;
		info.set( idx, temp );

		setPrefs();
	}

	/**
	 * Blanks the slot in place, so later shop indexes do not shift.
	 */
	public void deleteShopInfo( int idx ) {
		info.set( idx, new ShopInfo() );
		setPrefs();
	}

	/**
	 * An entry without a name counts as unused; its sensor and router are reset to "0" and false
	 * is returned.
	 */
	public boolean checkShopInfo( int idx, boolean save ) {
		boolean ret = false;
		ShopInfo temp = info.get( idx );

		if( !temp.shop_name.isEmpty() ) ret = true;
		else {
			info.get( idx ).sensor_no = "0";
			info.get( idx ).router_no = "0";
		}
		if( save == true ) setPrefs();

		return ret;
	}

	/**
	 * Reading shop before padding works because setSubArrayList grows that same entry's lists.
	 */
	public void addShopPhone( int shopidx, int phoneidx, String phone, String title, Boolean sms, Boolean voice ) {
		ShopInfo shop = info.get( shopidx );

		setSubArrayList( shopidx, phoneidx );

		shop.sms_check.set( phoneidx, sms );
		shop.voice_check.set( phoneidx, voice );
		shop.adjacency_shop_phone.set( phoneidx, phone );
		shop.adjacency_shop_title.set( phoneidx, title );

		setPrefs();
	}

	/**
	 * Blanks one slot without shifting the others; the slot must already exist.
	 */
	public void deleteShopPhone( int shopidx, int phoneidx ) {
		ShopInfo shop = info.get( shopidx );

		shop.sms_check.set( phoneidx, false );
		shop.voice_check.set( phoneidx, false );
		shop.adjacency_shop_phone.set( phoneidx, "" ); 
		shop.adjacency_shop_title.set( phoneidx, "" );

		setPrefs();

	}

	/**
	 * Moves entries from phoneidx onward down one slot, overwriting phoneidx - 1, so phoneidx must
	 * be at least 1. The last slot is emptied.
	 */
	public void deleteShopPhoneSort( int shopidx, int phoneidx ) { // 중간에 지워졌을때 자리를 당겨와야 하므로
		ShopInfo shop = info.get( shopidx );
		String tmp_phone;
		String tmp_title;
		boolean tmp_sms;
		boolean tmp_voice;

		// Example with 20 slots and phoneidx 5: slots 5..19 are copied into 4..18, then slot 19 is
		// blanked and everything is saved.
		for( int i = phoneidx; i < shop.adjacency_shop_phone.size(); i++ ) {
			tmp_phone = shop.adjacency_shop_phone.get( i );
			tmp_title = shop.adjacency_shop_title.get( i );
			tmp_sms = shop.sms_check.get( i );
			tmp_voice = shop.voice_check.get( i );

			shop.adjacency_shop_phone.set( i - 1, tmp_phone );
			shop.adjacency_shop_title.set( i - 1, tmp_title );
			shop.sms_check.set( i - 1, tmp_sms );
			shop.voice_check.set( i - 1, tmp_voice );

		}
		deleteShopPhone( shopidx, shop.adjacency_shop_phone.size() - 1 );
	}

	/**
	 * A slot with no phone gets its title and both flags cleared, so a blank slot never keeps
	 * stale settings.
	 */
	public boolean checkShopPhone( int shopidx, int phoneidx, boolean save ) {
		ShopInfo shop = info.get( shopidx );
		boolean ret = false;

		if( !shop.adjacency_shop_phone.get( phoneidx ).isEmpty() ) ret = true;
		else {
			shop.adjacency_shop_title.set( phoneidx, "" );
			shop.sms_check.set( phoneidx, false );
			shop.voice_check.set( phoneidx, false );
		}
		if( save == true ) setPrefs();
		return ret;
	}

	public void setSerialNumberPrefs() {
		Common.setSerialNumber( ShopRegisterActivity.mActivity, serial_number );
	}

	public void getSerialNumberPrefs() {
		serial_number = Common.getSerialNumber( ShopRegisterActivity.mActivity );
	}

	/**
	 * Calls checkShopInfo and checkShopPhone with save false so that blank entries are normalized
	 * before writing without setPrefs calling itself.
	 */
	public void setPrefs() {
		if( ShopRegisterActivity.mActivity != null ) {
			setSerialNumberPrefs();

			for( int shopidx = 0; shopidx < info.size(); shopidx++ ) {
				ShopInfo tmp;
				checkShopInfo( shopidx, false );
				tmp = info.get( shopidx );

				Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_SHOP_NAME, MainActivity.phoneNumber, shopidx ), tmp.shop_name );
				Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_SENSOR_NO, MainActivity.phoneNumber, shopidx ), tmp.sensor_no );
				Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_ROUTER_NO, MainActivity.phoneNumber, shopidx ), tmp.router_no );

				for( int phoneidx = 0; phoneidx < tmp.adjacency_shop_phone.size(); phoneidx++ ) {
					checkShopPhone( shopidx, phoneidx, false );
					Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_ADJACENCY_SHOP_PHONE, MainActivity.phoneNumber, shopidx, phoneidx ), tmp.adjacency_shop_phone.get( phoneidx ) );
					Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_ADJACENCY_SHOP_TITLE, MainActivity.phoneNumber, shopidx, phoneidx ), tmp.adjacency_shop_title.get( phoneidx ) );
					Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_SMS_CHECK, MainActivity.phoneNumber, shopidx, phoneidx ), tmp.sms_check.get( phoneidx ) );
					Common.setShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_VOICE_CHECK, MainActivity.phoneNumber, shopidx, phoneidx ), tmp.voice_check.get( phoneidx ) );
				}
			}
		} else LogUtil.d( "tester", "setPrefs Context is Null!!!" );
	}

	/**
	 * Reads only as many entries and slots as are already in memory, so an empty info list loads
	 * nothing but the serial number. The casts need the stored values to be String and Boolean.
	 */
	public void getPrefs() {

		if( ShopRegisterActivity.mActivity != null ) {
			getSerialNumberPrefs();

			for( int shopidx = 0; shopidx < info.size(); shopidx++ ) {
				ShopInfo tmp;
				setArrayList( shopidx );

				tmp = info.get( shopidx );

				tmp.shop_name = (String) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_SHOP_NAME, MainActivity.phoneNumber, shopidx ) );
				tmp.sensor_no = (String) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_SENSOR_NO, MainActivity.phoneNumber, shopidx ) );
				tmp.router_no = (String) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_ROUTER_NO, MainActivity.phoneNumber, shopidx ) );

				for( int phoneidx = 0; phoneidx < tmp.adjacency_shop_phone.size(); phoneidx++ ) {
					setSubArrayList( shopidx, phoneidx );
					tmp.adjacency_shop_phone.set( phoneidx, (String) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_ADJACENCY_SHOP_PHONE, MainActivity.phoneNumber, shopidx, phoneidx ) ) );
					tmp.adjacency_shop_title.set( phoneidx, (String) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_ADJACENCY_SHOP_TITLE, MainActivity.phoneNumber, shopidx, phoneidx ) ) );
					tmp.sms_check.set( phoneidx, (Boolean) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_SMS_CHECK, MainActivity.phoneNumber, shopidx, phoneidx ) ) );
					tmp.voice_check.set( phoneidx, (Boolean) Common.getShopRegister( ShopRegisterActivity.mActivity, String.format( PREFS_KEY_VOICE_CHECK, MainActivity.phoneNumber, shopidx, phoneidx ) ) );
				}
			}
		} else LogUtil.d( "tester", "getPrefs Context is Null!!!" );
	}
}
