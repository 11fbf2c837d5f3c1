/*
 * Lets the user choose an RSSI threshold with a seek bar and shows a matching distance picture.
 * Each progress change is stored at once in ManagerApplication as progress minus 95. The saved
 * threshold is turned back into a starting progress when the screen is built. There is no save
 * step: leaving the screen keeps the last value set.
 */
package com.velvalor.app.layout;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.Trace;

public class DistanceSettingActivity extends TobBarActivity {

    /**
     * Upper end of the seek bar. Progress 0 to 10 gives thresholds -95 to -85.
     */
    public static final int RSSI_MAX = 10;
    
	ImageView ivImage,ivImage2;
	
	SeekBar sbRssiThreshHold; 	

	Button 	btnBack; 
	
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_setting);
        initContentView();
	}

	@Override protected void onResume() {
		super.onResume();
		certi(this);
		setEventAction();
	}

	private void initContentView() {
        if (ManagerApplication.isVirdiApp()) {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        } else {
        	findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
        }
        btnBack = findViewById(R.id.btn_back);
        ivImage = findViewById(R.id.ivImage);
        ivImage2= findViewById(R.id.ivImage2);
		sbRssiThreshHold = findViewById(R.id.sbRssiThreshHold);
		sbRssiThreshHold.setMax(RSSI_MAX);
		sbRssiThreshHold.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progress 0..RSSI_MAX maps to an RSSI threshold offset from -95
				ManagerApplication.setRssi(progress-95);

                // Five bands pick the picture: 0–2, 3–4, 5–6, 7–8 and 9–10. For example, progress
                // 5 shows distance_03.
                if (progress >=0 && progress <= 2) {
                    ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_01));
                } else if ( progress <= 4) {
                    ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_02));
                } else if ( progress <= 6) {
                    ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_03));
                } else if ( progress <= 8) {
                    ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_04));
                } else {
                    ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_05));
                }
				
				Trace.d("rssi : " + ManagerApplication.getRssi());
			}
		});
		// The listener is attached before setProgress, so a change here runs onProgressChanged and
		// writes the threshold back. For example, a stored -80 gives 15, which is capped to 10, so
		// -85 is stored. The SeekBar clamps values below 0 to 0.
		int progress = ManagerApplication.getRssi() + 95;
        sbRssiThreshHold.setProgress(progress <= RSSI_MAX ? progress : RSSI_MAX);
	}
	
    /**
     * Runs on every resume; each call replaces the earlier click listener.
     */
    private void setEventAction() {
        btnBack.setOnClickListener(new OnClickListener() {
			
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});
    }

	@Override protected void onTopBarLeftClick(View v) {
	}

	@Override protected void onTopBarRightClick(View v) {
	}

	@Override public CharSequence getTopbarTitle() {
		return null;
	}

	/**
	 * Finishes after the default back handling, returning to the screen that opened this one.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
