/*
 * Shows the start guide on a background chosen by app variant; its start button opens MainActivity
 * and closes the guide.
 */
package com.velvalor.app.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.Trace;

public class GuideMain extends Activity {

	RelativeLayout background;

	Button btnStart;
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_main);
        
        background = findViewById(R.id.background);
        if (ManagerApplication.isVirdiApp()) {
        	background.setBackgroundResource(R.drawable.bg_guide_v);
        } else {
        	background.setBackgroundResource(R.drawable.bg_guide_n);
        }
        
        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(GuideMain.this, MainActivity.class);
                // If MainActivity is already in the task, CLEAR_TOP with SINGLE_TOP removes the
                // screens above it and reuses that instance. finish() then removes the guide from
                // the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
    
}
