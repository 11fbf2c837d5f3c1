/*
 * Acts as the start screen that prepares the app and then routes the user onward. onCreate sets
 * the test-server flag and status bar colour from a stored preference, picks the background and
 * shows the version name. It copies a bundled country-code database into place if it is absent,
 * then asks for the Bluetooth and location permissions. Both grantPermission and
 * onRequestPermissionsResult end in checkAllPermission, which posts the routing runnable only when
 * every permission is held. The runnable opens the phone certification, login, guide or main
 * screen from the stored account data and then finishes this screen.
 */
package com.velvalor.app.layout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.PermissionUtil;
import com.velvalor.app.util.Preferences;
import com.velvalor.app.util.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntroActivity extends Activity
{
	public static final String TAG = "IntroActivity";
	public RelativeLayout background;
	/**
	 * Milliseconds between the permission check passing and the routing runnable running.
	 */
	public static final int INTRO_DELAY_TIME = 800;
	/**
	 * Shared by grantPermission, which requests what is missing, and checkAllPermission, which
	 * decides whether to move on.
	 */
	private PermissionUtil permissionUtil = new PermissionUtil();
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	protected void onCreate(Bundle savedInstanceState)
	{
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);

		// set status bar color

		Preferences.getInstance().init(this);

		// The server choice can only be read after the init call above; true selects the test
		// server with a red status bar, anything else the real server with black.
		if(Preferences.getInstance().getBooleanPreferences(Preferences.SERVER_TYPE))
		{
			Trace.d("TEST SERVER");
			ManagerApplication.isTestServer = true;
			setStatusbar(R.color.red);
		}
		else
		{
			Trace.d("REAL SERVER");
			ManagerApplication.isTestServer = false;
			setStatusbar(R.color.black);
		}

		background = findViewById(R.id.background);

		if(ManagerApplication.isVirdiApp())
			background.setBackgroundResource(R.drawable.intro_v);
		else
			background.setBackgroundResource(R.drawable.intro_n);

		ManagerApplication.exit = false;

		String versionName = "Version : " + ManagerApplication.getAppVersionName();
		((TextView) findViewById(R.id.tvVersionName)).setText(versionName);

		// The copy runs only when the file is absent, so an existing database is never overwritten
		// by the asset.
		if(!hasCountryDB())
		{
			dumpDB();
		}

		// Permissions come last, and leaving this screen depends on them: routing starts only from
		// checkAllPermission.
		grantPermission();
	}

	// 앱 최초 구동시에 DB에 데이터가 없다면 실행
	public void dumpDB(){
		// Copies the asset db/country_code.db byte for byte into the app's database path, creating
		// the parent directory first when needed.
		Trace.d("dumpDB");
		AssetManager assetMan = getAssets();
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			File dbPath = getDatabasePath("country_code.db");
			File pathFile = dbPath.getParentFile();
			if(!pathFile.exists()){
				pathFile.mkdirs();
			}
			// From here an empty file exists, so a failure later in the copy leaves a file that
			// the catch block deletes.
			dbPath.createNewFile();

			String dbPaths= "db/country_code.db";
			bis = new BufferedInputStream(assetMan.open(dbPaths));
			bos = new BufferedOutputStream(new FileOutputStream(dbPath));

			int read = -1;
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the asset, and each pass writes only the count just
			// read, so a short final chunk is not padded.
			while((read = bis.read(buffer, 0, 1024)) != -1){
				bos.write(buffer, 0, read);
			}
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A partial copy is removed, so the next start copies the database again.
			getDatabasePath("country_code.db").delete();
		}finally{
			// Both streams are closed whether or not the copy succeeded; each is null-checked
			// because opening may have failed first.
			try{
				if(bos != null)
					bos.close();
				if(bis != null)
					bis.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks existence only, so any file at this path, whatever its size, counts as present.
	 */
	private boolean hasCountryDB(){
		File pathFile = getDatabasePath("country_code.db");

		return pathFile.exists();
	}

	/**
	 * The back key is only logged, so the user cannot leave during the intro.
	 */
	@Override
	public void onBackPressed() {
		Trace.d("onBackPressed");
	}

	public void setStatusbar(int colorID){
		// The status bar colour only takes effect once the window draws its own system bar
		// backgrounds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(getResources().getColor(colorID));
	}

	private void grantPermission() {
		// From API level S the Bluetooth scan and connect permissions must also be requested at
		// run time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			permissionUtil.ifNoPermissionRequest(IntroActivity.this,
					new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
							Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
		}
		else {
			permissionUtil.ifNoPermissionRequest(IntroActivity.this,
					new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
							Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
		}
		// Checked right away so that, when everything is already granted, routing starts without
		// waiting for a result callback.
		checkAllPermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Each denied entry shows its own non-cancelable dialog, so two denials stack two dialogs;
		// Settings opens this app's details page and Cancel finishes the screen.
		for(int i = 0; i<grantResults.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder ibuilder = new AlertDialog.Builder(this);
				ibuilder.setTitle(getString(R.string.msg_permission_title));
				ibuilder.setMessage(getString(R.string.msg_permission_deny));
				ibuilder.setCancelable(false);
				ibuilder.setPositiveButton(getString(R.string.msg_setting_menu), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);
					}
				});
				ibuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				ibuilder.show();
			}
		}
		// Runs even after a denial, but moves on only if every permission is now granted.
		checkAllPermission();
	}

	public void checkAllPermission() {
		if (permissionUtil.allPermissionGranted(IntroActivity.this)) {
			// The runnable goes to the handler of the current thread and runs after 800 ms.
			new Handler().postDelayed(runable, INTRO_DELAY_TIME);
		}
	}

	Runnable runable = new Runnable()
	{
		@Override
		public void run()
		{
			Intent intent;

			// Only an exactly empty string counts as missing here; a missing value clears the
			// stored preferences and sends the user to phone certification.
			if("".equals(ManagerApplication.getAccount().getMobile()) ||
					"".equals(ManagerApplication.getAccount().getCountry()) ||
					"".equals(ManagerApplication.getDeviceStringId()) ){
				// 휴대폰 정보가 없다면
				ManagerApplication.clearPreference();
				intent = new Intent(IntroActivity.this, PhoneCertificationRequestActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			else
			{
				// With phone data present, isFirst leads to login; otherwise a null account may
				// show the guide, and every other case opens the main screen.
				if(ManagerApplication.isFirst())
				{
					intent = new Intent(IntroActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				else if(ManagerApplication.getAccount() == null)
				{
					if(ManagerApplication.needGuide())
					{
						// The guide flag is cleared before the guide starts, so it is shown only
						// once.
						ManagerApplication.setGuide(false);

						intent = new Intent(IntroActivity.this, GuideMain.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					else
					{
						intent = new Intent(IntroActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
				else
				{
					intent = new Intent(IntroActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}

			// The intro finishes on every branch, so it does not stay in the back stack.
			finish();
		}
	};

}
