/*
 * Listens for Bluetooth adapter state broadcasts and turns the Neioo setup on or off through the
 * NeiooController singleton: STATE_ON sets it up, while STATE_TURNING_OFF and STATE_OFF both
 * disable it. Other states are ignored, and any exception is logged instead of thrown.
 */
package com.sollavan.android.cobo.neioo;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver {
	NeiooController neiooController;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		try{
			// Any other broadcast action is ignored.
			if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) return;
			
			// A missing extra yields -1, which falls to the default case and does nothing.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
	        switch (state) {
	        	case BluetoothAdapter.STATE_ON:
	        		neiooController = NeiooController.getInstance();
	        		neiooController.setupNeioo();
	        		break;
	        	case BluetoothAdapter.STATE_OFF:
	        		neiooController = NeiooController.getInstance();
	        		neiooController.disableNeioo();
	            	break;
	        	case BluetoothAdapter.STATE_TURNING_ON:
	            
	            	break;
	        	// Disabling starts while the adapter is still shutting down, and STATE_OFF then
	        	// disables a second time.
	        	case BluetoothAdapter.STATE_TURNING_OFF:
	        		neiooController = NeiooController.getInstance();
	        		neiooController.disableNeioo();
	        		break;
	        	default:
	        		break;
	        }
	        
		}catch(Exception ex){
			Log.e("BluetoothReceiver", "Failed to handle Bluetooth state change: " + action, ex);
		};
	}

}
