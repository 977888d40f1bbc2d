/*
 * Holds one device's settings and converts them to and from "&"-joined KEY=value messages. The
 * settings are a serial, voice receiver, numbered SMS receivers, detail address, danger and
 * heritage text, and a CCTV URL. decodeMessage parses a reply into the fields, passes TE, AS and
 * MS values to Common, and advances LbPreferenceActivity's two-step config retrieval. Once every
 * step-one key has arrived it sends the next request; once every step-two key has arrived it
 * resets the checks and hides the wait dialog. encodeMsg rebuilds encodedMsg from the fields and
 * packs the receivers under a length limit. mActivity must be set for the Common calls.
 */
package com.belsatia.smartcol;

import android.app.Activity;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class PreferenceInfo{
    public static final String TAG = LbPreferenceActivity.class.getSimpleName();
    
    public static final String  SERIAL_TOKEN = "SN";
    public static final String VOICE_RECEIVER_TOKEN = "V0";
    public static final String SMS_RECEIVER_TOKEN_HEADER = "T";
    public static final String DETAIL_ADDRESS_TOKEN = "A2";
    public static final String DANGER_TOKEN = "A0";
    public static final String HERITAGE_TOKEN = "A1";
    public static final String CCTV_URL_TOKEN = "CC";

    public String serial_number;
    public String voice_receiver;
    /**
     * Slot i holds the value sent as token T<i>; an empty string marks an unused slot, and
     * setArrayList grows the list on demand.
     */
    List<String> sms_receiver = new ArrayList<String>();
    public String detailAddress;
    public String dangerousThings;
    public String heritageThings;
    public String cctv_url;
    /**
     * Rebuilt by encodeMsg: three fixed messages first, then receiver messages from index 3 on.
     */
    public List<String> encodedMsg = new ArrayList<String>();
    
    /**
     * Set once any numbered T entry is decoded; nothing in this class resets it.
     */
    boolean import_flg = false;
    public Activity mActivity;
    
    /**
     * The context is cast to LbPreferenceActivity, so any other Activity throws
     * ClassCastException; the return value is always 0.
     */
    public int decodeMessage(String message, Activity context){
        LbPreferenceActivity lbActivity = (LbPreferenceActivity)context;

        StringTokenizer st = new StringTokenizer(message, "&");
        
        while(st.hasMoreTokens()) {
            String elementstr = st.nextToken();
            // Assumes the header sits at the start of the element and drops its first
            // PARSER_HEADER_LENGTH characters.
            if(elementstr.contains(Common.PARSER_HEADER_STR)) elementstr = elementstr.substring(Common.PARSER_HEADER_LENGTH);
            int _endidx = elementstr.indexOf("=");
            if(_endidx < 0) continue; // a reply such as "NO DATA" holds no setting
            String tokenstr = elementstr.substring(0, _endidx);
            LogUtil.d("dhkim","tokenStr = " + tokenstr);
            
            // Key checks use contains, so one key can enter several branches: "TE" reaches this
            // branch, fails the digit test and is logged, then is handled by the TE branch below.
            if(tokenstr.contains(SMS_RECEIVER_TOKEN_HEADER) && tokenstr.indexOf(SMS_RECEIVER_TOKEN_HEADER) == 0){
                // Requires at least one character after the leading T.
                if(_endidx > 1) {
                    
                    String indexStr = tokenstr.substring(1, _endidx);
                    if (Pattern.matches("^[0-9]+$", indexStr)) {
                        import_flg = true;
                        int index = Integer.parseInt(indexStr);
                        // Pads the list so the index exists: with size 2 and key "T4", three empty
                        // slots are added, giving size 5.
                        setArrayList(index);
                        String str = elementstr.substring(_endidx+1, elementstr.length());
                        // 전화번호가 0으로 시작될 경우 뒤에 더 있어야함 (M을 임의적으로 붙임)
                        if(str.length() != 0){
                            String sub00 = str.substring(0, 1);
                            if(sub00.equals("0")) str = "M" + str;
                        }
                        sms_receiver.set(index, str);
                        // Only a non-empty value adds a preference entry in the screen.
                        if(!str.isEmpty()) lbActivity.addJumpoPreference(index);
                    } else { // end idx contains alphabet
                        LogUtil.d("dhkim","T indexStr number is "+ "tokenStr = " + tokenstr + " | indexStr = " + indexStr);
                    }
                } else {
                    LogUtil.d("dhkim","_endidx is error!!! "+ "elementstr = " + elementstr + " | _endidx = " + _endidx);
                }
            }
            
            if(tokenstr.contains(VOICE_RECEIVER_TOKEN)){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();

                // The value is everything after the first '=', so a value that itself contains '='
                // is kept whole.
                voice_receiver = elementstr.substring(index_left+1, index_right);
                
            }
            
            if(tokenstr.contains(DETAIL_ADDRESS_TOKEN)){
                
                // Reverses the "%26" escaping done in encodeMsg, because a raw "&" would have
                // split the address into separate elements.
                if(elementstr.contains("%26")) elementstr = elementstr.replaceAll("%26", "&");
                
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();

                detailAddress = elementstr.substring(index_left+1, index_right);
                LogUtil.d(TAG,"detailAddress = " + detailAddress);
            }
            
            if(tokenstr.contains(DANGER_TOKEN)){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();

                dangerousThings = elementstr.substring(index_left+1, index_right);
                LogUtil.d(TAG,"dangerousThings = " + dangerousThings);
            }
            
            if(tokenstr.contains(HERITAGE_TOKEN)){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();

                heritageThings = elementstr.substring(index_left+1, index_right);
                LogUtil.d(TAG,"heritageThings = " + heritageThings);
            }
            
            if(tokenstr.contains("TE")){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();
                
                String value = elementstr.substring(index_left+1, index_right);
                LogUtil.d("dhkim","Te value = " + value);
                // TE, AS and MS values go straight to Common rather than into fields, which needs
                // mActivity set.
                Common.setTeValue(mActivity, value);
                               
            }
            
            if(tokenstr.contains("AS")){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();
                
                String value = elementstr.substring(index_left+1, index_right);
                LogUtil.d("dhkim","As value = " + value);
                Common.setAsValue(mActivity, value);
                               
            }

            if(tokenstr.contains("MS")){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();
                
                String value = elementstr.substring(index_left+1, index_right);
                LogUtil.d("dhkim","Ms value = " + value);
                Common.setMsValue(mActivity, value);
                               
            }

            if(tokenstr.contains(CCTV_URL_TOKEN)){
                int index_left = elementstr.indexOf('=');
                int index_right = elementstr.length();

                cctv_url = elementstr.substring(index_left+1, index_right);
                LogUtil.d("dhkim","cctv url = " + cctv_url);
            }
            
            switch(lbActivity.mGetCfgStep)
            {
                case LbPreferenceActivity.GETCFGSTEP:
                {
                    // Only keys expected in this step are marked; repeated keys just mark them
                    // again.
                    if(lbActivity.mGetcfgCheck.containsKey(tokenstr)) lbActivity.mGetcfgCheck.put(tokenstr, true);
                    if(lbActivity.getCfgAllCheck()) lbActivity.sendSmsServerGet();
                }
                break;
                    
                case LbPreferenceActivity.GETCFGSTEP_1:
                {
                    if(lbActivity.mGetcfg1Check.containsKey(tokenstr)) lbActivity.mGetcfg1Check.put(tokenstr, true);
                    if(lbActivity.getCfg1AllCheck()) {
                        // Both check maps are cleared and the step returns to INIT, so a later
                        // retrieval starts from scratch.
                        lbActivity.getCfgCheckInit();
                        lbActivity.getCfg1CheckInit();
                        
                        lbActivity.mGetCfgStep = LbPreferenceActivity.GETCFGSTEP_INIT;
                        lbActivity.waitDialogHide();
                        
                    }
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Message 0 carries V0, A0 and A1, message 1 carries CC, message 2 carries A2, and message 3
     * onward carry T entries; each message starts with the serial. detailAddress must be non-null
     * because contains is called on it.
     */
    public void encodeMsg(){
        // clear
        encodedMsg.clear();
        
        // Index of the receiver message being filled; new ones are appended after it.
        int j = 3;
        int tmpkey = Common.MSG_LENGTH;
        
        String encodestr = SERIAL_TOKEN + "=" + serial_number;
        encodestr += "&" + VOICE_RECEIVER_TOKEN + "=" + voice_receiver;
        encodestr += "&" + DANGER_TOKEN + "=" + dangerousThings;
        encodestr += "&" + HERITAGE_TOKEN + "=" + heritageThings;
        encodedMsg.add(encodestr);
       
        encodestr = SERIAL_TOKEN + "=" + serial_number;
        encodestr += "&" + CCTV_URL_TOKEN + "=" + cctv_url;
        encodedMsg.add(encodestr);
        
        /* 상세주소에 & 가 있을 경우 대치 */
        encodestr = SERIAL_TOKEN + "=" + serial_number;
        if(detailAddress.contains("&"))  {
            String addrstr = detailAddress.replaceAll("&", "%26");
            encodestr += "&" + DETAIL_ADDRESS_TOKEN + "=" + addrstr;
        } else {
            encodestr += "&" + DETAIL_ADDRESS_TOKEN + "=" + detailAddress;
        }
        encodedMsg.add(encodestr);
        
        encodestr = SERIAL_TOKEN + "=" + serial_number;
        encodedMsg.add(encodestr);
        int size = sms_receiver.size();
        
        for(int i = 0; i < size; i++)
        {
            int encodemsglength = 0;
            String str = sms_receiver.get(i);
            String enstr = encodedMsg.get(j);

            try {
                int n = enstr.length();
                int m = str.length();
                /* & T%number%=  =>6 length*/
                LogUtil.d("encode","enstr = " + enstr);
                LogUtil.d("encode","str = " + str);
                // For example, an open message of 20 characters and a receiver of 11 gives 37,
                // which is compared against the current limit.
                encodemsglength = n+m+6;
                LogUtil.d("encode","encodemsglength = " + encodemsglength);

                // A Hangul letter or syllable in the open message or the new entry switches to the
                // shorter Hangul limit for this message.
                if(enstr.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*") || str.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*"))
                    tmpkey = Common.MSG_HANGUL_LENGTH;
                
                // length 제한을 넘어갔을때 다음 메시지로 보냄
                if(encodemsglength < tmpkey)
                {
                    encodestr = enstr + "&" + SMS_RECEIVER_TOKEN_HEADER + i + "=" + str;
                    encodedMsg.set(j, encodestr);
                }
                else
                {
                    j++;
                    // The new message starts under the normal limit again; the entry that
                    // overflowed is placed there without a length check.
                    tmpkey = Common.MSG_LENGTH;
                    encodestr = SERIAL_TOKEN + "=" + serial_number;
                    encodestr += "&" + SMS_RECEIVER_TOKEN_HEADER + i + "=" + str;
                    encodedMsg.add(encodestr);
                }               
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Blanks the slot but keeps the list size, so later indexes keep their T numbers.
     */
    public void deletePhone(int index){
        sms_receiver.set(index, "");
    }
    
    /**
     * Shifts entries from index onward one place left and blanks the last slot; ["a","b","c"] with
     * index 2 becomes ["a","c",""], so index is one past the removed slot.
     */
    public void deleteSort(int index){
        int size = sms_receiver.size();

        for(int i = index; i < size; i++)
        {
            String str = sms_receiver.get(i);
            sms_receiver.set((i-1), str);
        }   
        deletePhone(size - 1);
    }
    
    /**
     * Only ever grows the list, to size index+1; an index already present changes nothing.
     */
    public void setArrayList(int index){
        int size = sms_receiver.size();
        
        for(int i = 0; i < (index+1); i++) {
            if(size <= i) {
                sms_receiver.add("");
            }
        }
    }
    
    /**
     * Blanks values but keeps the receiver list size; serial_number and encodedMsg are left as
     * they are.
     */
    public void initInfo(){
        if(sms_receiver != null)
        {
            int size = sms_receiver.size();
            for(int i = 0; i < size; i++)
            {
                sms_receiver.set(i, "");
            }
        }
        voice_receiver = "";
        detailAddress = "";
        dangerousThings = "";
        heritageThings = "";
        cctv_url = "";
    }
    
    /**
     * Only the serial is written through Common; dashes are stripped from the voice and SMS
     * receivers in memory only. Does nothing when mActivity is null.
     */
    public void setPrefs() {
        if(mActivity != null){
            Common.setSerialNumber(mActivity, serial_number);
            if(voice_receiver.contains("-")) voice_receiver = voice_receiver.replaceAll("-", "");
            for(int i = 0; i < sms_receiver.size(); i++){
                String tmpStr = sms_receiver.get(i);
                if(tmpStr.contains("-")){
                    tmpStr = tmpStr.replaceAll("-", "");
                    sms_receiver.set(i, tmpStr);
                }
            }
        }
    }
    
    /**
     * Loads only the serial from storage; the other fields come from decodeMessage.
     */
    public void getPrefs() {
        if(mActivity != null){
            serial_number = Common.getSerialNumber(mActivity);
        }
    }
    
}
