/*
 * Shows the address dialog over an otherwise empty screen, filled with the saved address, and
 * finishes the activity whenever the dialog goes away. OK stores the trimmed text only when it is
 * a plain IPv4 address or one with a port from 1 to 65535. Otherwise OK shows a toast and the
 * dialog stays open.
 */
package com.daltara.hiviewplus2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sets the microscope address the live view connects to at its start, checked as MjpegActivity's
 * address dialog checks it and saved through CJSharePre.
 */
public class InternetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.internet, null);
        final EditText ipaddress = view.findViewById(R.id.ipaddress);
        ipaddress.setText(CJSharePre.getInstance().getStringIP());
        // The OK listener is null here and replaced after show. Cancel and back just dismiss, and
        // the dismiss listener turns that into finish.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Please enter IP address")
                .setView(view)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
        // Set after show so an invalid address keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ipaddress.getText().toString().trim();
                if (IPAddressValidator.validateIPv4Address(ip) || IPAddressValidator.validateIPAndPort(ip)) {
                    CJSharePre.getInstance().saveStringIP(ip);
                    Toast.makeText(InternetActivity.this, ip, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(InternetActivity.this, "Invalid IP address" + ip, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
