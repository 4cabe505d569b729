/*
 * Settings screen for the number of decimal places, shown as a single-choice list of sample
 * formats from 0.0 to 0.00000. A row position maps to a count by adding one. The count is kept in
 * Constant.int_decimal and persisted through CJSharePre, and the row for the current count is
 * checked when the screen opens. The back icon closes with RESULT_OK and an intent with no extras.
 */
package com.daltara.hiviewplus2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class DecimalActivity extends AppCompatActivity {

    List<String> listMaps=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_decimal);
        CustomToolBar  toolBar= findViewById(R.id.decimalActivitybar);
        setSupportActionBar(toolBar);
        toolBar.setToolBarTitle("Measure decimal");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);

        toolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries no extras; the chosen count is already stored by the time the
                // user leaves.
                Intent intent = new Intent(DecimalActivity.this, SettingActivity.class);
                DecimalActivity.this.setResult(RESULT_OK, intent);
                DecimalActivity.this.finish();
            }
        });

        ListView listView=findViewById(R.id.decimallistview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position p means p+1 places, so tapping "0.000" at position 2 stores 3.
                Constant.int_decimal=position+1;
                CJSharePre.getInstance().saveIntDecimal(Constant.int_decimal);
            }
        });

        // Each label's digit count equals its position plus one, and both the tap mapping and the
        // restore below rely on this. Adding or reordering rows must keep that relation.
        listMaps.add("0.0");
        listMaps.add("0.00");
        listMaps.add("0.000");
        listMaps.add("0.0000");
        listMaps.add("0.00000");
        ArrayAdapter<String> strAdapter =new ArrayAdapter<String>(DecimalActivity.this, android.R.layout.simple_list_item_single_choice, listMaps);
        listView.setAdapter(strAdapter);
        // This is the inverse of the tap mapping: the default count 2 checks position 1, "0.00".
        // Only counts 1 to 5 name a row.
        listView.setItemChecked(Constant.int_decimal-1,true);
    }

}
