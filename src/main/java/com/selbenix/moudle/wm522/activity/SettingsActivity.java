/*
 * A settings screen made of one button that opens MuteActivity for the same device this screen was
 * started with.
 */
package com.selbenix.moudle.wm522.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import com.selbenix.activity.BaseActivity;
import com.selbenix.smarthome.R;

/** The device's settings; so far the way to its do-not-disturb times. */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button mute = new Button(this);
        mute.setText(R.string.do_not_disturb);
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, MuteActivity.class);
                // The device arrives and leaves under the GizWifiDevice key. The cast selects
                // putExtra's Parcelable overload for the generic result, and a missing extra is
                // passed on as null.
                intent.putExtra("GizWifiDevice", (Parcelable) getIntent().getParcelableExtra("GizWifiDevice"));
                startActivity(intent);
            }
        });
        setContentView(mute);
    }
}
