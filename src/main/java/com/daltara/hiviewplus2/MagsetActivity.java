/*
 * Lets the user set a magnification value from an editable field. On OK, the text is parsed and
 * checked to lie strictly between 0 and 999.99. It is then rounded to one decimal, saved under
 * "nMagSet" and the screen closes with RESULT_OK.
 */
package com.daltara.hiviewplus2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 显示信号源大小，并保存用户指定的信号源大小
 */
public class MagsetActivity extends Activity {
    /**
     * Starts at 0.0, so the field first shows "0.0", which the range check refuses until a larger
     * number is typed.
     */
    private float magSetValue=0.0f;
    private TextView magSetEdit;
    private Button okButton;
    /**
     * getPreferences gives a file private to this activity, keyed by its class name, not the
     * app-wide default file.
     */
    SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_magset);
        // The screen's own preferences: in the app's shared file "nMagSet" is the calibration text.
        preferences = getPreferences(MODE_PRIVATE);

        // 取得显示对象
        magSetEdit=findViewById(R.id.mag_edit_set);
        magSetEdit.setText(String.valueOf(magSetValue));


        // 对按钮绑定监听器
        okButton=findViewById(R.id.magsetok);
        okButton.setOnClickListener(new MagsetActivity.MagSetOkListener());

    }
    final class MagSetOkListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            // Empty text, or text that is not a number, does nothing, so the screen stays open.
            if(magSetEdit.getText().toString().length()>0){
                try {
                    // parseFloat trims surrounding whitespace and accepts forms like "1e2", giving
                    // 100.0, which passes the range check.
                    magSetValue=Float.parseFloat(magSetEdit.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Both bounds are exclusive, and a refused value keeps the screen open with no
                // message.
                if((magSetValue>0.0f)&&(magSetValue<999.99)){
                    SharedPreferences.Editor editor=preferences.edit();
                    // 保留一位小数
                    magSetValue = (Math.round(magSetValue*10))/(10.0f);
                    editor.putFloat("nMagSet", magSetValue);
                    editor.apply();
                    // Hands back the intent that started this screen as the result data.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        }
    }
}
