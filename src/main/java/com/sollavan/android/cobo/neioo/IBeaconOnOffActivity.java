/*
 * Shows a prompt about Bluetooth beacons with an enable button and a decline button. The enable
 * button turns the Bluetooth adapter on and closes the screen, and the decline button acts like
 * Back. On API levels above 21 the layout changes: a location image appears, the decline button is
 * hidden, the enable button is relabeled and only goes back, and the sixth message text is
 * replaced.
 */
package com.sollavan.android.cobo.neioo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;

public class IBeaconOnOffActivity extends Activity {
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ibeacon_on_off);

		context = this;

		TextView tv_ibeacon_on_off_enable = (TextView) findViewById(R.id.tv_ibeacon_on_off_enable);
		tv_ibeacon_on_off_enable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				turnBluetoothOn();
				finish();
			}
		});
		TextView tv_ibeacon_on_off_no_thank = (TextView) findViewById(R.id.tv_ibeacon_on_off_no_thanks);
		tv_ibeacon_on_off_no_thank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Greater than 21 means API 22 and up; API 21 itself keeps the enable behaviour.
		if (Build.VERSION.SDK_INT > 21) {
			ImageView iv_ibeacon_on_off_location = (ImageView) findViewById(R.id.iv_ibeacon_on_off_location);
			iv_ibeacon_on_off_location.setVisibility(View.VISIBLE);
			tv_ibeacon_on_off_no_thank.setVisibility(View.GONE);
			tv_ibeacon_on_off_enable.setText(getString(R.string.ibeacon_got_it));
			// This replaces the earlier listener, so on these versions the button never calls
			// turnBluetoothOn.
			tv_ibeacon_on_off_enable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});

			TextView ibeacon_on_off_message_6 = (TextView) findViewById(R.id.ibeacon_on_off_message_6);
			ibeacon_on_off_message_6.setText(getString(R.string.ibeacon_on_off_message_6));
		}
	}

	private void turnBluetoothOn() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Enables only when a device adapter exists and is off; enable() returns at once, and the
		// finished state change arrives later as a broadcast.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}
}
