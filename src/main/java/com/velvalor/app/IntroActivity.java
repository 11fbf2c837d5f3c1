/*
 * Shows the splash screen, picks its background and version label, and makes sure the country code
 * database exists in the app's database directory. After an 800 ms delay it routes to the next
 * screen based on the stored account state. On Android M and later the delayed routing starts only
 * once coarse location permission is held. onCreate posts the runnable directly when the
 * permission is already granted; otherwise onRequestPermissionsResult posts it on grant and closes
 * the activity on denial. Every route starts its target with FLAG_ACTIVITY_CLEAR_TOP and finishes
 * this activity, so the splash does not stay on the back stack.
 */
package com.velvalor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntroActivity extends Activity {
    public static final String TAG = "IntroActivity";
    /**
     * Milliseconds the splash stays before runable fires; every postDelayed call below uses it.
     */
    public static final int INTRO_DELAY_TIME = 800;
    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    RelativeLayout background;

    /**
     * Routing decision, run once after the delay. If the mobile number, country or device id
     * equals the empty string, preferences are wiped and the user goes to phone certification.
     * Otherwise isFirst() leads to login, and the remaining branches open GuideMain once or
     * NewMainActivity.
     */
    Runnable runable = new Runnable() {

        @Override
        public void run() {
            if ("".equals(SharedManager.getAccount().getMobile()) || "".equals(SharedManager.getAccount().getCountry()) || "".equals(SharedManager.getDeviceStringId())) {
                // Preferences are cleared first so certification starts from a blank state rather
                // than a half-filled account.
                SharedManager.clearPreference();
                Intent intent = new Intent(IntroActivity.this, PhoneCertificationRequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                if(SharedManager.isFirst()){
                    Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    if (SharedManager.getAccount() == null) {
                        if(SharedManager.needGuide()){
                            // The guide flag is cleared before the guide starts, so later launches
                            // go straight to NewMainActivity.
                            SharedManager.setGuide(false);
                            Intent intent = new Intent(IntroActivity.this, GuideMain.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }else{
                            Intent intent = new Intent(IntroActivity.this, NewMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(IntroActivity.this, NewMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }

            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        background = findViewById(R.id.background);
        if(SharedManager.isVirdiApp()){
            background.setBackgroundResource(R.drawable.intro_v);
        }else{
            background.setBackgroundResource(R.drawable.intro_n);
        }

        // Resets the shared exit flag each time the splash is created.
        SharedManager.exit = false;

        String str = "Version : " + SharedManager.getAppVersionName();
        TextView tvVersionName = findViewById(R.id.tvVersionName);
        tvVersionName.setText(str);

        // The bundled database is copied only when no file of that name exists yet, so an existing
        // copy is not overwritten on later launches.
        if (!hasCountryDB()) {
            dumpDB();
        }

        // Runtime permissions exist only from M; below it the permission is granted at install, so
        // routing is posted directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Routing waits for the user's answer; the callback below continues the flow.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                new Handler().postDelayed(runable, INTRO_DELAY_TIME);
            }
        } else {
            new Handler().postDelayed(runable, INTRO_DELAY_TIME);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty grantResults array, as for an interrupted request, counts as denial and
                // closes the splash.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(runable, INTRO_DELAY_TIME);
                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Back is swallowed so the user cannot leave before the routing runnable runs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only the file's existence is checked, not its size or content.
     */
    private boolean hasCountryDB() {
        File file = getDatabasePath("country_code.db");
        return file.exists();
    }

    // Copies the bundled country code database from the assets into the database directory.
    public void dumpDB() {
        AssetManager am = getAssets();
        File file = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            file = getDatabasePath("country_code.db");

            //디렉토리 없으면 생성
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            file.createNewFile();

            int len = 0;
            // Copies in 1024-byte chunks: read returns -1 at the end of the asset, and only the
            // len bytes actually read are written.
            byte[] buffer = new byte[1024];

            InputStream in = am.open("db/country_code.db");
            bis = new BufferedInputStream(in);

            OutputStream out = new FileOutputStream(file);
            bos = new BufferedOutputStream(out);

            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            // Flushing pushes the buffered tail to the file before the streams are closed.
            bos.flush();

        } catch (IOException e) {
            // Failures are only logged; onCreate carries on and the routing still runs.
            Logger.error(TAG, "ErrorMessage : " + e.getMessage());
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            try {
                if (bos != null) bos.close();
                if (bis != null) bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
