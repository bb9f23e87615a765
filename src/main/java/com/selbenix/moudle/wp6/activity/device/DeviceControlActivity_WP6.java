/*
 * A control screen made of one button that opens DeviceInfoActivity for the device this screen was
 * started with.
 */
package com.selbenix.moudle.wp6.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import com.selbenix.activity.BaseActivity;
import com.selbenix.smarthome.R;

/** The device's control screen; so far the way to its settings. */
public class DeviceControlActivity_WP6 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button settings = new Button(this);
        settings.setText(R.string.device_info);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceControlActivity_WP6.this, DeviceInfoActivity.class);
                // Read under GizWifiDevice but forwarded under currentDevice, so the next screen
                // gets it under that key; the cast picks putExtra's Parcelable overload.
                intent.putExtra("currentDevice", (Parcelable) getIntent().getParcelableExtra("GizWifiDevice"));
                startActivity(intent);
            }
        });
        setContentView(settings);
    }
}
