/*
 * Scans over Bluetooth LE for the door terminal named in the selected mobile key and asks the
 * shared connect manager to connect to it. onReceive only stores the context and a vibrator and
 * logs the time. event() does the work: guarded by newFlagProcessing, it either asks the user to
 * turn on Bluetooth or starts a scan with a 3-second timeout. The scan callback matches devices by
 * name, stops the scan and posts connectTerminal to the main looper. The flag is cleared when
 * Bluetooth is off, when connect fails, or when the timeout releases the adapter.
 */
package com.velvalor.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.velvalor.app.util.Logger;
import com.velvalor.app.util.MobileKeyVo;

public class AlarmReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private Vibrator mVibrator;
	Context mContext;
	private String mMoblieKey;
	private String mUserID;
	private String mIssueCount;
	private String mMobileKeyNo;

	/**
	 * Static, so a MAC found by one receiver instance is seen by any instance; the scan callback
	 * sets it and connectTerminal reads it.
	 */
	private static String mTerminalMacAddress;

	public static final String TAG = "AlarmReceiver";
	private static BluetoothAdapter mBluetoothAdapter;
	private Handler mScanTimeoutHandler;

    /**
     * Keeps a second event() from starting another scan while one is running or a connect is
     * pending.
     */
    boolean newFlagProcessing = false;

	private void initBluetoothAdapter(){
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mScanTimeoutHandler = new Handler();
	}


	@Override
	public void onReceive(Context context, Intent intent) {
        mContext = context;
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		Log.e(TAG, "" + System.currentTimeMillis());


	}

	void event(){

        if(!newFlagProcessing) {
            newFlagProcessing = true;
            Log.e(TAG, "newFlagProcessing = true");

            initBluetoothAdapter();
            initVirdiBLeConnectManager();
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context. The
            // flag is reset so a later event can try again once Bluetooth is on.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(enableBtIntent);
                newFlagProcessing = false;
                Log.e(TAG, "newFlagProcessing = false");
            } else {
                scanLeDevice(true);
            }
        }
	}


	private BluetoothAdapter.LeScanCallback mLeScanCallback
			= new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Maps -127..20 dBm onto 0..100; for example -60 gives 100*67/147 = 45.6, cut to 45.
			// It is only logged.
			int rssiPercent = (int) (100.0f * (127.0f + rssi) / (127.0f + 20.0f));
			Logger.info(TAG, "not lol onLeScan name : " + device.getName() + " address : " + device.getAddress() +
					"  rssiPercent : " + rssiPercent);

			// A device matches by its advertised name, not its address.
			if (getMobileKey(device.getAddress(), device.getName())) {
				mTerminalMacAddress = device.getAddress();
				// Stopping the scan also cancels the timeout, so the adapter is not released
				// during the connect.
				scanLeDevice(false);
				new Handler(mContext.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						connectTerminal();
					}
				});

			}
		}
    };

	/**
	 * Does nothing unless SharedManager.checkBluetooth() passes. The adapter is rebuilt if the
	 * timeout nulled it, and the 3000 ms timeout is posted before the scan starts.
	 */
	private void scanLeDevice(final boolean enable) {
        if(SharedManager.checkBluetooth()) {
            if (mBluetoothAdapter == null)
                initBluetoothAdapter();

            if (enable) {
                mScanTimeoutHandler.postDelayed(mScanTimoutRunnable, 3000L);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Returns true only when the device name equals the selected key's terminal name; a null
	 * device name gives false. On a match the key fields are cached, with user id "ffffffff" or
	 * key type "0" replaced by "-1".
	 */
	private synchronized boolean getMobileKey(String pMac,String pName){
        MobileKeyVo selectedKeyVo = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
        String vName = selectedKeyVo.getTerminalname();
		Logger.info(TAG, "pName : " + pName + " vName : " + vName);
		boolean retCode = false;
        if(vName.equals(pName)) {

            mMoblieKey = selectedKeyVo.getMobilekey();
            mUserID = selectedKeyVo.getUserid();
            mIssueCount = selectedKeyVo.getIssuecount();
            mMobileKeyNo = selectedKeyVo.getKeyno();

            if(mUserID.equals("ffffffff") || "0".equals(selectedKeyVo.getKeytype())){
				mUserID = "-1";
			}
			retCode = true;
		}
		return retCode;
	}


	private void initVirdiBLeConnectManager() {
      
	}

	/**
	 * Reloads the selected key, since this runs later on the main thread, then applies the same
	 * "-1" user id rule as getMobileKey.
	 */
	private void connectTerminal() {
        MobileKeyVo selectedKeyVo = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
        mMoblieKey = selectedKeyVo.getMobilekey();
        mUserID = selectedKeyVo.getUserid();
        mIssueCount = selectedKeyVo.getIssuecount();
        mMobileKeyNo = selectedKeyVo.getKeyno();

        if(mUserID.equals("ffffffff") || "0".equals(selectedKeyVo.getKeytype())){
            mUserID = "-1";
        }

        // Insert colons into a bare 12-digit MAC address
        if (mTerminalMacAddress.length() == 12) {
            String macAddress = "";
            macAddress += mTerminalMacAddress.substring(0, 2) + ":";
            macAddress += mTerminalMacAddress.substring(2, 4) + ":";
            macAddress += mTerminalMacAddress.substring(4, 6) + ":";
            macAddress += mTerminalMacAddress.substring(6, 8) + ":";
            macAddress += mTerminalMacAddress.substring(8, 10) + ":";
            macAddress += mTerminalMacAddress.substring(10, 12);
            mTerminalMacAddress = macAddress;
        }

        // If the connect call fails, the timeout and the flag are cleared here; if it succeeds,
        // the flag stays set.
        if (!SharedManager.mVirdiBleConnectManager.connect(mTerminalMacAddress)) {
			mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
			newFlagProcessing = false;
			Log.e(TAG, "newFlagProcessing = false");
		}
	}

	private Runnable mScanTimoutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.info(TAG, "mScanTimoutRunnable");
			releaseBluetoothAdapter();
		}
	};

	/**
	 * Nulling the adapter makes the next scanLeDevice build it again; clearing the flag lets
	 * event() run again.
	 */
	private void releaseBluetoothAdapter() {
        scanLeDevice(false);
        mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
        mBluetoothAdapter = null;
        newFlagProcessing = false;
		Log.e(TAG, "newFlagProcessing = false");
    }
}
