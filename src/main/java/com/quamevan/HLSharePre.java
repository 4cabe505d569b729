/*
 * Stores simple settings in one private SharedPreferences file named hl_share, through typed save
 * and get pairs. init must run before any other call, since the static preferences object is set
 * only there. Each save commits synchronously and ignores whether the write succeeded. Each get
 * returns "", 0 or false when the key is missing, and the KEY_ constants name the keys callers
 * pass.
 */
package com.quamevan;

import android.content.Context;
import android.content.SharedPreferences;

public class HLSharePre {

    public static final String KEY_IS_LOGIN       = "is_login";
    public static final String KEY_TAKE_PIC_NUM   = "tk_pic_num";

    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_PWD     = "pwd";
    public static final String KEY_TOKEN   = "token";
    public static final String KEY_AID     = "aid";

    private static HLSharePre instance = null;
    private static SharedPreferences sharedPref;

    public static HLSharePre getInstance() {
        if(instance == null)
            instance = new HLSharePre();
        return instance;
    }

    public void init(Context ctx){
        sharedPref = ctx.getSharedPreferences("hl_share", Context.MODE_PRIVATE);
    }
    
    //save string by key
    public void saveStringByKey(String key, String value){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes before returning, so calling a save on the main thread blocks it for the
        // disk write.
        editor.commit();
    }

    //get string by key
    public String getStringByKey(String key){
        return sharedPref.getString(key, "");
    }

    //save long by key
    public void saveLongByKey(String key, long value){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    //get long by key
    public long getLongByKey(String key){
        // A missing key and a stored 0 read back the same.
        return sharedPref.getLong(key, 0);
    }

    //save int by key
    public void saveIntByKey(String key, int value){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    //get int by key
    public int getIntByKey(String key){
        return sharedPref.getInt(key, 0);
    }

    //save boolean by key
    public void saveBoolByKey(String key, boolean value){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    //get boolean by key
    public boolean getBoolByKey(String key){
        return sharedPref.getBoolean(key, false);
    }

}
