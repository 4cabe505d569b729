/*
 * Settings screen for picking a color from a single-choice list of red, green and blue. A tap
 * stores the choice in the static Constant.int_color and also persists it through CJSharePre, so
 * it outlives the process. On opening, the row matching the current Constant.int_color is checked,
 * and any other color leaves every row unchecked. The back icon finishes with RESULT_OK and an
 * intent carrying no extras.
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

public class ColorActivity extends AppCompatActivity {

    List<String> listMaps=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which is why both requests come
        // ahead of it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_color);
        CustomToolBar toolBar = findViewById(R.id.colorActivitybar);
        setSupportActionBar(toolBar);
        toolBar.setToolBarTitle("Measure unit");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);

        toolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This intent names SettingActivity but holds no extras; the choice has already
                // been saved when the row was tapped.
                Intent intent = new Intent(ColorActivity.this, SettingActivity.class);
                ColorActivity.this.setResult(RESULT_OK, intent);
                ColorActivity.this.finish();
            }
        });


        ListView listView = findViewById(R.id.colorlistview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions must follow the label order added below: 0 Red, 1 Green, 2 Blue.
                // Any other position leaves the color unchanged but still saves it again.
                if (position == 0)
                    Constant.int_color = Color.RED;
                else if (position == 1)
                    Constant.int_color = Color.GREEN;
                else if (position == 2)
                    Constant.int_color = Color.BLUE;
                // This needs CJSharePre.init to have run earlier, because the save dereferences
                // its static preferences.
                CJSharePre.getInstance().saveIntColor(Constant.int_color);
            }
        });

        listMaps.add("Red");
        listMaps.add("Green");
        listMaps.add("Blue");
        ArrayAdapter<String> strAdapter = new ArrayAdapter<String>(ColorActivity.this, android.R.layout.simple_list_item_single_choice, listMaps);
        listView.setAdapter(strAdapter);

        // The check mark comes from the in-memory value, not from preferences, so the two must
        // agree for the saved row to show as checked.
        if (Constant.int_color == Color.RED)
            listView.setItemChecked(0, true);
        else if (Constant.int_color == Color.GREEN)
            listView.setItemChecked(1, true);
        else if (Constant.int_color == Color.BLUE)
            listView.setItemChecked(2, true);

    }

}
