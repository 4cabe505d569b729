/*
 * Lets the user enter a calibration length, prefilled with the stored nactualLength value or 2.0
 * when none is stored. On confirmation it saves a positive value and closes with RESULT_OK. It
 * uses the same preference file and key as CJSharePre, so a value saved here is what
 * getFloatLength returns.
 */
package com.daltara.hiviewplus2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CalibrationActivity extends Activity {
    private Button   calibrationOk;
    private float nActualLength=2.0f;
    private TextView TextCalibration;
    SharedPreferences mSharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        mSharedPreferences=getSharedPreferences("HiviewPlus3Preferences", MODE_PRIVATE);
        nActualLength=mSharedPreferences.getFloat("nactualLength",2.0f);
        TextCalibration=findViewById(R.id.calibration_edit_set);
        TextCalibration.setText(String.valueOf(nActualLength));
        calibrationOk=findViewById(R.id.calibrationok);
        calibrationOk.setOnClickListener(new CalibrationClickOk());

    }
    final class CalibrationClickOk implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Empty text, or text that is not a number, does nothing, so the screen stays open.
            try {
                nActualLength=Float.parseFloat(TextCalibration.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // Zero or negative lengths are ignored and the screen stays open; "-1" parses but is
            // not saved.
            if(nActualLength>0.0f){
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putFloat("nactualLength", nActualLength);
                editor.apply();
                // The result is the launching intent with nothing added, so the new length reaches
                // other code only through preferences.
                CalibrationActivity.this.setResult(RESULT_OK, getIntent());
                CalibrationActivity.this.finish();
            }
        }
    }
}
