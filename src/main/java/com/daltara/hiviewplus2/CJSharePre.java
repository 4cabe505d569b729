/*
 * Singleton wrapper over one private SharedPreferences file that holds measurement settings,
 * drawing style and connection details under fixed keys. init must run before any other method,
 * because every getter and setter dereferences the static sharedPreferences field that init
 * assigns. Each save method writes one key and calls apply. Each getter returns a fixed default
 * when its key is absent. CalibrationActivity opens the same file and writes the nactualLength key
 * directly, so both paths share one value.
 */
package com.daltara.hiviewplus2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class CJSharePre {
    /**
     * Created lazily by getInstance; the preferences handle is static, so every instance sees what
     * init stored.
     */
    private static CJSharePre instance;
    private static SharedPreferences sharedPreferences;

    public static CJSharePre getInstance() {
        if (instance == null) {
            instance = new CJSharePre();
        }
        return instance;
    }

    public void init(Context context) {
        // Calling init again only replaces the handle; the same file name reaches the same stored
        // data.
        sharedPreferences = context.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
    }

    public void saveIntDecimal(int intDecimal){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("int_decimal", intDecimal);
        // apply updates the in-memory copy at once and writes to disk later, so a getter called
        // right after already sees the new value.
        editor.apply();
    }

    public int getIntDecimal(){
        // The default of 2 places matches Constant.int_decimal and selects the "0.00" row in
        // DecimalActivity.
        return sharedPreferences.getInt("int_decimal", 2);
    }

    public void saveIntColor(int intColor){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("int_color", intColor);
        editor.apply();
    }

    public int getIntColor(){
        return sharedPreferences.getInt("int_color", Color.RED);
    }

    public void saveIntWidth(int intWidth){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("int_line_size", intWidth);
        editor.apply();
    }

    public int getIntWidth(){
        return sharedPreferences.getInt("int_line_size", 2);
    }

    public void saveIntFont(int intFont){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("int_font_size", intFont);
        editor.apply();
    }

    public int getIntFont(){
        return sharedPreferences.getInt("int_font_size", 24);
    }

    public void saveStringUnit(String unit){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("string_unit", unit);
        editor.apply();
    }

    public String getStringUnit(){
        return sharedPreferences.getString("string_unit", "mm");
    }

    public void saveStringRate(String rate){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("nMagSet", rate);
        editor.apply();
    }

    public String getStringRate(){
        // Stored under the key nMagSet with default "0-0", the same starting value as
        // Constant.nMagSet.
        return sharedPreferences.getString("nMagSet", "0-0");
    }

    public void saveFloatLength(float length){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("nactualLength", length);
        editor.apply();
    }

    public float getFloatLength(){
        return sharedPreferences.getFloat("nactualLength", 2.0f);
    }

    public void saveStringDID(String did){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("string_did", did);
        editor.apply();
    }

    public String getStringDID(){
        return sharedPreferences.getString("string_did", "");
    }

    public void saveStringPWD(String pwd){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("string_pwd", pwd);
        editor.apply();
    }

    public String getStringPWD(){
        return sharedPreferences.getString("string_pwd", "");
    }

    public void saveStringIP(String ip){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("string_ip", ip);
        editor.apply();
    }

    public String getStringIP(){
        return sharedPreferences.getString("string_ip", "10.10.1.1");
    }

    // The saved address without its port: the microscope's stream and controls are on its port 8899.
    public String getStringHost(){
        return getStringIP().split(":")[0];
    }
}
