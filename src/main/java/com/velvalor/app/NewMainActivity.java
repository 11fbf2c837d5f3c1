/*
 * Shows the stored mobile keys as a vertical list of cards and, when a real card settles exactly
 * at the screen's vertical centre, plays an insert animation, scans over BLE for a terminal whose
 * name matches the selected key and connects to it through SharedManager.mVirdiBleConnectManager.
 * After connecting, either an ECC key exchange (reply command 215) or a SHA-1 key from random
 * bytes yields an AES key for the encrypted open-door packet, whose reply (command 14) sets the
 * result message. Scan, connect and disconnect timeouts, errors and replies all end in
 * disconnecetTerminal, which resets state and shows popupMessage. Key sync, nickname edits and
 * push registration share one token-retry pattern.
 */
package com.velvalor.app;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velvalor.app.ble.VirdiBLeProtocol;
import com.velvalor.app.util.Logger;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.util.UserPacketforNitgen;
import com.velvalor.app.util.UserPacketforVirdi;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;
import com.pelsato.virditechblemanager.VirdiBLeAdvertisedData;
import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.VirdiBLeListener;
import com.pelsato.virditechblemanager.VirdiGattAttributes;
import com.pelsato.virditechblemanager.encryption.VirdiEncryption;
import com.pelsato.virditechblemanager.packet.HeaderPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NewMainActivity extends TobBarActivity {
    public static final String TAG = "NewMainActivity";
    /**
     * GCM sender id used by registerInBackground when SharedManager.isVirdiApp() is true;
     * SENDER_ID_N is used otherwise.
     */
    public static final String SENDER_ID_V = "YOUR_GCM_SENDER_ID_V";
    public static final String SENDER_ID_N = "YOUR_GCM_SENDER_ID_N";
    private GoogleCloudMessaging gcm;
    /**
     * Request code for the Bluetooth enable prompt started in checkBluetooth; onActivityResult
     * matches it and closes the screen when the user cancels.
     */
    private int REQUEST_ENABLE_BT = 101;
    /**
     * Static, so one result or push-retry dialog is shared by every instance of this activity;
     * disconnecetTerminal and registerInBackground dismiss and null it before creating a new one.
     */
    private static UnionDailog resultDialog;
    /**
     * Milliseconds a scan may run before mScanTimoutRunnable stops it and, if nothing matched,
     * reports that the user should move closer.
     */
    private static final int SCAN_PERIOD = 3000;
    /**
     * Milliseconds (60 000) from the connect call until mConnectTimoutRunnable gives up;
     * onDeviceConnected, onDeviceDisconnected and requestDisconnectTerminal cancel it.
     */
    public static final int CONNECT_PERIOD = 1000 * 60;
    /**
     * Milliseconds (3 000) requestDisconnectTerminal waits for onDeviceDisconnected before
     * cleaning up locally through mDisconnectTimoutRunnable.
     */
    public static final int DISCONNECT_PERIOD = 1000 * 3;
    /**
     * Milliseconds (2 000) the door-opened dialog stays up before disconnecetTerminal's delayed
     * runnable dismisses it.
     */
    public static final int Toast_PERIOD = 1000 * 2;
    /**
     * Base64 text of the selected key's mobile key, copied in getMobileKey and again in
     * connectTerminal; open() and the 215 branch of mHandler decode it into the first bytes of the
     * payload that gets encrypted.
     */
    private String mMoblieKey;
    /**
     * Replaced per connection: onDeviceConnected creates it and sends its ECC public key, and the
     * same instance is later asked for getECCSecretKey when the 215 reply arrives; open() creates
     * its own for the SHA-1 path.
     */
    VirdiEncryption virdiEncryption;
    /**
     * User id of the selected key; its length (20) or value ("FFFFFFFF" in any case, or a decimal
     * int) chooses the user packet layout. getMobileKey and connectTerminal rewrite lowercase
     * "ffffffff", or any id whose key type is "0", to "-1".
     */
    private String mUserID;
    private String mIssueCount;
    private String mMobileKeyNo;
    /**
     * True from the first SCROLL_STATE_TOUCH_SCROLL until the next idle state, so autoScroll snaps
     * a card to the centre only after a finger-driven scroll and not after the programmatic
     * smoothScrollBy calls.
     */
    boolean user = false;

    BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Used only below API 21; initScanCallbackSupport sets it, and scanLeDevice and
     * mScanTimoutRunnable start and stop scans with it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Used from API 21 on; initCallbackLollipop sets it and it is passed to the BluetoothLeScanner
     * start and stop calls.
     */
    private ScanCallback scanCallback;
    /**
     * Set true once a scan result matches the selected key and cleared by mScanTimoutRunnable,
     * onPause and disconnecetTerminal; while true, tryOpen will not start another scan and scan
     * callbacks will not accept a second device.
     */
    private boolean mIsChecking = false;
    private static final int STATE_SCANNING = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECTED = 3;
    /**
     * Connection phase; mScanTimoutRunnable reports a failed search only while this is still
     * STATE_SCANNING.
     */
    private int mStateValue;
    private int mConnectIndex = -1;
    /**
     * Address of the matched device, recorded in the scan callback and passed to connect() by
     * connectTerminal.
     */
    private String mTerminalMacAddress;

    /**
     * Static guard taken by the first scan result that is being checked; it is put back to false
     * when that result does not match, and otherwise stays true until disconnecetTerminal, so
     * later results are ignored for the rest of the session.
     */
    static boolean matching = false;

    Button btnInfo;
    Button btnEditNickname;
    Button btn_sync;
    ListView lvKeyList;
    ArrayList<MobileKeyVo> mobileKeyList;
    KeyListAdapter keyListadapter;
    /**
     * While true, dispatchTouchEvent cancels every touch; it starts true so the screen ignores
     * input until initData calls uiClickable(true), and uiClickable(false) sets it again for the
     * whole door-opening session.
     */
    boolean processing = true;
    /**
     * Half of the display height in pixels; a card counts as centred when its vertical midpoint in
     * window coordinates equals this value.
     */
    int screenHalfHeight;
    ImageView ivReader0;
    RelativeLayout mRlPhoneLayout;
    RelativeLayout mRlDoorLoagingLayout;
    private AnimationDrawable mDoorOpenAnimation;
    ImageView mIvDoorLoading;
    UnionDailog mUnionDailog;

    /**
     * Index of the first visible list row, kept current by the scroll listener's onScroll.
     */
    int firstVisibleItems;
    /**
     * Receives messages from KeyListAdapter carrying a card layout in obj and its list index in
     * arg1. A real card whose midpoint is exactly at screenHalfHeight locks the UI, plays the
     * insert animation, swaps the reader image and calls tryOpen 500 ms later; NO_CARD
     * placeholders and cards off centre are ignored.
     */
    Handler cardHandler = new Handler() {
        public void handleMessage(Message msg) {
            RelativeLayout rlCard = (RelativeLayout) msg.obj;

            if (!MobileKeyVo.NO_CARD.equals(mobileKeyList.get(msg.arg1).getKeytype())) {
                int[] xy = new int[2];
                rlCard.getLocationInWindow(xy);
                // Midpoint of the card in window pixels; for example a card whose top is at y 760
                // with height 400 has midpoint 960, which matches a 1920-pixel-high display
                // (screenHalfHeight 960). Exact equality means only a card snapped to the centre
                // by gotoScroll or autoScroll can start an open.
                int position = xy[1] + rlCard.getHeight() / 2;

                if (position == screenHalfHeight) {
                    // Sets processing so every touch is cancelled until disconnecetTerminal or
                    // onPause enables the UI again.
                    uiClickable(false);
                    Animation translateAni = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ani_insertcard);
                    rlCard.startAnimation(translateAni);
                    ivReader0.setBackgroundResource(R.drawable.cardreader00_r);

                    // Starts the search 500 ms after the insert animation begins, on a Handler
                    // created on this thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //  리더기를 찾아서 접속하라
                            tryOpen();
                        }
                    }, 500);
                }
            }
        }

        ;
    };

    private Handler mScanTimeoutHandler;
    private Handler mConnectTimeoutHandler;
    private Handler mDisconnectTimeoutHandler;

    /**
     * Runs CONNECT_PERIOD after connectTerminal if no connection event cancelled it, and ends the
     * attempt through the normal disconnect path so the current popupMessage is shown.
     */
    private Runnable mConnectTimoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Connect Timeout GO");

            // Cancels this same connect timeout and either waits for onDeviceDisconnected or
            // cleans up at once.
            requestDisconnectTerminal();
        }
    };

    /**
     * Runs DISCONNECT_PERIOD after a successful disconnect() call when onDeviceDisconnected has
     * not arrived, and does the local cleanup itself.
     */
    private Runnable mDisconnectTimoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Disconnect Timeout GO");

            disconnecetTerminal();
        }
    };

    /**
     * Parses each terminal reply forwarded by onResponse: the first 32 bytes form a HeaderPacket
     * giving the command, a four-character error code ("0000" means success) and the extra data
     * length, and the extra data follows from byte 32. Command 215 carries the terminal's ECC
     * public key and command 14 the open-door result; other commands are ignored.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            byte[] res = (byte[]) msg.obj;
            // 앞 32바이트는 헤더 패킷
            byte[] header = VirdiBLeDataUtil.getbytes(res, 0, 32);
            HeaderPacket headerPacket = new HeaderPacket(header);
            String errorCode = headerPacket.getErrorCode();
            byte[] terminalKey;
            // A 20-byte buffer handed to getECCSecretKey; the array it returns replaces this one
            // as the AES key.
            byte[] secretKey = new byte[20];
            byte[] encryptionedData;

            switch (headerPacket.getCommand()) {
                // Reply to the public key sent in onDeviceConnected on the ECDH path.
                case 215:

                    Logger.error(TAG, "ERRORCODE:" + errorCode);
                    if ("0000".equals(errorCode)) {
                        // The terminal's public key is the extra data after the 32-byte header,
                        // getExtraDataLen bytes long.
                        terminalKey = VirdiBLeDataUtil.getbytes(res, 32, headerPacket.getExtraDataLen());
                        // Combines the terminal key with the private key held by the
                        // virdiEncryption instance that sent our public key.
                        secretKey = virdiEncryption.getECCSecretKey(terminalKey, secretKey);
                        //  카드 확인중
                        byte[] mobilekey = Base64.decode(mMoblieKey, Base64.DEFAULT);
                        byte[] extraData;
                        // The payload is the decoded mobile key followed by a user packet holding
                        // country code, phone number and user id; the same layouts are built in
                        // open().
                        String phoneNumber = SharedManager.getAccount().getMobile();
                        // A 20-character id goes into UserPacketforNitgen as a 21-byte array: the
                        // id's bytes followed by a terminating 0 at index 20.
                        if (mUserID.length() == 20) {
                            UserPacketforNitgen userPacketforNitgen = new UserPacketforNitgen();
                            userPacketforNitgen.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                            userPacketforNitgen.setPhone(phoneNumber);
                            byte[] userId = new byte[21];
                            byte[] temp = mUserID.getBytes();
                            System.arraycopy(temp, 0, userId, 0, temp.length);
                            userId[20] = 0x00;

                            userPacketforNitgen.setUID(userId);

                            extraData = new byte[mobilekey.length + userPacketforNitgen.getBytes().length];
                            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                            System.arraycopy(userPacketforNitgen.getBytes(), 0, extraData, mobilekey.length, userPacketforNitgen.getBytes().length);
                        } else {
                            // "ffffffff" in lowercase was already rewritten to "-1" by
                            // connectTerminal, so this branch handles other casings such as
                            // "FFFFFFFF" and sends four 0xFF bytes.
                            if ("FFFFFFFF".equals(mUserID.toUpperCase())) {
                                UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                                userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                                userPacketforVirdi.setPhone(phoneNumber);
                                byte[] userId = new byte[4];
                                userId[0] = (byte) 0xff;
                                userId[1] = (byte) 0xff;
                                userId[2] = (byte) 0xff;
                                userId[3] = (byte) 0xff;

                                userPacketforVirdi.setUID(userId);

                                extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
                                System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                                System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
                            } else {
                                UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                                userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                                userPacketforVirdi.setPhone(phoneNumber);
                                // Any other id is parsed as a decimal int and stored
                                // little-endian; "1234" becomes D2 04 00 00, and the "-1" written
                                // by connectTerminal becomes FF FF FF FF, the same bytes as the
                                // branch above.
                                byte[] userId = intToByteArray(Integer.valueOf(mUserID));

                                userPacketforVirdi.setUID(userId);

                                extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
                                System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                                System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
                            }
                        }                        //Data 암호화
                        // Rounds the payload up to a multiple of 16 bytes, the AES block size: 53
                        // bytes give (53 / 16 + 1) * 16 = 64, while 48 bytes stay 48.
                        int encryptionenDataSize;
                        if (extraData.length % 16 == 0) {
                            encryptionenDataSize = extraData.length;
                        } else {
                            encryptionenDataSize = (extraData.length / 16 + 1) * 16;
                        }
                        encryptionedData = new byte[encryptionenDataSize];
                        // If encryption throws, the trace is printed and the zero-filled buffer of
                        // the padded size is what gets sent.
                        try {
                            encryptionedData = virdiEncryption.getAesEencyptionData(extraData, //data
                                    secretKey, //secret key
                                    encryptionedData); //암호화된 buffer
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Open door protocol 만들기
                        ArrayList<VirdiBLeBuffer> data = VirdiBLeProtocol.getOpenDoorProtocolForECDH(encryptionedData);
                        SharedManager.mVirdiBleConnectManager.sendData(data);
                    } else {
                        //접속 실패 다시시도하라.
                        popupMessage = getString(R.string.msg_tryAgain) + "\nErrorCode:" + errorCode;
                        requestDisconnectTerminal();
                    }
                    break;
                // Open-door result from the terminal, the final step of both the ECDH and SHA-1
                // paths.
                case 14:
                    try {
                        Logger.error(TAG, "ERRORCODE:" + errorCode);

                        if ("0000".equals(errorCode)) {
                            //Open Success
                            popupMessage = getString(R.string.does_open_door);
                        } else {
                            //OPEN fail
                            popupMessage = UnionUtil.getErrorMsg(NewMainActivity.this, errorCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    // Every 14 reply ends the session, whatever its error code.
                    requestDisconnectTerminal();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Message shown by disconnecetTerminal when a session ends; onCreate and each
     * disconnecetTerminal reset it to msg_tryAgain, so a session that ends without a more specific
     * message reports try-again.
     */
    String popupMessage;

    /**
     * Runs SCAN_PERIOD after a scan starts; when no device matched and the state is still
     * STATE_SCANNING it sets the move-closer message and ends the session. In every case it clears
     * mIsChecking and stops the scan with the call matching the API level used to start it.
     */
    private Runnable mScanTimoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsChecking == false && mStateValue == STATE_SCANNING) {
                //	스캔 시간 안에 해당 단말기를 찾지 못함
                popupMessage = getString(R.string.msg_closerRoom);
                requestDisconnectTerminal();
            }
            mIsChecking = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }

        }
    };

    /**
     * Only inflates the layout and hides both top-bar buttons; views, data and BLE listeners are
     * set up in onResume so they are rebuilt each time the screen returns or sync calls onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_main);

        initTopbar(TOP_BUTTON_GONE, TOP_BUTTON_GONE);

        SharedManager.setFirst(false);
        // Default message for a session that ends without a more specific result.
        popupMessage = getString(R.string.msg_tryAgain);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the app as being in the background once this screen is destroyed; onResume clears
        // it on the path coming from login.
        SharedManager.fromBackground = true;
    }

    /**
     * Two entry paths lead to the same setup. When the intent's extras name LoginActivity.TAG as
     * preActivity, the intent is replaced with an empty one so later resumes take the second path,
     * and only Bluetooth is checked; otherwise certi(this) must pass as well. Setup then binds
     * views, loads keys, wires listeners, installs the BLE listener and starts push registration
     * while the push state is still 0.
     */
    @Override
    protected void onResume() {
        Bundle bd = getIntent().getExtras();
        if (bd != null && LoginActivity.TAG.equals(bd.getString("preActivity", ""))) {
            setIntent(new Intent());
            SharedManager.fromBackground = false;
            //블루투스 체크
            if (checkBluetooth()) {
                initView();
                initData();
                setListener();
                initUnionBLeConnectManager();
                // Push state 0 means registration has not been tried; setToken stores 1 on success
                // and 2 on failure, and the retry dialog's cancel stores 2, so either value stops
                // further automatic attempts here.
                if (SharedManager.getPushState() == 0) {
                    gcm = GoogleCloudMessaging.getInstance(this);
                    registerInBackground();
                }
            }
        } else if (certi(this) && checkBluetooth()) {
            initView();
            initData();
            setListener();
            initUnionBLeConnectManager();
            if (SharedManager.getPushState() == 0) {
                gcm = GoogleCloudMessaging.getInstance(this);
                registerInBackground();
            }
        }

        super.onResume();
    }

    /**
     * Stops the loading animation, hides the loading layout, clears mIsChecking, re-enables the UI
     * and hands BLE events to SharedManager's background listener; the activity's own listener
     * comes back only through initUnionBLeConnectManager in a later onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mDoorOpenAnimation != null) {
            mDoorOpenAnimation.stop();
        }
        mIsChecking = false;
        if (mRlDoorLoagingLayout != null) {
            mRlDoorLoagingLayout.setVisibility(View.GONE);
        }
        // If onPause runs before initView has bound the views, uiClickable hits null fields and
        // the exception is caught here.
        try {
            uiClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedManager.setBackgroundVirdiBLeListener();
    }

    /**
     * Binds the views the rest of the screen uses and picks the logo by
     * SharedManager.isVirdiApp(); it must run before initData, which sets the list adapter and
     * calls uiClickable.
     */
    void initView() {
        if (SharedManager.isVirdiApp()) {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        } else {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
        }

        mRlPhoneLayout = findViewById(R.id.rlDoorLoadingLayout);

        // 애니메이션 처리
        mRlDoorLoagingLayout = findViewById(R.id.rlDoorLoadingLayout);
        mIvDoorLoading = findViewById(R.id.ivDoorLoging);
        // The background is an animation-list resource, so getBackground returns the
        // AnimationDrawable that tryOpen starts and disconnecetTerminal and onPause stop.
        mIvDoorLoading.setBackgroundResource(R.anim.open_door_anim);
        mDoorOpenAnimation = (AnimationDrawable) mIvDoorLoading.getBackground();

        lvKeyList = findViewById(R.id.lvKeyList);

        btn_sync = findViewById(R.id.btn_sync);
        btnInfo = findViewById(R.id.btnInfo);
        btnEditNickname = findViewById(R.id.btnEditNickname);
        ivReader0 = findViewById(R.id.ivReader0);
    }

    /**
     * Builds the card list from the key database and scrolls to the selected key. With no stored
     * keys the list is [EMPTY, NO_CARD, EMPTY]; with n keys it is [EMPTY, key 1 … key n, EMPTY].
     * It also recreates the Bluetooth adapter, timeout handlers and scan callbacks and unlocks the
     * UI.
     */
    void initData() {
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // For a 1920-pixel-high display this gives 960.
        screenHalfHeight = dm.heightPixels / 2;

        /**
         * mobilekey를 리스트에 불러와서 저장
         */
        mobileKeyList = SharedManager.getMobileKeyDBHelper().getAllMobileKey();
        // mobileKey 갯수에 따라 앞뒤에 카드 모양 View 추가
        switch (mobileKeyList.size()) {
            // Case 0 falls through to the empty case 1, so a single NO_CARD placeholder is added
            // only when the database has no keys.
            case 0:
                mobileKeyList.add(new MobileKeyVo(MobileKeyVo.NO_CARD));
            case 1:
        }
        // With a blank card at each end the list always has at least three entries, the minimum
        // below which gotoScroll, autoScroll and the centre-finding methods do nothing.
        mobileKeyList.add(0, new MobileKeyVo(MobileKeyVo.EMPTY_CARD)); // 항상 앞에 빈카드 추가
        mobileKeyList.add(new MobileKeyVo(MobileKeyVo.EMPTY_CARD)); // 항상 끝에 빈카드 추가

        // The adapter receives cardHandler so each card can report its position for the centre
        // check.
        keyListadapter = new KeyListAdapter(getApplicationContext(), R.layout.item, mobileKeyList, cardHandler);
        lvKeyList.setAdapter(keyListadapter);

        int selectedKey = -1;
        // Looks for the stored selected key number in the list; if several entries match, the last
        // one wins, and the blank and placeholder cards are skipped because their key number is
        // null.
        for (int i = 0; i < mobileKeyList.size(); i++) {
            if (mobileKeyList.get(i).getKeyno() != null && mobileKeyList.get(i).getKeyno().equals(SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyNo())) {
                // 선택된 카드가 있을 때
                selectedKey = i;
            }
        }

        // With no keys in the database the NO_CARD placeholder at index 1 is centred.
        if (SharedManager.getMobileKeyDBHelper().getAllMobileKeyNo().size() == 0) {
            //key 목록이 없다면
            selectedKey = 1;
        } else if (selectedKey == -1) {
            // Keys but no selected card: the first key, after the leading blank card, is selected.
            SharedManager.getMobileKeyDBHelper().setSelectedMobileKey(mobileKeyList.get(1).getKeyno());
        }

        // 선택된 카드로 이동 기능
        gotoScroll(selectedKey);

        // Recreated on every initData call, so a later initData replaces the scan callbacks and
        // timeout handlers.
        initBluetoothAdapter();
        initScanCallback();

        // Clears processing, which has been true since construction, so touches reach the views.
        uiClickable(true); //버튼
    }

    void setListener() {
        btn_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync();
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        // Snaps after user scrolls only: a touch scroll sets user, and when that scroll reaches
        // SCROLL_STATE_IDLE autoScroll is posted to the list so it runs after the current layout
        // pass.
        lvKeyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (user) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        lvKeyList.post(new Runnable() {
                            @Override
                            public void run() {
                                autoScroll();
                                user = false;
                            }
                        });
                    }
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    if (user == false) {
                        user = true;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleItems = firstVisibleItem;
            }
        });

        // Opens a text dialog prefilled with the selected key's company name; empty input keeps
        // the dialog open with focus on the field, and any other text is sent as the new nickname
        // for the selected key number before the dialog closes. Nothing happens when no key is
        // selected.
        btnEditNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileKeyVo selectedMobileKey = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
                if (selectedMobileKey != null) {
                    String originName = selectedMobileKey.getCompanyname();
                    mUnionDailog = UnionDialogUtil.getEditValueUnionDialog(NewMainActivity.this, originName, new UnionDailog.UnionDialogLoginListener() {
                        @Override
                        public void onUnionDialogLoginListener(final String pPassword, boolean pIsSave) {

                            // pPassword here carries the text typed into the edit dialog.
                            if ("".equals(pPassword)) {
                                mUnionDailog.setFocusToEditText();
                            } else {
                                requestRegNickname(SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyNo(), pPassword);
                                mUnionDailog.hideKeyboard();
                                mUnionDailog.dismiss();
                            }
                        }
                    });

                    mUnionDailog.setLeftButton(getString(R.string.cancle), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mUnionDailog.hideKeyboard();
                            mUnionDailog.dismiss();
                        }
                    });

                    mUnionDailog.show();

                    // Focus goes to the text field only after show(), once the dialog's views
                    // exist.
                    mUnionDailog.findViewById(R.id.edPassword).requestFocus();
                }
            }
        });
    }

    /**
     * While processing is true each event is turned into ACTION_CANCEL before dispatch, so views
     * that already saw a press drop it, and true is returned so the gesture counts as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (processing) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onTopBarRightClick(View v) {

    }

    @Override
    protected void onTopBarLeftClick(View v) {

    }

    /**
     * Result of the Bluetooth enable prompt from checkBluetooth: a cancel closes the screen, while
     * acceptance lets the next onResume pass the Bluetooth check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 블루투스 켜기 요청을 취소하면 종료
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scrolls the card with the given list position to the screen centre in two steps:
     * setSelection brings that row to the top, then a posted runnable, which runs after layout,
     * finds the visible card whose tvKeyPosition text equals the position and scrolls by the
     * distance from its midpoint to screenHalfHeight.
     */
    void gotoScroll(final int keyPosition) {
        lvKeyList.setSelection(keyPosition);
        lvKeyList.post(new Runnable() {
            public void run() {
                int gap = 0;
                if (mobileKeyList.size() >= 3) {
                    int[] xy = new int[2];

                    // Loops up to the list size while getChildAt covers only visible rows; indices
                    // past the visible children return null and are skipped.
                    for (int i = 0; i < mobileKeyList.size(); i++) {
                        RelativeLayout cardParent = (RelativeLayout) lvKeyList.getChildAt(i);
                        if (cardParent != null) {
                            RelativeLayout card = (RelativeLayout) cardParent.getChildAt(0);
                            if (card != null) {
                                for (int j = 0; j < card.getChildCount(); j++) {
                                    if (card.getChildAt(j).getId() == R.id.tvKeyPosition) {
                                        if (("" + keyPosition).equals(((TextView) card.getChildAt(j)).getText().toString())) {
                                            card.getLocationInWindow(xy);
                                            int position = xy[1] + card.getHeight() / 2;
                                            // A card midpoint at 1300 with screenHalfHeight 960
                                            // gives gap 340, a 340-pixel downward scroll; a
                                            // negative gap scrolls up.
                                            gap = position - screenHalfHeight;
                                            Log.d("TAG", "gap : " + gap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // If no visible card matched, gap stays 0 and the list does not move.
                lvKeyList.smoothScrollBy(gap, 200);
            }
        });
    }

    /**
     * 스크롤이 멈춘 시점에 가운데에 있는 카드를 찾기 위해 사용됨.
     */
    int findCenterCardPosition() {
        // Returns the index among the list's visible children, not the adapter position, of the
        // card whose midpoint is closest to screenHalfHeight, or -1 when the list has fewer than
        // three entries or no child is visible; -1 in gap serves as the not-yet-set marker.
        int cardPosition = -1;
        if (mobileKeyList.size() >= 3) {
            int gap = -1;
            int[] xy = new int[2];

            for (int i = 0; i < mobileKeyList.size(); i++) {
                RelativeLayout cardParent = (RelativeLayout) lvKeyList.getChildAt(i);
                if (cardParent != null) {
                    RelativeLayout card = (RelativeLayout) cardParent.getChildAt(0);
                    if (card != null) {
                        card.getLocationInWindow(xy);
                        int position = xy[1] + card.getHeight() / 2;
                        int temp = position - screenHalfHeight;
                        Log.d("TAG", "gap : " + temp);

                        if (gap == -1 || Math.abs(temp) < Math.abs(gap)) {
                            gap = temp;
                            cardPosition = i;
                        }
                    }
                }
            }
        }
        return cardPosition;
    }

    /**
     * 손으로 스크롤 하지 않아도 카드간 중앙에 노출되도록 스크롤
     */
    void autoScroll() {
        // Scrolls so the visible real card nearest the centre lines up with screenHalfHeight;
        // cards tagged EMPTY_CARD are never candidates. For example offsets of -220 and 180 pick
        // 180 and scroll 180 pixels over 200 ms.
        if (mobileKeyList.size() >= 3) {
            int gap = -1;
            int[] xy = new int[2];

            for (int i = 0; i < lvKeyList.getChildCount(); i++) {
                RelativeLayout cardParent = (RelativeLayout) lvKeyList.getChildAt(i);
                if (cardParent != null) {
                    RelativeLayout card = (RelativeLayout) cardParent.getChildAt(0);
                    if (card != null) {
                        if (!card.getTag().equals(MobileKeyVo.EMPTY_CARD)) {
                            card.getLocationInWindow(xy);
                            int position = xy[1] + card.getHeight() / 2;
                            int temp = position - screenHalfHeight;
                            Log.d("TAG", "gap : " + temp);

                            if (gap == -1 || Math.abs(temp) < Math.abs(gap)) {
                                gap = temp;
                            }
                        }
                    }

                }
            }
            lvKeyList.smoothScrollBy(gap, 200);
        }

        // 가운데 카드의 keyno 를 selectedMobileKey 로 설정
        lvKeyList.post(new Runnable() {
            public void run() {
                String keyNo = "-1";
                RelativeLayout card = findCenterCardView();
                for (int i = 0; i < card.getChildCount(); i++) {
                    if (card.getChildAt(i).getId() == R.id.tvKeyNo) {
                        keyNo = ((TextView) card.getChildAt(i)).getText().toString();
                    }
                }

                Log.e(TAG, "selectedKey : " + keyNo);
                SharedManager.getMobileKeyDBHelper().setSelectedMobileKey(keyNo);
            }
        });
    }

    /**
     * 스크롤후 화면 중앙에 있는 카드 View 를 반환한다.
     */
    RelativeLayout findCenterCardView() {
        // Same nearest-midpoint search as findCenterCardPosition but returns the card view itself,
        // or null with fewer than three entries; autoScroll uses it to choose the selected key and
        // disconnecetTerminal to play the eject animation.
        RelativeLayout selectedCard = null;
        if (mobileKeyList.size() >= 3) {
            int gap = -1;
            int[] xy = new int[2];

            for (int i = 0; i < mobileKeyList.size(); i++) {
                RelativeLayout cardParent = (RelativeLayout) lvKeyList.getChildAt(i);
                if (cardParent != null) {
                    RelativeLayout card = (RelativeLayout) cardParent.getChildAt(0);
                    if (card != null) {
                        card.getLocationInWindow(xy);
                        int position = xy[1] + card.getHeight() / 2;
                        int temp = position - screenHalfHeight;
                        Log.d("TAG", "gap : " + temp);

                        if (gap == -1 || Math.abs(temp) < Math.abs(gap)) {
                            gap = temp;
                            selectedCard = card;
                        }
                    }
                }
            }
        }
        return selectedCard;
    }

    /**
     * 블루투스를 지원하는지?
     * 블루투스 기능이 켜져있는지 확인
     */
    private boolean checkBluetooth() {
        // Returns true only when the device has BLE, an adapter exists and it is switched on; a
        // missing feature or adapter shows a toast, and a disabled adapter starts the enable
        // prompt whose result reaches onActivityResult.
        boolean rtn = false;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.ble_not_supported),
                    Toast.LENGTH_SHORT).show();
        } else {
            //BluetoothAdapter 받는법
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter vBluetoothAdapter = bluetoothManager.getAdapter();
            if (vBluetoothAdapter == null) {
                Toast.makeText(this, getResources().getString(R.string.ble_not_supported),
                        Toast.LENGTH_SHORT).show();

            } else if (!vBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            } else {
                rtn = true;
            }
        }
        return rtn;
    }

    /***********************************************************
     * Ble 관련 함수들
     *********************************/
    private void initBluetoothAdapter() {
        // The three Handlers are created on the calling thread, the main thread here, so the
        // timeout runnables posted to them run there.
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        //스캔 제한 시간
        mScanTimeoutHandler = new Handler();

        mConnectTimeoutHandler = new Handler();

        mDisconnectTimeoutHandler = new Handler();
    }

    /**
     * 버튼 클릭 이벤트 활성/비활성 처리.
     *
     * @param pIsClickable
     */
    private void uiClickable(boolean pIsClickable) {
        // processing is the inverse of pIsClickable, so disabling the buttons also makes
        // dispatchTouchEvent cancel every touch on the screen.
        processing = !pIsClickable;
        lvKeyList.setClickable(pIsClickable);
        btnInfo.setClickable(pIsClickable);
        btnEditNickname.setClickable(pIsClickable);
        btn_sync.setClickable(pIsClickable);
    }

    /**
     * Installs this activity's BLE listener on the shared connection manager, replacing whatever
     * listener onPause installed; callbacks drive the open-door sequence and the cleanup.
     */
    private void initUnionBLeConnectManager() {
        SharedManager.mVirdiBleConnectManager.setVirdiBLeListener(new VirdiBLeListener() {
            @Override
            public void onDeviceConnected() {
                Log.e(TAG, "onDeviceConnected");
                Log.e(TAG, "Connect Timeout Stop");
                mConnectTimeoutHandler.removeCallbacks(mConnectTimoutRunnable);

                // The build-wide encryption type picks the path: ECDH sends our ECC public key and
                // waits for command 215 in mHandler, while SHA1 builds and sends the open request
                // at once through open().
                switch (SharedManager.ENCRYPTION_TYPE) {
                    case SharedManager.ENCRYPTION_TYPE_ECDH:
                        //연결이 되었으니 문열기전 암호화 키교환 해야 함.
                        virdiEncryption = new VirdiEncryption();
                        byte[] key = virdiEncryption.getECCPublickey();
                        ArrayList<VirdiBLeBuffer> data = VirdiBLeProtocol.setEncryption(key);
                        SharedManager.mVirdiBleConnectManager.sendData(data);
                        break;
                    case SharedManager.ENCRYPTION_TYPE_SHA1:
                        open();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onResponse(byte[] pData) {
                Log.e(TAG, "onResponse");
                //데이터 응답이 올떄 실행 함.
                Message msg = Message.obtain();
                msg.obj = pData;
                mHandler.sendMessage(msg);
            }

            // Any transport error ends the session with whatever popupMessage is current,
            // msg_tryAgain by default.
            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "onError : " + errorCode);
                requestDisconnectTerminal();
            }

            // Cancels both timeouts before cleaning up so neither runnable runs
            // disconnecetTerminal again afterwards.
            @Override
            public void onDeviceDisconnected() {
                Log.e(TAG, "onDeviceDisconnected");

                mConnectTimeoutHandler.removeCallbacks(mConnectTimoutRunnable);
                Log.e(TAG, "Connect Timeout Stop");
                mDisconnectTimeoutHandler.removeCallbacks(mDisconnectTimoutRunnable);
                Log.e(TAG, "Disconnect Timeout Stop");
                disconnecetTerminal();
            }
        });
    }

    /**
     * Cancels the connect timeout, then asks the manager to disconnect; when that call returns
     * true the cleanup waits for onDeviceDisconnected or the 3-second timeout, and when it returns
     * false the cleanup runs at once.
     */
    private void requestDisconnectTerminal() {
        mConnectTimeoutHandler.removeCallbacks(mConnectTimoutRunnable);
        if (SharedManager.mVirdiBleConnectManager.disconnect()) {
            mDisconnectTimeoutHandler.postDelayed(mDisconnectTimoutRunnable, DISCONNECT_PERIOD);
            Log.e(TAG, "Disconnect Timeout Start");
        } else {
            disconnecetTerminal();
        }
    }

    /**
     * Common end of every door-opening session: releases the matching guard, hides the loading
     * overlay, unlocks the UI, resets the connection state, shows popupMessage as a dialog, ejects
     * the centred card and restores the default message.
     */
    private void disconnecetTerminal() {
        matching = false;
        dismissLoadingDailog();
        // 로딩 Layout 제거용
        mRlDoorLoagingLayout.setVisibility(View.GONE);
        uiClickable(true);
        mDoorOpenAnimation.stop();
        mIsChecking = false;
        mConnectIndex = -1;
        mStateValue = STATE_DISCONNECTED;
        // The previous result dialog is dismissed first so at most one is showing.
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        // Success gets a dialog that closes itself after Toast_PERIOD; any other message gets a
        // dialog closed by its button.
        if (popupMessage.equals(getString(R.string.does_open_door))) {
            resultDialog = UnionDialogUtil.getNotiDialog(NewMainActivity.this, getString(R.string.does_open_door));
            resultDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resultDialog.dismiss();
                }
            }, Toast_PERIOD);
        } else {

            resultDialog = UnionDialogUtil.getNotiUnionDialog(NewMainActivity.this, popupMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultDialog.dismiss();
                }
            });
            resultDialog.show();
        }

        Animation translateAni = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ani_ejectcard);
        // Ejects whichever card is now nearest the centre, which is the inserted card as long as
        // the list has not moved.
        findCenterCardView().startAnimation(translateAni);
        ivReader0.setBackgroundResource(R.drawable.cardreader00);
        // Resetting here means the next session starts from the try-again message.
        popupMessage = getString(R.string.msg_tryAgain);
    }


    /**
     * SHA-1 path of the open request: two random bytes from SecureRandom go into getSha1Key to
     * make the AES key, the payload is the decoded mobile key plus a user packet laid out as in
     * mHandler's 215 branch, and the ciphertext is sent together with the two random bytes.
     */
    void open() {
        byte[] randomValue = new byte[2];
        SecureRandom r = new SecureRandom();
        r.nextBytes(randomValue);

        virdiEncryption = new VirdiEncryption();
        byte[] secretKey = virdiEncryption.getSha1Key(randomValue);

        byte[] mobilekey = Base64.decode(mMoblieKey, Base64.DEFAULT);
        //Data 합치기
        byte[] extraData;
        String phoneNumber = SharedManager.getAccount().getMobile();
        // The branch choice and the user id encodings are the same as in mHandler: 20 characters
        // use UserPacketforNitgen with a zero-terminated 21-byte id, other ids use
        // UserPacketforVirdi with four bytes.
        if (mUserID.length() == 20) {
            // nitgen
            UserPacketforNitgen userPacketforNitgen = new UserPacketforNitgen();
            userPacketforNitgen.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
            userPacketforNitgen.setPhone(phoneNumber);
            byte[] userId = new byte[21];
            byte[] temp = mUserID.getBytes();
            System.arraycopy(temp, 0, userId, 0, temp.length);
            userId[20] = 0x00;

            userPacketforNitgen.setUID(userId);

            extraData = new byte[mobilekey.length + userPacketforNitgen.getBytes().length];
            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
            System.arraycopy(userPacketforNitgen.getBytes(), 0, extraData, mobilekey.length, userPacketforNitgen.getBytes().length);
        } else {
            // virdi
            // UID 가 0xFFFFFFFF 인 경우 예외처리
            if ("FFFFFFFF".equals(mUserID.toUpperCase())) {
                UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                userPacketforVirdi.setPhone(phoneNumber);
                byte[] userId = new byte[4];
                userId[0] = (byte) 0xff;
                userId[1] = (byte) 0xff;
                userId[2] = (byte) 0xff;
                userId[3] = (byte) 0xff;

                userPacketforVirdi.setUID(userId);

                extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
                System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
            } else {
                UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                userPacketforVirdi.setPhone(phoneNumber);
                byte[] userId = intToByteArray(Integer.valueOf(mUserID));

                userPacketforVirdi.setUID(userId);

                extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
                System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
            }
        }

        //Extra data 암호화
        int encryptionenDataSize;
        if (extraData.length % 16 == 0) {
            encryptionenDataSize = extraData.length;
        } else {
            encryptionenDataSize = (extraData.length / 16 + 1) * 16;
        }
        byte[] encryptionedData = new byte[encryptionenDataSize];
        try {
            encryptionedData = virdiEncryption.getAesEencyptionData(extraData, //data
                    secretKey, //secret key
                    encryptionedData); //암호화된 buffer
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Open door protocol 만들기
        ArrayList<VirdiBLeBuffer> data = VirdiBLeProtocol.getOpenDoorProtocolForSHA1(encryptionedData, randomValue);
        SharedManager.mVirdiBleConnectManager.sendData(data);
    }

    /**
     * Encodes an int as four little-endian bytes: 1234 (0x04D2) gives D2 04 00 00 and -1 gives FF
     * FF FF FF.
     */
    public static byte[] intToByteArray(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    /**
     * Registers with GCM on a background thread using the sender id for this app variant; a null,
     * empty or failing registration yields "". onPostExecute runs on the main thread, sending a
     * non-empty id to setToken and otherwise showing a retry or cancel dialog.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    String regid = "";
                    if (SharedManager.isVirdiApp()) {
                        regid = gcm.register(SENDER_ID_V);
                    } else {
                        regid = gcm.register(SENDER_ID_N);
                    }
                    msg = regid;

                    if (regid == null || "".equals(regid)) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    msg = "";
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.e(TAG, "PUSH id : " + msg);

                if ("".equals(msg)) {
                    if (resultDialog != null && resultDialog.isShowing()) {
                        resultDialog.dismiss();
                        resultDialog = null;
                    }
                    resultDialog = UnionDialogUtil.getNotiTwoButtonUnionDialog(NewMainActivity.this, getString(R.string.msg_push_register), null);
                    resultDialog.setLeftButton(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry starts a fresh background registration; the dialog is
                            // dismissed after the new task is started.
                            registerInBackground();
                            resultDialog.dismiss();
                        }
                    });
                    resultDialog.setRigntButton(getString(R.string.cancle), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel stores push state 2 so onResume stops attempting
                            // registration.
                            SharedManager.setPushState(2);
                            resultDialog.dismiss();
                        }
                    });
                    resultDialog.show();
                } else {
                    setToken(msg);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Registers the push token with the server under the platform code "ADR", first obtaining an
     * access token when none is stored. A 401 or 501 before a fresh token clears the token and
     * retries, a 502 refreshes the token and retries, and other errors show a mapped message; sync
     * and requestRegNickname follow the same rules.
     */
    void setToken(final String pushToken) {
        showNetworkLoading();
        if ("".equals(SharedManager.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    JSONObject vJsonObject;
                    try {
                        vJsonObject = new JSONObject((String) response);
                        // getString throws when access_token is missing, which lands in the
                        // JSONException branch and shows the "-1" server error.
                        TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));

                        SharedManager.setToken(tokenVo);
                        // Marks that the next call uses a token just issued, so a 401 or 501 on it
                        // is shown as an error instead of triggering another token fetch.
                        freshToken = true;
                        // Re-entry is posted to the main looper because it shows the loading view
                        // and reads shared state from the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setToken(pushToken);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                        }
                    });
                }
            });
        } else {

            new UnionServerManager().requestRegPush2(SharedManager.getToken().getAccess_token(), SharedManager.getAccount().getCountry(), SharedManager.getAccount().getMobile(), "ADR", pushToken, new UnionServerManager.UnionServerManagerListener() {

                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    // State 1 stops onResume from registering again.
                    SharedManager.setPushState(1);
                }

                @Override
                public void onErrorResponse(final String error) {
                    dismissLoadingDailog();
                    // State 2 is stored before the error is examined, so every failed registration
                    // stops automatic attempts in onResume even when a retry follows.
                    SharedManager.setPushState(2);
                    // Example: a first 401 with freshToken false clears the token; the retry
                    // fetches a new one and sets freshToken, so a second 401 falls through to the
                    // error dialog instead of looping.
                    if (("401".equals(error) || "501".equals(error)) && !freshToken) {
                        // auth_token 재발급
                        SharedManager.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                setToken(pushToken);
                            }
                        });
                    } else if ("502".equals(error)) {
                        //refresh _token 발급
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissLoadingDailog();
                                JSONObject vJsonObject;
                                try {
                                    vJsonObject = new JSONObject((String) response);
                                    // optString leaves access_token as "" when the refresh reply
                                    // lacks it, and the retried call then takes the
                                    // fetch-new-token branch.
                                    TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));

                                    SharedManager.setToken(tokenVo);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setToken(pushToken);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "-1"));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(final String error) {
                                dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                                    }
                                });
                            }
                        });
                    } else {
                        // Clears the fresh-token mark so a later 401 or 501 may trigger one more
                        // token reissue.
                        freshToken = false;
                        // 나머지 오류 코드는 그대로 보여 주자
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Keeps a single message dialog: any mUnionDailog still showing, including the nickname
     * editor, is dismissed first, and the new dialog is not shown once the activity is finishing.
     */
    private void showDialog(String pMessage) {
        if (mUnionDailog != null && mUnionDailog.isShowing()) {
            mUnionDailog.dismiss();
            mUnionDailog = null;
        }
        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(NewMainActivity.this, pMessage, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUnionDailog.dismiss();
            }
        });
        if (!isFinishing())
            mUnionDailog.show();
    }

    /**
     * Sends the locally stored key numbers to the server and replaces the local key table with the
     * server's list, then rebuilds the screen through onResume and shows a completion message 210
     * ms later. Token handling matches setToken.
     */
    void sync() {
        showNetworkLoading();
        if ("".equals(SharedManager.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    JSONObject vJsonObject;
                    try {
                        vJsonObject = new JSONObject((String) response);
                        TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));

                        SharedManager.setToken(tokenVo);
                        freshToken = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sync();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                        }
                    });
                }
            });
        } else {
            // Joins key numbers with commas: ["12", "15", "20"] becomes "12,15,20", and an empty
            // table sends "".
            String keylist = "";
            List<String> keyno = SharedManager.getMobileKeyDBHelper().getAllMobileKeyNo();
            for (String str : keyno) {
                if ("".equals(keylist)) {
                    keylist = str;
                } else {
                    keylist += ("," + str);
                }
            }

            new UnionServerManager().requestSync(SharedManager.getToken().getAccess_token(), keylist, SharedManager.getAccount().getCountry(), SharedManager.getAccount().getMobile(), SharedManager.getDeviceStringId(), new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject result = new JSONObject((String) response);

                        // The list field is a JSON array encoded as a string; when it is missing,
                        // "" fails to parse and the catch below shows server error "999".
                        String list = result.optString("list", "");
                        JSONArray reissueArray = new JSONArray(list);
                        // 저장된 키를 모두 지우고 서버 목록으로 다시 채운다.
                        SharedManager.getMobileKeyDBHelper().deleteAllMobileKey(false);

                        if (reissueArray.length() != 0) {
                            for (int i = 0; i < reissueArray.length(); i++) {
                                JSONObject jsonObject = reissueArray.getJSONObject(i);
                                // Each field defaults to "" when absent; the constructor's
                                // parameter order differs from the JSON names, so terminalname is
                                // passed in the site-code slot.
                                MobileKeyVo mobileKeyVo = new MobileKeyVo(
                                        jsonObject.optString("keyno", ""), //String keyno,
                                        jsonObject.optString("key", ""), //String mobilekey,
                                        jsonObject.optString("terminalname", ""), //String sitecode,
                                        jsonObject.optString("compname", ""), //String companyname,
                                        jsonObject.optString("userid", ""), //String userid,
                                        jsonObject.optString("issuecount", ""), //String issuecount,
                                        jsonObject.optString("bvaliddt", ""), //String bvaliddt,
                                        jsonObject.optString("evaliddt", ""), //String evaliddt,
                                        jsonObject.optString("keytype", ""), //String keytype,
                                        jsonObject.optString("blename", "")); //String bleName
                                SharedManager.getMobileKeyDBHelper().addMobileKey(mobileKeyVo);
                            }

                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Calling onResume directly reruns the certificate and Bluetooth
                                // checks and rebuilds the card list from the refreshed database
                                // before the completion dialog appears.
                                onResume();
                                lvKeyList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(getString(R.string.msg_complete_sync));
                                    }
                                }, 210);
                            }
                        });

                    } catch (Exception e1) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "999"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    dismissLoadingDailog();
                    if (("401".equals(error) || "501".equals(error)) && !freshToken) {
                        // auth_token 재발급
                        SharedManager.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                sync();
                            }
                        });
                    } else if ("502".equals(error)) {
                        //refresh _token 발급
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissLoadingDailog();
                                JSONObject vJsonObject;
                                try {
                                    vJsonObject = new JSONObject((String) response);
                                    TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));

                                    SharedManager.setToken(tokenVo);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sync();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "-1"));
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onErrorResponse(final String error) {
                                dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                                    }
                                });
                            }
                        });
                    } else {
                        freshToken = false;
                        // 나머지 오류 코드는 그대로 보여 주자
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Sends a new nickname for a key with the same token retry rules as setToken, then stores it
     * locally as the key's company name; exactly one updated row rebuilds the list through
     * initData, and anything else shows the edit-failed message.
     */
    void requestRegNickname(final String keyno, final String nickname) {
        showNetworkLoading();
        if ("".equals(SharedManager.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    JSONObject vJsonObject;
                    try {
                        vJsonObject = new JSONObject((String) response);
                        TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));

                        SharedManager.setToken(tokenVo);
                        freshToken = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestRegNickname(keyno, nickname);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                        }
                    });
                }
            });
        } else {
            new UnionServerManager().requestRegNickname(SharedManager.getToken().getAccess_token(), nickname, keyno, SharedManager.getAccount().getCountry(), SharedManager.getAccount().getMobile(), new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        // The local update runs only after the server accepted the change, so a
                        // server error leaves the stored name unchanged.
                        int updateResult = SharedManager.getMobileKeyDBHelper().updateCompname(keyno, nickname);
                        if (updateResult == 1) {

                            //list 다시 가져오기
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    initData();
                                }
                            });

                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    showDialog(getString(R.string.msg_failEdit));
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(getString(R.string.msg_failEdit));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    dismissLoadingDailog();
                    if (("401".equals(error) || "501".equals(error)) && !freshToken) {
                        // auth_token 재발급
                        SharedManager.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                requestRegNickname(keyno, nickname);
                            }
                        });
                    } else if ("502".equals(error)) {
                        //refresh _token 발급
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissLoadingDailog();
                                JSONObject vJsonObject;
                                try {
                                    vJsonObject = new JSONObject((String) response);
                                    TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));

                                    SharedManager.setToken(tokenVo);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestRegNickname(keyno, nickname);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, "-1"));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(final String error) {
                                dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                                    }
                                });
                            }
                        });
                    } else {
                        freshToken = false;
                        // 나머지 오류 코드는 그대로 보여 주자
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NewMainActivity.this, error));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Back does nothing while the door-opening overlay is visible, so a session cannot be left
     * halfway.
     */
    @Override
    public void onBackPressed() {
        //open loading 이미지 띄워졌을때 백버튼 막기
        if (mRlDoorLoagingLayout == null || mRlDoorLoagingLayout.getVisibility() != View.VISIBLE)
            super.onBackPressed();
    }

    @Override
    public CharSequence getTopbarTitle() {
        return null;
    }

    /**
     * 블루투스가 켜져 있으면 리더기 검색을 시작한다.
     */
    private void tryOpen() {
        // 블루투스가 꺼져 있으면 onResume 으로 다시 확인
        if (!SharedManager.checkBluetooth()) {
            onResume();
        } else {
            if (mIsChecking == false) {
                mRlDoorLoagingLayout.setVisibility(View.VISIBLE);
                mDoorOpenAnimation.start();
                scanLeDevice(true);
            }
        }
    }

    /**
     * Starting posts the 3-second scan timeout, marks the state as scanning and begins a scan;
     * below API 21 it is unfiltered, from API 21 it keeps only devices advertising RX_SERVICE_UUID
     * in low-latency mode. Stopping cancels the timeout, marks the state disconnected and stops
     * the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                mScanTimeoutHandler.postDelayed(mScanTimoutRunnable, SCAN_PERIOD);
                mStateValue = STATE_SCANNING;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                Log.e(TAG, "LOLLIPOP Under");
            } else {
                if (mScanTimeoutHandler != null) {
                    mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                }
                mStateValue = STATE_DISCONNECTED;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            if (enable) {
                mScanTimeoutHandler.postDelayed(mScanTimoutRunnable, SCAN_PERIOD);
                mStateValue = STATE_SCANNING;
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(VirdiGattAttributes.RX_SERVICE_UUID)).build();
                List<ScanFilter> filterList = new ArrayList<ScanFilter>();
                filterList.add(filter);
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filterList, settings, scanCallback);

                Log.e(TAG, "LOLLIPOP Over");
            } else {
                if (mScanTimeoutHandler != null) {
                    mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                }
                mStateValue = STATE_DISCONNECTED;
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }

        }
    }

    /**
     * Only the callback matching the running API level is created; scanLeDevice and
     * mScanTimoutRunnable pick the same branch.
     */
    private void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initCallbackLollipop();
        } else {
            initScanCallbackSupport();
        }
    }

    /* 21 미만 */
    void initScanCallbackSupport() {
        // Handles results of the pre-API-21 scan: the first result takes the matching guard and,
        // if it matches the selected key, stops the scan and posts the connect to the main looper;
        // a non-matching result releases the guard for the next one.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Maps RSSI onto 0..100 taking -127 dBm as 0 and -20 dBm as 100: -60 gives (100 ×
                // 67) / 147 = 45.
                int signalLevelInPercent = (int) ((100.0f * (127.0f + rssi)) / (127.0f + 20.0f));
                mConnectIndex = 0;
                if (!matching) {
                    matching = true;
                    if (mIsChecking == false && getMobileKey(device.getAddress(), device.getName(), rssi, scanRecord)) {
                        mStateValue = STATE_CONNECTING;
                        mIsChecking = true;
                        scanLeDevice(false);
                        mTerminalMacAddress = device.getAddress();

                        // The scan timeout is removed on the main looper, where it was posted,
                        // before connecting; connectTerminal starts the connect timeout.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                                connectTerminal();
                            }
                        });
                    } else {
                        matching = false;
                    }
                }
            }
        };
    }

    /* 21 이상 */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initCallbackLollipop() {

        // Same matching as the pre-API-21 callback, fed from ScanResult; the raw advertisement
        // bytes come from getScanRecord for name lookup.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {

                int signalLevelInPercent = (int) ((100.0f * (127.0f + result.getRssi())) / (127.0f + 20.0f));
                mConnectIndex = 0;
                if (!matching) {
                    matching = true;
                    {
                        if (mIsChecking == false && getMobileKey(result.getDevice().getAddress(), result.getDevice().getName(), result.getRssi(), result.getScanRecord().getBytes())) {
                            mStateValue = STATE_CONNECTING;
                            mIsChecking = true;
                            scanLeDevice(false);
                            mTerminalMacAddress = result.getDevice().getAddress();

                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                                    connectTerminal();
                                }
                            });
                        } else {
                            matching = false;
                        }
                    }
                }
                super.onScanResult(callbackType, result);
            }
        };
    }

    /**
     * Decides whether a scanned device belongs to the selected key and, on a match, copies that
     * key's mobile key, user id, issue count and key number into the fields. A match needs a name
     * that contains the key's terminal name or equals its BLE name, ignoring case, and a signal
     * above SharedManager.getRssi(). Any exception, such as no selected key, returns false.
     */
    private synchronized boolean getMobileKey(String pMac, String pName, int rssi, byte[] scanRecord) {
        boolean flag = false;
        try {

            MobileKeyVo selectedMobileKeyVo = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
            String vName = selectedMobileKeyVo.getTerminalname();
            String vBLEName = selectedMobileKeyVo.getBlename(); //BLE Device name
            VirdiBLeAdvertisedData badata = VirdiBLeDataUtil.parseAdertisedData(scanRecord);

            if (pName == null) {
                // Some devices report no name in the scan, so the name parsed from the
                // advertisement data is used instead.
                pName = badata.getName();
            }

            // Log level by signal band: -70 logs verbose, -78 info, -82 debug, and -85 or weaker
            // error.
            if (rssi > -75) {
                Logger.verbose(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            } else if (rssi > -80) {
                Logger.info(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            } else if (rssi > -85) {
                Logger.debug(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            } else {
                Logger.error(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            }

            // Example: a device named "DOOR_A1" matches a key whose terminal name is "door_a"
            // because the upper-cased name contains "DOOR_A".
            if ((pName.toUpperCase().contains(vName.toUpperCase()) || pName.toUpperCase().equals(vBLEName.toUpperCase()))) {
                if (rssi > SharedManager.getRssi()) {
                    mMoblieKey = selectedMobileKeyVo.getMobilekey();
                    mUserID = selectedMobileKeyVo.getUserid();
                    mIssueCount = selectedMobileKeyVo.getIssuecount();
                    mMobileKeyNo = selectedMobileKeyVo.getKeyno();
                    // "-1" later encodes as FF FF FF FF through intToByteArray, the same bytes
                    // sent for the "FFFFFFFF" id.
                    if (mUserID.equals("ffffffff") || "0".equals(selectedMobileKeyVo.getKeytype())) {
                        mUserID = "-1";
                    }
                    Log.e(TAG, "try connect Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName);
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Reloads the selected key's fields, since the selection may have changed after the scan
     * matched, starts the 60-second connect timeout and connects to the recorded address; a
     * refused connect ends the session at once through requestDisconnectTerminal, which also
     * cancels that timeout.
     */
    private void connectTerminal() {
        // 리더 검색 후 선택된 mobilekey 로 다시 설정
        MobileKeyVo selectedMobileKeyVo = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
        mMoblieKey = selectedMobileKeyVo.getMobilekey();
        mUserID = selectedMobileKeyVo.getUserid();
        mIssueCount = selectedMobileKeyVo.getIssuecount();
        mMobileKeyNo = selectedMobileKeyVo.getKeyno();
        if (mUserID.equals("ffffffff") || "0".equals(selectedMobileKeyVo.getKeytype())) {
            mUserID = "-1";
        }

        // The timeout is posted before connect() so a connection that never reports back still
        // ends the session.
        mConnectTimeoutHandler.postDelayed(mConnectTimoutRunnable, CONNECT_PERIOD);
        Log.e(TAG, "Connect Timeout Start");
        if (SharedManager.mVirdiBleConnectManager.connect(mTerminalMacAddress)) {
            Log.e(TAG, "Connect Ok");
        } else {
            Log.e(TAG, "Connect Failure");
            requestDisconnectTerminal();
        }
    }
}
