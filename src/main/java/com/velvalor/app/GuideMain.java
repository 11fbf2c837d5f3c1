/*
 * Shows the guide background matching the app flavour. The start button opens NewMainActivity and
 * finishes this screen, so back does not return to the guide.
 */
package com.velvalor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

public class GuideMain extends Activity {
	Button btnStart;
	RelativeLayout background;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_main);
		
		background = findViewById(R.id.background);
		
		if (SharedManager.isVirdiApp()){
			background.setBackgroundResource(R.drawable.bg_guide_v);
		}else{
			background.setBackgroundResource(R.drawable.bg_guide_n);
		}
		
		btnStart = findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuideMain.this, NewMainActivity.class);
				// CLEAR_TOP drops any activities above an existing NewMainActivity in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        finish();
			}
		});
	}
}
