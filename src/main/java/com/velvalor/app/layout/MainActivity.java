/*
 * Runs the key screen: a vertical list of stored mobile keys that snaps the nearest card to the
 * list's middle and saves it as the selected key, plus buttons to sync keys with the server, open
 * an info screen and rename the selected key. A CARD_HANDLER message for a card lying in the
 * reader band starts an open attempt. MainHandler delays OPEN_HANDLER, tryOpen starts a BLE scan,
 * getMobileKey matches result names against the selected key, and CONNECT_HANDLER leads to
 * connectTerminal. Once connected, openTheDoor sends an encrypted open request, and mHandler
 * answers terminal responses with a second request or a result message. Failures, timeouts and
 * results go through requestDisconnectTerminal and disconnecetTerminal, sharing mStateValue,
 * popupMessage, selectedMobileKey and the timeout messages queued on mainHandler.
 */
package com.velvalor.app.layout;

import android.app.ActivityManager;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.DisplayMetrics;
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

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.ble.VirdiBLeProtocol;
import com.velvalor.app.receiver.ShakeBackgroundService;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.util.UserPacketforNitgen;
import com.velvalor.app.util.UserPacketforVirdi;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;
import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.VirdiBLeListener;
import com.pelsato.virditechblemanager.VirdiGattAttributes;
import com.pelsato.virditechblemanager.encryption.Encryption;
import com.pelsato.virditechblemanager.encryption.VirdiEncryption;
import com.pelsato.virditechblemanager.packet.HeaderPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The top bar from TobBarActivity is hidden here: both buttons are set to TOP_BUTTON_GONE, the
 * title is null and both top bar click callbacks do nothing.
 */
public class MainActivity extends TobBarActivity {

    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult closes the screen when
     * that prompt comes back with RESULT_CANCELED.
     */
    public static final int REQUEST_ENABLE_BT = 101;

    /**
     * Delay in milliseconds before SCAN_TIMEOUT ends an attempt that found no matching terminal: 5
     * * 1000 = 5000 ms.
     */
    public static final int SCAN_PERIOD = 5 * 1000;
    /**
     * Delay for CONNECT_TIMEOUT, armed in connectTerminal and removed in onDeviceConnected: 30 *
     * 1000 = 30000 ms.
     */
    public static final int CONNECT_PERIOD = 30 * 1000;
    /**
     * If the connection manager accepts a disconnect but onDeviceDisconnected has not arrived 3000
     * ms later, DISCONNECT_TIMEOUT runs disconnecetTerminal anyway.
     */
    public static final int DISCONNECT_PERIOD = 3 * 1000;
    /**
     * How long, in milliseconds, the two self-closing result dialogs in disconnecetTerminal stay
     * up before they close and set STATE_DISCONNECTED.
     */
    public static final int Toast_PERIOD = 3500;

    private Button btn_sync;
    private Button btnInfo;
    private Button btnEditNickname;

    private ImageView mIvDoorLoading;
    private AnimationDrawable mDoorOpenAnimation;
    private RelativeLayout mRlPhoneLayout;
    /**
     * Overlay shown by tryOpen and hidden by disconnecetTerminal or onPause; onBackPressed also
     * reads its visibility.
     */
    private RelativeLayout mRlDoorLoagingLayout;

    /**
     * Message codes for mainHandler. A CARD_HANDLER message carries the card view in obj and its
     * index into mobileKeyList in arg1; the adapter built in initData is handed mainHandler.
     */
    public static final int CARD_HANDLER = 1;
    public static final int OPEN_HANDLER = 2;
    public static final int CONNECT_HANDLER = 3;
    /**
     * Timeout codes are sent delayed. The connect and disconnect timeouts are removed before being
     * sent again and SCAN_TIMEOUT is sent only when none is pending, so at most one of each waits
     * in the queue.
     */
    public static final int SCAN_TIMEOUT = 4;
    public static final int CONNECT_TIMEOUT = 6;
    public static final int DISCONNECT_TIMEOUT = 7;

    /**
     * Values of mStateValue. STATE_CONNECTING makes CARD_HANDLER, tryOpen and the scan callback
     * ignore new attempts; STATE_DISCONNECTED is set only when a result dialog closes. STATE_INIT
     * equals the int field's default of 0.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTED = 3;

    private int mStateValue;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * The same instance is passed to startScan and to stopScan in scanLeDevice, so the field is
     * built once and kept rather than made per scan.
     */
    private ScanCallback scanCallback;

    /**
     * Address of the terminal whose name matched, saved by the scan callback before
     * CONNECT_HANDLER is sent and passed to connect in connectTerminal.
     */
    private String mTerminalMacAddress;

    /**
     * Keys from the database padded by initData with two EMPTY_CARD rows at the start and two at
     * the end, so the first real row is at index 2 and the first and last real cards always have
     * rows above and below them.
     */
    private ArrayList<MobileKeyVo> mobileKeyList;

    private ListView lvKeyList;

    private ImageView ivReader0;

    /**
     * Half the list's height in pixels, the line that cards snap to and the top of the reader
     * band. initData seeds it from the display height; autoScroll replaces it with half the list
     * height once the list is laid out.
     */
    private int screenHalfHeight;

    /**
     * Built during field initialisation, so it handles messages on the looper of the thread
     * creating the activity, the main thread. It is never reassigned, so the null checks on it
     * always pass.
     */
    private MainHandler mainHandler = new MainHandler();

    private KeyListAdapter keyListadapter;

    private UnionDailog mUnionDailog;
    private UnionDailog resultDialog;

    /**
     * True from a touch scroll until the list comes to rest, so only user-driven scrolls trigger a
     * snap.
     */
    private boolean user = false;

    private int firstVisibleItems;

    private int mConnectIndex = -1;

    /**
     * Always the inverse of the last uiClickable argument; true makes dispatchTouchEvent cancel
     * touches.
     */
    private boolean processing = true;

    /**
     * openTheDoor makes a new instance for each request, and the 0xD7 response branch in mHandler
     * calls getECCSecretKey on that latest instance; it is null until openTheDoor has run.
     */
    private VirdiEncryption virdiEncryption;
    /**
     * Key used by the current attempt: set by getMobileKey on a scan match, reloaded from the
     * database by connectTerminal, then read by openTheDoor and by the 0xD7 response.
     */
    private MobileKeyVo selectedMobileKey;
    /**
     * Text that disconnecetTerminal shows when an attempt ends. It starts as the retry text, scan
     * timeouts and terminal responses overwrite it, and it is reset to the retry text after each
     * display.
     */
    private String popupMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_main);
        initTopbar(TOP_BUTTON_GONE, TOP_BUTTON_GONE);

        ManagerApplication.setFirst(false);
        // Has to be set before any disconnect, because disconnecetTerminal calls equals on it.
        popupMessage = getString(R.string.msg_tryAgain);
    }

    @Override
    protected void onDestroy() {
        Trace.d("onDestroy");
        super.onDestroy();
        ManagerApplication.fromBackground = true;
        ManagerApplication.isCheckPassword = false;
    }

    /**
     * All screen setup runs here, not in onCreate, and sync calls onResume again to reload the key
     * list. Both branches need Bluetooth LE present and switched on; when checkBluetooth fails no
     * view is bound and the view fields stay null. Push registration runs only while
     * getPushState() is 0, and setToken moves it to 1 on success or 2 on failure.
     */
    @Override
    protected void onResume() {
        Trace.d("onResume");
        super.onResume();

        // The shake service is started only when useShake() is on and isServiceRunning finds no
        // running service with its class name.
        if (ManagerApplication.useShake() && !isServiceRunning(ShakeBackgroundService.class.getName())) {
            Trace.d("start Service");
            Intent mIntent = new Intent(getApplicationContext(),
                    ShakeBackgroundService.class);
            // From Android O the service is started with startForegroundService, which obliges the
            // service to call startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mIntent);
            } else {
                startService(mIntent);
            }
        }

        ManagerApplication.fromBackground = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null
                && LoginActivity.TAG.equals(extras.getString("preActivity", ""))) {
            setIntent(new Intent()); // clear the extras so this branch runs only once
            // When Bluetooth is off, checkBluetooth opens the enable prompt and returns false.
            // Because the extras were cleared just above, the onResume that follows the prompt
            // takes the other branch and needs certi(this) as well.
            if (checkBluetooth()) {
                initView();
                initData();
                setListener();
                initUnionBLeConnectManager();

                if (ManagerApplication.getPushState() == 0) {
                    // getInstanceId completes later; passing this as the activity scopes the
                    // listener to it, so it is removed when the activity stops.
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            Trace.d("onSuccess newToken:" + newToken);
                            setToken(newToken);
                        }
                    });
                }
            }
        } else {
            if (certi(this) && checkBluetooth()) {
                initView();
                initData();
                setListener();
                initUnionBLeConnectManager();

                if (ManagerApplication.getPushState() == 0) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            Trace.d("onSuccess newToken:" + newToken);
                            setToken(newToken);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels any visible attempt, stops scanning and hands BLE callbacks back to the
     * application's background listener; tryOpen reattaches this activity's listener before the
     * next attempt.
     */
    @Override
    protected void onPause() {
        Trace.d("onPause");
        super.onPause();
        if (mDoorOpenAnimation != null) {
            mDoorOpenAnimation.stop();
        }
        if (mRlDoorLoagingLayout != null) {
            mRlDoorLoagingLayout.setVisibility(View.GONE);
        }
        // scanLeDevice(false) also removes a pending SCAN_TIMEOUT. The try catches the failure of
        // uiClickable when initView never ran because Bluetooth LE was unavailable and the views
        // are null.
        try {
            scanLeDevice(false);
            uiClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ManagerApplication.setBackgroundVirdiBLeListener();
    }

    /**
     * Must run before initData and setListener, which use lvKeyList, the three buttons and
     * ivReader0.
     */
    private void initView() {
        Trace.d("initView");
        if(ManagerApplication.isVirdiApp()) {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        }else{
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
        }

        mRlPhoneLayout = findViewById(R.id.rlDoorLoadingLayout);
        mRlDoorLoagingLayout = findViewById(R.id.rlDoorLoadingLayout);

        mIvDoorLoading = findViewById(R.id.ivDoorLoging);
        // The animation is set as the background so that getBackground returns the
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
     * Loads and pads the key list, chooses which row to bring to the middle and prepares BLE
     * scanning, then ends the touch block with uiClickable(true). requestRegNickname calls it
     * again after a rename so the list shows the new name.
     */
    private void initData() {
        Trace.d("initData");
        DisplayMetrics mDisplayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        screenHalfHeight = (mDisplayMetrics.heightPixels / 2);

        mobileKeyList = ManagerApplication.getMobileKeyDBHelper().getAllMobileKey();
        // An empty database shows a single NO_CARD row, which CARD_HANDLER refuses to open.
        if (mobileKeyList.size() == 0) {
            mobileKeyList.add(new MobileKeyVo(MobileKeyVo.NO_CARD));
        }

        // With keys A and B the list becomes EMPTY, EMPTY, A, B, EMPTY, EMPTY; with no keys it
        // becomes EMPTY, EMPTY, NO_CARD, EMPTY, EMPTY.
        mobileKeyList.add(0, new MobileKeyVo(MobileKeyVo.EMPTY_CARD));
        mobileKeyList.add(1, new MobileKeyVo(MobileKeyVo.EMPTY_CARD));

        mobileKeyList.add(new MobileKeyVo(MobileKeyVo.EMPTY_CARD));
        mobileKeyList.add(new MobileKeyVo(MobileKeyVo.EMPTY_CARD));

        keyListadapter = new KeyListAdapter(getApplicationContext(), R.layout.item, mobileKeyList, mainHandler);
        lvKeyList.setAdapter(keyListadapter);
        keyListadapter.notifyDataSetChanged();

        int selectedIdx = -1;

        // Finds the row whose key number equals the stored selection; padding rows with a null key
        // number are skipped, and with duplicates the last match wins.
        for (int i = 0; i < mobileKeyList.size(); i++) {
            if (mobileKeyList.get(i).getKeyno() != null && mobileKeyList.get(i).getKeyno().equals(ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyNo())) {
                selectedIdx = i;
            }
        }

        // With no stored keys, row 1 is scrolled to. When keys exist but none matched, selectedIdx
        // stays -1 and is passed to gotoScroll as is.
        if(ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo().size() == 0){
            selectedIdx = 1;
        }else if(selectedIdx == -1){ // no match: store the first key, after the two blank rows, as selected
            ManagerApplication.getMobileKeyDBHelper().setSelectedMobileKey(mobileKeyList.get(2).getKeyno());
        }

        // The autoScroll posted by gotoScroll writes whichever card ends up nearest the middle
        // back to the database, which can replace the selection stored above.
        gotoScroll(selectedIdx);

        // Scanning objects are prepared here, so tryOpen can only scan after initData has run.
        initBluetoothAdapter();
        initScanCallback();

        uiClickable(true);
    }

    /**
     * Each resume that passes the checks replaces these listeners with new ones.
     */
    private void setListener() {
        Trace.d("setListener");

        btn_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sync();
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(mIntent);
            }
        });

        // A touch scroll sets user, and the next idle state posts autoScroll and clears it.
        // Scrolls started in code, such as smoothScrollBy in autoScroll, leave user false and so
        // do not snap again.
        lvKeyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (user) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Posting defers the measurement until work already queued on the list,
                        // such as layout for the resting position, has run.
                        lvKeyList.post(new Runnable() {
                            @Override
                            public void run() {
                                autoScroll();
                                user = false;
                            }
                        });
                    }
                } else {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        if (!user) {
                            user = true;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                firstVisibleItems = firstVisibleItem;
            }
        });

        // Edits the company name shown for the selected key; nothing opens when no key is
        // selected.
        btnEditNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileKeyVo mobileKeyData = ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyData();

                if(mobileKeyData != null) {
                    final String nickname = mobileKeyData.getCompanyname();
                    mUnionDailog = UnionDialogUtil.getEditValueUnionDialog(MainActivity.this, nickname, new UnionDailog.UnionDialogLoginListener() {
                        @Override
                        public void onUnionDialogLoginListener(String changedNickname, boolean isRemember) {
                            // Empty text keeps the dialog open and refocuses the field; any other
                            // text is sent for the key that is selected when the user confirms.
                            if ("".equals(changedNickname)) {
                                mUnionDailog.setFocusToEditText();
                            } else {
                                requestRegNickname(ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyNo(), changedNickname);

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

                    // The input field in this dialog has the id edPassword; it gets focus once the
                    // dialog is shown.
                    View edView = mUnionDailog.findViewById(R.id.edPassword);
                    edView.requestFocus();
                }

            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // processing starts true, so every touch is rewritten to ACTION_CANCEL until initData
        // calls uiClickable(true). The cancel is still dispatched so views drop any pressed state.
        // Returning true consumes the event.
        if (processing) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(event);
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Trace.d("onActivityResult");
        // Declining the enable-Bluetooth prompt closes the screen; after accepting, the onResume
        // that follows runs setup again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onTopBarLeftClick(View view) {

    }

    @Override
    protected void onTopBarRightClick(View view) {

    }

    @Override
    public CharSequence getTopbarTitle() {
        return null;
    }

    /**
     * setSelection places the row at the top of the list; the posted autoScroll then measures the
     * laid-out rows, scrolls the nearest card to the middle and saves it as selected.
     */
    private void gotoScroll(int position) {
        Trace.d("gotoScroll");
        lvKeyList.setSelection(position);
        lvKeyList.post(new Runnable() {
            @Override
            public void run() {
                autoScroll();
            }
        });
    }

    /**
     * Returns the index among the list's visible child views whose inner card center is closest to
     * screenHalfHeight, or -1 with fewer than three entries. Example: card tops 300 and 700,
     * height 200 and screenHalfHeight 600 give gaps -200 and 200; only a strictly smaller gap
     * replaces the current one, so the earlier row wins the tie.
     */
    private int findCenterCardPosition() {
        int position = -1;
        if (mobileKeyList.size() >= 3) {
            int y = 0;
            int diff = -1;
            int ret = -1;
            for (int i = 0; i < mobileKeyList.size(); i++) {
                RelativeLayout layout = (RelativeLayout) lvKeyList.getChildAt(i);
                if (layout != null) {
                    RelativeLayout item = (RelativeLayout) layout.getChildAt(0);
                    if (item != null) {
                        int[] locations = new int[2];
                        item.getLocationInWindow(locations);
                        y = locations[1];
                        int mHeight = item.getHeight();
                        int mCenter = y + mHeight / 2;
                        int tmp = mCenter - screenHalfHeight;

                        Trace.d("gap : " + tmp);
                        if (diff == -1) {
                            diff = tmp;
                            ret = i;
                            continue;
                        }

                        if (Math.abs(tmp) < Math.abs(diff)) {
                            diff = tmp;
                            ret = i;
                        }
                    }
                }
            }
            position = ret;
        }

        return position;
    }

    /**
     * Scrolls so the top edge of the nearest real card meets the middle of the list, then saves
     * the card found in the middle as the selected key.
     */
    private void autoScroll() {
        Trace.d("autoScroll");

        if (mobileKeyList.size() >= 3) {
            int y = 0;
            int diff = -1;

            RelativeLayout item = null;
            RelativeLayout layout = null;

            int[] locations = new int[2];

            DisplayMetrics mDisplayMetrics = getApplicationContext().getResources().getDisplayMetrics();

            // Before layout the list height is 0, so half the display height is used instead.
            if (lvKeyList.getHeight() > 0) {
                screenHalfHeight = lvKeyList.getHeight() / 2;
            } else {
                screenHalfHeight = (mDisplayMetrics.heightPixels / 2);
            }

            // Unlike the two center finders, this loop compares each card's top edge, not its
            // center, and skips rows tagged EMPTY_CARD. Example: screenHalfHeight 500 and card
            // tops 350 and 720 give gaps -150 and 220, so smoothScrollBy(-150) moves the content
            // down and the first card's top lands at 500.
            for (int i = 0; i < lvKeyList.getChildCount(); i++) {
                layout = (RelativeLayout) lvKeyList.getChildAt(i);
                if (layout != null) {
                    item = (RelativeLayout) layout.getChildAt(0);

                    if (item != null) {
                        if (item.getTag().equals(MobileKeyVo.EMPTY_CARD)) {
                            continue;
                        }

                        item.getLocationInWindow(locations);
                        y = locations[1];

                        int tmp = y - screenHalfHeight;
                        Trace.d("gap : " + tmp + " y:" + y);
                        if (diff == -1) {
                            diff = tmp;
                            continue;
                        }

                        if (Math.abs(tmp) < Math.abs(diff)) {
                            diff = tmp;
                        }
                    }
                }
            }
            // The scroll runs over 200 ms; if no non-empty card was measured, diff is still -1 and
            // the list moves by one pixel.
            lvKeyList.smoothScrollBy(diff, 200);
        }

        // The selection is read in a later post, after the smooth scroll has started, so it is the
        // card nearest the middle at that moment.
        lvKeyList.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout target = findCenterCardView();

                // If no card is found, or it has no tvKeyNo child, "-1" is saved as the selected
                // key number.
                String selectedKeyNo = "-1";

                for (int i = 0; target != null && i < target.getChildCount(); i++) {
                    if (target.getChildAt(i).getId() == R.id.tvKeyNo) {
                        selectedKeyNo = ((TextView) target.getChildAt(i)).getText().toString();
                    }
                }

                Trace.d("selectedKey : " + selectedKeyNo);
                ManagerApplication.getMobileKeyDBHelper().setSelectedMobileKey(selectedKeyNo);
            }
        });
    }

    /**
     * Returns the visible card view whose center is nearest screenHalfHeight, skipping cards whose
     * tvKeyNo text is empty. Returns null with fewer than three entries or when no card qualifies.
     */
    private RelativeLayout findCenterCardView() {
        Trace.d("findCenterCardView");
        RelativeLayout target = null;

        if (mobileKeyList.size() >= 3) {
            int y = 0;
            int diff = -1;

            RelativeLayout item = null;
            RelativeLayout layout = null;

            int[] locations = new int[2];

            for (int i = 0; i < mobileKeyList.size(); i++) {

                layout = (RelativeLayout) lvKeyList.getChildAt(i);
                if (layout != null) {
                    item = (RelativeLayout) layout.getChildAt(0);

                    if (item != null) {

                        item.getLocationInWindow(locations);
                        y = locations[1];
                        int mHeight = item.getHeight();
                        int mCenter = y + mHeight / 2;
                        int tmp = mCenter - screenHalfHeight;

                        String selectedKey = "-1";
                        for (int j = 0; j < item.getChildCount(); j++) {
                            if (item.getChildAt(j).getId() == R.id.tvKeyNo) {
                                selectedKey = ((TextView) item.getChildAt(j)).getText().toString();
                            }
                        }

                        if("".equals(selectedKey)){
                            continue;
                        }

                        if (diff == -1) {
                            diff = tmp;
                            target = item;
                            continue;
                        }

                        if (Math.abs(tmp) < Math.abs(diff)) {
                            diff = tmp;
                            target = item;
                        }
                    }
                }
            }

        }

        return target;
    }

    /**
     * Checks, in order, that the device has the BLE feature, that an adapter exists, and that it
     * is enabled. In the last case it opens the system prompt and returns false, and setup waits
     * for the next onResume.
     */
    private boolean checkBluetooth() {
        Trace.d("checkBluetooth");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bleAdapter = bluetoothManager.getAdapter();
        if (bleAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!bleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    /**
     * getAdapter can return null on a device without Bluetooth; scanLeDevice checks
     * mBluetoothAdapter for null before using it.
     */
    private void initBluetoothAdapter() {
        Trace.d("initBluetoothAdapter");
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * CARD_HANDLER passes false when a card goes in and disconnecetTerminal passes true at the
     * end; the clickable flags and processing change together, so buttons and all touches are
     * blocked as one.
     */
    private void uiClickable(boolean enable) {
        processing = !enable;

        lvKeyList.setClickable(enable);
        btnInfo.setClickable(enable);
        btnEditNickname.setClickable(enable);
        btn_sync.setClickable(enable);
    }

    /**
     * Kept in a field so tryOpen can ask the connection manager whether this exact listener is
     * still attached after onPause swapped in the background listener.
     */
    private VirdiBLeListener mVirdiBLeListener;

    private void initUnionBLeConnectManager() {
        Trace.d("initUnionBLeConnectManager");
        mVirdiBLeListener = new VirdiBLeListener() {
            @Override
            public void onDeviceConnected() {
                Trace.d("onDeviceConnected");
                // The link is up, so the 30 s connect timeout is dropped before the open request
                // is sent.
                if (mainHandler != null && mainHandler.hasMessages(CONNECT_TIMEOUT)) {
                    mainHandler.removeMessages(CONNECT_TIMEOUT);
                }

                openTheDoor();
            }

            @Override
            public void onResponse(byte[] data) {
                Trace.d("onResponse");
                // Each response is handed to mHandler as a message, so parsing and UI changes run
                // on the main thread whichever thread delivered the callback.
                Message msg = Message.obtain();
                msg.obj = data;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(int code) {
                Trace.d("onError : " + code);
                // Any BLE error ends the attempt with the current popupMessage.
                requestDisconnectTerminal();
            }

            @Override
            public void onDeviceDisconnected() {
                Trace.d("onDeviceDisconnected");
                disconnecetTerminal();
            }
        };
        ManagerApplication.mVirdiBleConnectManager.setVirdiBLeListener(mVirdiBLeListener);
    }

    /**
     * If the manager accepts the disconnect, cleanup waits for onDeviceDisconnected or for
     * DISCONNECT_TIMEOUT 3 s later, whichever comes first; disconnecetTerminal removes the pending
     * timeout, so one disconnect is not cleaned up twice. If the manager refuses, cleanup runs at
     * once.
     */
    private void requestDisconnectTerminal() {
        Trace.e("requestDisconnectTerminal");
        if (ManagerApplication.mVirdiBleConnectManager.disconnect()) {
            if (mainHandler != null) {
                if (mainHandler.hasMessages(DISCONNECT_TIMEOUT)) {
                    mainHandler.removeMessages(DISCONNECT_TIMEOUT);
                }
                mainHandler.sendEmptyMessageDelayed(DISCONNECT_TIMEOUT, DISCONNECT_PERIOD);
            }
        } else {
            disconnecetTerminal();
        }
    }

    /**
     * Ends an attempt: removes both connection timeouts, hides the loading UI, restores touches,
     * replaces any open result dialog with popupMessage, ejects the centered card, and resets the
     * reader image and popupMessage.
     */
    private void disconnecetTerminal() {
        Trace.d("disconnecetTerminal");

        if (mainHandler != null && mainHandler.hasMessages(CONNECT_TIMEOUT)) {
            mainHandler.removeMessages(CONNECT_TIMEOUT);
        }

        if (mainHandler != null && mainHandler.hasMessages(DISCONNECT_TIMEOUT)) {
            mainHandler.removeMessages(DISCONNECT_TIMEOUT);
        }

        dismissLoadingDailog();
        uiClickable(true);
        mConnectIndex = -1;

        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
            resultDialog = null;
        }

        // The success text and the plain retry text get dialogs that close themselves after
        // Toast_PERIOD; any other text waits for a button press. Example: after a failed 0xD7
        // response popupMessage is the retry text plus a newline and "ErrorCode:" with the code,
        // so it no longer equals the retry text and gets the button dialog.
        if (popupMessage.equals(getString(R.string.does_open_door))) {
            resultDialog = UnionDialogUtil.getNotiDialog(this, getString(R.string.does_open_door));
            resultDialog.show();

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resultDialog.dismiss();
                    // mStateValue keeps its earlier value, such as STATE_CONNECTING, for the 3500
                    // ms the dialog is up, so CARD_HANDLER and tryOpen ignore new attempts until
                    // it closes.
                    mStateValue = STATE_DISCONNECTED;
                }
            }, Toast_PERIOD);
        } else if (popupMessage.equals(getString(R.string.msg_tryAgain))){
            resultDialog = UnionDialogUtil.getNotiDialog(this, getString(R.string.msg_tryAgain));
            resultDialog.show();

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resultDialog.dismiss();
                    mStateValue = STATE_DISCONNECTED;
                }
            }, Toast_PERIOD);
        } else {
            resultDialog = UnionDialogUtil.getNotiUnionDialog(this, popupMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultDialog.dismiss();
                    mStateValue = STATE_DISCONNECTED;
                }
            });

            resultDialog.show();
        }

        if (mRlDoorLoagingLayout != null) {
            mRlDoorLoagingLayout.setVisibility(View.GONE);
        }

        if (mDoorOpenAnimation != null) {
            mDoorOpenAnimation.stop();
        }

        // The eject animation runs on the card nearest the middle line, as found by
        // findCenterCardView.
        Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ani_ejectcard);
        findCenterCardView().startAnimation(out);

        ivReader0.setBackgroundResource(R.drawable.cardreader00);

        // Reset so the next attempt starts from the retry text unless a timeout or response
        // overwrites it.
        popupMessage = getString(R.string.msg_tryAgain);
    }

    /**
     * Builds the first open request after connecting: a random 2-byte nonce goes to getSha1Key,
     * the plain block is the Base64-decoded terminal key followed by a user packet, and the block
     * is encrypted with makeAES256 and framed together with the nonce by
     * getOpenDoorProtocolForSHA1.
     */
    private void openTheDoor() {
        Trace.d("openTheDoor");

        // Without a selected key nothing is sent.
        if (selectedMobileKey == null) {
            Trace.d("selectedMobileKey is null");
            return;
        }

        byte[] nonce = new byte[2];
        new SecureRandom().nextBytes(nonce);

        virdiEncryption = new VirdiEncryption();
        byte[] sha1Key = virdiEncryption.getSha1Key(nonce);

        byte[] terminalKey = Base64.decode(selectedMobileKey.getMobilekey(), Base64.DEFAULT);

        // Phone number and country come from the key and fall back to the logged-in account when
        // the key's value is null or empty.
        String userNumber = selectedMobileKey.getMobile();
        if (userNumber == null || "".equals(userNumber)) {
            userNumber = ManagerApplication.getAccount().getMobile();
        }

        String countryCode = selectedMobileKey.getCountry();
        if (countryCode == null || "".equals(countryCode)) {
            countryCode = ManagerApplication.getAccount().getCountry();
        }

        byte[] bytePlane;

        // The packet type follows the user id: 20 characters use UserPacketforNitgen with the id's
        // bytes in a 21-byte field whose last byte is 0; "FFFFFFFF" in any letter case gives a
        // 4-byte UID of all ones; anything else is parsed as an int.
        if (selectedMobileKey.getUserid().length() == 20) {
            UserPacketforNitgen packet = new UserPacketforNitgen();
            packet.setCountryCode(countryCode.getBytes());
            packet.setPhone(userNumber);
            // Example: a 20-character ASCII id fills bytes 0 to 19 and byte 20 stays 0.
            byte[] tmpUID = new byte[21];
            byte[] byteUID = selectedMobileKey.getUserid().getBytes();
            System.arraycopy(byteUID, 0, tmpUID, 0, byteUID.length);
            tmpUID[tmpUID.length - 1] = 0;
            packet.setUID(tmpUID);

            bytePlane = new byte[terminalKey.length + packet.getBytes().length];

            System.arraycopy(terminalKey, 0, bytePlane, 0, terminalKey.length);
            System.arraycopy(packet.getBytes(), 0, bytePlane, terminalKey.length, packet.getBytes().length);
        } else if("FFFFFFFF".equals(selectedMobileKey.getUserid().toUpperCase())) {
            UserPacketforVirdi packet = new UserPacketforVirdi();
            packet.setCountryCode(countryCode.getBytes());
            packet.setPhone(userNumber);

            // Each -1 byte is 0xFF, so the UID is FF FF FF FF.
            packet.setUID(new byte[] { -1, -1, -1, -1 });

            bytePlane = new byte[terminalKey.length + packet.getBytes().length];

            System.arraycopy(terminalKey, 0, bytePlane, 0, terminalKey.length);
            System.arraycopy(packet.getBytes(), 0, bytePlane, terminalKey.length, packet.getBytes().length);
        }else{
            UserPacketforVirdi packet = new UserPacketforVirdi();
            packet.setCountryCode(countryCode.getBytes());
            packet.setPhone(userNumber);
            // A non-numeric user id, or one outside the int range, sends nothing and ends the
            // attempt with the retry message.
            try {
                // Integer.valueOf accepts a sign, so "-1", which getMobileKey and connectTerminal
                // put in place of "ffffffff" ids and ids of keytype "0" keys, gives FF FF FF FF,
                // the same bytes as the branch above; "258" gives 02 01 00 00.
                packet.setUID(intToByteArray(Integer.valueOf(selectedMobileKey.getUserid())));
            } catch (NumberFormatException e) {
                requestDisconnectTerminal();
                return;
            }

            bytePlane = new byte[terminalKey.length + packet.getBytes().length];

            System.arraycopy(terminalKey, 0, bytePlane, 0, terminalKey.length);
            System.arraycopy(packet.getBytes(), 0, bytePlane, terminalKey.length, packet.getBytes().length);
        }


        // Size rounded up to a multiple of 16, the AES block size: 40 gives 48 and 48 stays 48.
        // The array is replaced by makeAES256's result, so this zero-filled array is what gets
        // sent only when encryption throws.
        int length = (bytePlane.length % 16 == 0) ? bytePlane.length : (bytePlane.length / 16 + 1) * 16;
        byte[] byteEncryData = new byte[length];

        try {
            byteEncryData = Encryption.makeAES256(sha1Key, bytePlane);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The SHA1 variant of the protocol carries the nonce alongside the ciphertext.
        ArrayList<VirdiBLeBuffer> bleData = VirdiBLeProtocol.getOpenDoorProtocolForSHA1(byteEncryData, nonce);
        ManagerApplication.mVirdiBleConnectManager.sendData(bleData);
    }

    /**
     * Parses each terminal response on the main looper: the first 32 bytes form a HeaderPacket,
     * which gives the command, the error code and the length of the data that follows. Responses
     * with any command other than the two below are ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Trace.d("handleMessage");
            byte[] tmpData = (byte[]) msg.obj;
            byte[] headerData = VirdiBLeDataUtil.getbytes(tmpData,0, 32);
            HeaderPacket headerPacket = new HeaderPacket(headerData);
            String ERRORCODE = headerPacket.getErrorCode();
            switch (headerPacket.getCommand()) {
                // Command 0xD7 with error code "0000" carries the terminal's public key after the
                // header. An ECC secret derived from it replaces the SHA1 key, and the same plain
                // block as in openTheDoor is encrypted again and sent with
                // getOpenDoorProtocolForECDH, without a nonce.
                case 0xD7:
                    Trace.d("ERRORCODE:" + ERRORCODE);
                    if ("0000".equals(ERRORCODE)) {
                        byte[] terminalPublicKey = VirdiBLeDataUtil.getbytes(tmpData, 32, headerPacket.getExtraDataLen());
                        // getECCSecretKey receives this 32-byte array, and the array it returns is
                        // used as the AES key.
                        byte[] secretKey = new byte[32];
                        secretKey =  virdiEncryption.getECCSecretKey(terminalPublicKey, secretKey);

                        byte[] terminalKey = Base64.decode(selectedMobileKey.getMobilekey(), Base64.DEFAULT);

                        // The phone number and country fall back to the account as in openTheDoor.
                        String userNumber = selectedMobileKey.getMobile();
                        if (userNumber == null || "".equals(userNumber)) {
                            userNumber = ManagerApplication.getAccount().getMobile();
                        }
                        String countryCode = selectedMobileKey.getCountry();
                        if (countryCode == null || "".equals(countryCode)) {
                            countryCode = ManagerApplication.getAccount().getCountry();
                        }
                        byte[] bytePlane;
                        // 20-character user id: Nitgen packet
                        if (selectedMobileKey.getUserid().length() == 20) {
                            UserPacketforNitgen packet = new UserPacketforNitgen();
                            packet.setCountryCode(countryCode.getBytes());
                            packet.setPhone(userNumber);
                            byte[] tmpUID = new byte[21];
                            byte[] byteUID = selectedMobileKey.getUserid().getBytes();
                            System.arraycopy(byteUID, 0, tmpUID, 0, byteUID.length);
                            tmpUID[tmpUID.length - 1] = 0;
                            packet.setUID(tmpUID);

                            bytePlane = new byte[terminalKey.length + packet.getBytes().length];

                            System.arraycopy(terminalKey, 0, bytePlane, 0, terminalKey.length);
                            System.arraycopy(packet.getBytes(), 0, bytePlane, terminalKey.length, packet.getBytes().length);
                        }
                        // user id FFFFFFFF: Virdi packet with an all-ones UID
                        else if ("FFFFFFFF".equals(selectedMobileKey.getUserid().toUpperCase())) {
                            UserPacketforVirdi packet = new UserPacketforVirdi();
                            packet.setCountryCode(countryCode.getBytes());
                            packet.setPhone(userNumber);
                            packet.setUID(new byte[] { -1, -1, -1, -1 });
                            bytePlane = new byte[terminalKey.length + packet.getBytes().length];

                            System.arraycopy(terminalKey, 0, bytePlane, 0, terminalKey.length);
                            System.arraycopy(packet.getBytes(), 0, bytePlane, terminalKey.length, packet.getBytes().length);
                        }
                        // otherwise: Virdi packet with the numeric user id
                        else{
                            UserPacketforVirdi packet = new UserPacketforVirdi();
                            packet.setCountryCode(countryCode.getBytes());
                            packet.setPhone(userNumber);
                            try {
                                packet.setUID(intToByteArray(Integer.valueOf(selectedMobileKey.getUserid())));
                            } catch (NumberFormatException e) {
                                requestDisconnectTerminal();
                                break;
                            }

                            bytePlane = new byte[terminalKey.length + packet.getBytes().length];

                            System.arraycopy(terminalKey, 0, bytePlane, 0, terminalKey.length);
                            System.arraycopy(packet.getBytes(), 0, bytePlane, terminalKey.length, packet.getBytes().length);
                        }

                        int length = (bytePlane.length % 16 == 0) ? bytePlane.length : (bytePlane.length / 16 + 1) * 16;

                        byte[] byteEncryData = new byte[length];
                        try {
                            byteEncryData = Encryption.makeAES256(secretKey, bytePlane);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<VirdiBLeBuffer> bleData = VirdiBLeProtocol.getOpenDoorProtocolForECDH(byteEncryData);
                        ManagerApplication.mVirdiBleConnectManager.sendData(bleData);

                    } else {
                        // Any other error code ends the attempt with the retry text and the code
                        // on a new line.
                        popupMessage = getString(R.string.msg_tryAgain) + "\n" + "ErrorCode:" + ERRORCODE;
                        requestDisconnectTerminal();
                    }
                    break;
                // Command 14 reports the open result: "0000" becomes the success text, other codes
                // are turned into text by UnionUtil.getErrorMsg, and in both cases the connection
                // is closed so disconnecetTerminal shows it.
                case 14:
                    try {
                        Trace.d("ERRORCODE:" + ERRORCODE);
                        if ("0000".equals(ERRORCODE)) {
                            popupMessage = getString(R.string.does_open_door);
                        } else {
                            popupMessage = UnionUtil.getErrorMsg(MainActivity.this, ERRORCODE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    requestDisconnectTerminal();
                    break;
            }
        }
    };

    /**
     * Packs an int into 32 / 8 = 4 bytes, least significant first: 1 gives 01 00 00 00 and -1
     * gives FF FF FF FF.
     */
    public static byte[] intToByteArray(int value) {
        Trace.d("intToByteArray");
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value);
        return byteBuffer.array();
    }

    /**
     * Steps the open attempt on the main thread; each what code is one step or one timeout of that
     * attempt.
     */
    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CARD_HANDLER:
                    Trace.d("cardHandler");
                    if (mStateValue == STATE_CONNECTING) {
                        Trace.d("return STATE_CONNECTING");
                        return;
                    }

                    RelativeLayout mRlCardLayout = (RelativeLayout) msg.obj;

                    // The NO_CARD row shown for an empty database cannot open anything.
                    if (MobileKeyVo.NO_CARD.equals(mobileKeyList.get(msg.arg1).getKeytype())) {
                        Trace.d("return no card");
                        return;
                    }

                    int[] locations = new int[2];
                    mRlCardLayout.getLocationInWindow(locations);
                    int y = locations[1];

                    int mHeight = 0;
                    if (mRlCardLayout.getParent() instanceof View) {
                        mHeight = mRlCardLayout.getRootView().getHeight();
                    }

                    Trace.d("position" + y + " screenHalfHeight:" + screenHalfHeight + " mHeight:" + mHeight);
                    // The card's top must lie from the middle line to 65 px below it, ends
                    // included. Example: with screenHalfHeight 600, y from 600 to 665 starts an
                    // attempt; y of 670 does nothing and touches stay enabled.
                    if (y >= screenHalfHeight && y <= screenHalfHeight + 65) {
                        uiClickable(false);
                        Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ani_insertcard);
                        mRlCardLayout.startAnimation(in);

                        // The reader shows cardreader00_r until disconnecetTerminal sets
                        // cardreader00 back.
                        ivReader0.setBackgroundResource(R.drawable.cardreader00_r);

                        // The open starts 500 ms after the insert animation begins; the
                        // hasMessages check stops repeated drops from queuing a second open.
                        if (mainHandler != null && !mainHandler.hasMessages(OPEN_HANDLER)) {
                            mainHandler.sendEmptyMessageDelayed(OPEN_HANDLER, 500);
                        }
                    }
                    break;

                case OPEN_HANDLER:
                    Trace.d("OPEN_HANDLER");
                    // Reloading here makes the scan match against the current selection, since
                    // getMobileKey reads selectedMobileKeyVo.
                    selectedMobileKeyVo = ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyData();
                    tryOpen();
                    break;

                case CONNECT_HANDLER:
                    Trace.d("CONNECT_HANDLER");
                    if (mainHandler != null && mainHandler.hasMessages(SCAN_TIMEOUT)) {
                        mainHandler.removeMessages(SCAN_TIMEOUT);
                    }
                    connectTerminal();
                    break;

                case SCAN_TIMEOUT:
                    // Only when still scanning, with no terminal matched in 5 s, is popupMessage
                    // set to the move-closer text; on the test server a negative lastRssi is
                    // appended in brackets.
                    if (mStateValue == STATE_SCANNING) {
                        Trace.d("lastRssi:" + lastRssi);
                        if (lastRssi < 0) {
                            if (ManagerApplication.isTestServer) {
                                popupMessage = getString(R.string.msg_closerRoom) + "[" + lastRssi + "]";
                            }else{
                                popupMessage = getString(R.string.msg_closerRoom);
                            }
                        }else{
                            popupMessage = getString(R.string.msg_closerRoom);
                        }
                    }

                    // The scan is stopped and a disconnect requested whatever the state.
                    scanLeDevice(false);
                    requestDisconnectTerminal();
                    break;

                case CONNECT_TIMEOUT:
                    Trace.d("CONNECT_TIMEOUT");
                    // With no onDeviceConnected within 30 s the attempt ends with the current
                    // popupMessage.
                    requestDisconnectTerminal();
                    break;

                case DISCONNECT_TIMEOUT:
                    Trace.d("DISCONNECT_TIMEOUT");
                    disconnecetTerminal();
                    break;
            }
        }
    }

    /**
     * Starts scanning for the selected key's terminal. If Bluetooth is unavailable it reruns
     * onResume, which can open the enable prompt, and no scan starts.
     */
    private void tryOpen() {
        Trace.d("tryOpen");
        if (!ManagerApplication.checkBluetooth()) {
            onResume();
            return;
        }

        // STATE_CONNECTING lasts from a scan match until the result dialog closes, so an open in
        // that window does nothing.
        if (mStateValue == STATE_CONNECTING) {
            Trace.d("connecting..tryOpen failure");
            return;
        }

        mRlDoorLoagingLayout.setVisibility(View.VISIBLE);
        mDoorOpenAnimation.start();

        // onPause installs the background listener, so this activity's listener is attached again
        // when it is not the current one.
        if(!ManagerApplication.mVirdiBleConnectManager.sameListener(mVirdiBLeListener)){
            initUnionBLeConnectManager();
        }

        // Cleared so the RSSI of an earlier attempt is not reported by SCAN_TIMEOUT.
        lastRssi = 0;
        scanLeDevice(true);
    }

    /**
     * enable true sets STATE_SCANNING and arms SCAN_TIMEOUT before the scanner check, so the
     * timeout still ends the attempt when no scanner is available and the scan never starts.
     * enable false removes the timeout and stops the scan with the same callback.
     */
    private void scanLeDevice(final boolean enable) {
        Trace.e("scanLeDevice : " + enable);

        if (mBluetoothAdapter == null) {
            Trace.d("mBluetoothAdapter is null");
            return;
        }

        if (enable) {
            mStateValue = STATE_SCANNING;

            if (mainHandler != null && !mainHandler.hasMessages(SCAN_TIMEOUT)) {
                mainHandler.sendEmptyMessageDelayed(SCAN_TIMEOUT, SCAN_PERIOD);
            }

            if (scanCallback == null) {
                initScanCallback();
            }

            if (mBluetoothAdapter.getBluetoothLeScanner() == null) {
                Trace.d("scanner is null");
                return;
            }

            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(VirdiGattAttributes.RX_SERVICE_UUID)).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            if (mainHandler != null && mainHandler.hasMessages(SCAN_TIMEOUT)) {
                mainHandler.removeMessages(SCAN_TIMEOUT);
            }

            if (scanCallback == null) {
                initScanCallback();
            }

            if (mBluetoothAdapter.getBluetoothLeScanner() == null) {
                Trace.d("scanner is null");
                return;
            }

            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }

    }

    /**
     * scanLeDevice calls this when scanCallback is still null.
     */
    private void initScanCallback() {
        Trace.d("initScanCallback");
        initCallbackLollipop();
    }

    private void initScanCallbackSupport() {
        Trace.d("initScanCallbackSupport");
        mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        Trace.d("onLeScan name:" + device.getName() + " rssi:" + rssi);
                        String bleName = device.getName();
                        if (bleName == null) {
                            if (scanRecord != null) {
                                bleName = VirdiBLeDataUtil.parseAdertisedData(scanRecord).getName();
                            }
                        }

                        if (bleName == null) {
                            return;
                        }

                        mConnectIndex = 0;

                        if (mStateValue == STATE_CONNECTING) {
                            return;
                        } else {
                            if (getMobileKey(bleName, rssi)) {
                                scanLeDevice(false);
                                mStateValue = STATE_CONNECTING;

                                mTerminalMacAddress = device.getAddress();

                                if (mainHandler != null && !mainHandler.hasMessages(CONNECT_HANDLER)) {
                                    mainHandler.sendEmptyMessage(CONNECT_HANDLER);
                                } else {
                                    Trace.d("fail to send connect msg");
                                }
                            }
                        }
                    }
                };
    }

    /**
     * Each result is reduced to a name, from the device or else parsed from the raw advertisement
     * bytes, and results without a name are dropped. getMobileKey decides by name whether a result
     * is the terminal; the first accepted result while not connecting moves to STATE_CONNECTING,
     * stops the scan, saves the address and posts CONNECT_HANDLER.
     */
    private void initCallbackLollipop() {
        Trace.d("initCallbackLollipop");
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                Trace.d("onScanResult name:" + result.getDevice().getName() + " rssi:" + result.getRssi());
                String bleName = result.getDevice().getName();
                if (bleName == null) {
                    if (result.getScanRecord() != null) {
                        bleName = VirdiBLeDataUtil.parseAdertisedData(result.getScanRecord().getBytes()).getName();
                    }
                }

                if (bleName == null) {
                    return;
                }

                mConnectIndex = 0;

                if (mStateValue != STATE_CONNECTING) {
                    if (getMobileKey(bleName, result.getRssi())) {
                        // Once STATE_CONNECTING is set, any further result skips the match.
                        mStateValue = STATE_CONNECTING;
                        scanLeDevice(false);
                        mTerminalMacAddress = result.getDevice().getAddress();
                        // The hasMessages check keeps a second CONNECT_HANDLER from being queued.
                        if (mainHandler != null && !mainHandler.hasMessages(CONNECT_HANDLER)) {
                            mainHandler.sendEmptyMessage(CONNECT_HANDLER);
                        } else {
                            Trace.d("fail to send connect msg");
                        }
                    }
                }
                super.onScanResult(callbackType, result);
            }
        };
    }

    /**
     * RSSI in dBm of the matching scan result; 0 means none has been recorded for this attempt.
     */
    private int lastRssi = 0;
    /**
     * Key compared with scan results; set at OPEN_HANDLER time, or loaded by getMobileKey if still
     * null.
     */
    private MobileKeyVo selectedMobileKeyVo;

    /**
     * True when the advertised name contains the key's terminal name or equals its BLE name, both
     * ignoring case. Example: terminal name "gate" matches "MAIN-GATE-01", while the BLE name has
     * to equal the whole device name. An empty terminal name is contained in every name and
     * matches any device; an exception, such as a null name, gives false.
     */
    private boolean getMobileKey(String deviceName, int rssi) {
        try {
            if (selectedMobileKeyVo == null) {
                selectedMobileKeyVo = ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyData();
            }

            if (selectedMobileKeyVo == null) {
                return false;
            }

            String terminalName = selectedMobileKeyVo.getTerminalname();
            String bleName = selectedMobileKeyVo.getBlename();

            Trace.d("Device : " + deviceName + " SiteCode : " + terminalName + " BLEName : " + bleName + " rssi : " + rssi);

            if(deviceName.toUpperCase().contains(terminalName.toUpperCase()) || deviceName.toUpperCase().equals(bleName.toUpperCase())) {
                lastRssi = rssi;
                selectedMobileKey = selectedMobileKeyVo;
                // On a match the user id is rewritten in memory to "-1" when it is exactly
                // "ffffffff" in lower case or when the key type is "0"; openTheDoor then sends FF
                // FF FF FF as the UID.
                if(selectedMobileKey.getUserid().equals("ffffffff")){
                    selectedMobileKey.setUserid("-1");
                }else if("0".equals(selectedMobileKeyVo.getKeytype())) {
                    selectedMobileKey.setUserid("-1");
                }
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reloads the selected key from the database, replacing the object matched during scanning,
     * and applies the same "-1" rewrite. CONNECT_TIMEOUT is armed before connecting, so a connect
     * that never reports back ends after 30 s, while a refused connect ends the attempt at once.
     */
    private void connectTerminal() {
        Trace.d("connectTerminal");

        selectedMobileKey = ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyData();

        if(selectedMobileKey == null){
            Trace.d("connectTerminal fail");
            return;
        }else{
            if(selectedMobileKey.getUserid().equals("ffffffff")){
                selectedMobileKey.setUserid("-1");
            }else if("0".equals(selectedMobileKey.getKeytype())) {
                selectedMobileKey.setUserid("-1");
            }
        }

        if (mainHandler != null) {
            if (mainHandler.hasMessages(CONNECT_TIMEOUT)) {
                mainHandler.removeMessages(CONNECT_TIMEOUT);
            }
            mainHandler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, CONNECT_PERIOD);
        }

        if (ManagerApplication.mVirdiBleConnectManager.connect(mTerminalMacAddress)) {
            Trace.d("Connect success");
        } else {
            Trace.d("Connect Failure");
            requestDisconnectTerminal();
        }
    }

    /**
     * Compares the class name of each running service; on recent Android versions
     * getRunningServices lists only the caller's own services, which covers
     * ShakeBackgroundService.
     */
    private boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (runningServiceInfo.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the push token with the server, first fetching an access token when the stored one
     * is empty; every token fetch or refresh posts a retry of this method to the main looper. 401
     * or 501 clears the token and retries, 502 refreshes it and retries, other errors show a
     * dialog. Push state becomes 1 on success and 2 on any error.
     */
    private void setToken(final String pushToken) {
        Trace.d("setToken : " + pushToken);
        showNetworkLoading();
        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        // access_token is read with getString, so an auth response without it
                        // throws JSONException and shows the "-1" error dialog; the other fields
                        // default to empty.
                        TokenVo newToken = new TokenVo(
                                jsonObject.getString("access_token"),
                                jsonObject.optString("token_type", ""),
                                jsonObject.optString("refresh_token", ""),
                                jsonObject.optString("expires_in", "")
                        );
                        ManagerApplication.setToken(newToken);
                        freshToken = true;

                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setToken(pushToken);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {

            new UnionServerManager().requestRegPush2(
                    ManagerApplication.getToken().getAccess_token(),
                    ManagerApplication.getAccount().getCountry(),
                    ManagerApplication.getAccount().getMobile(),
                    "ADR",
                    pushToken,
                    new UnionServerManager.UnionServerManagerListener() {
                        @Override
                        public void onResponse(Object response) {
                            dismissLoadingDailog();
                            ManagerApplication.setPushState(1);
                        }

                        @Override
                        public void onErrorResponse(String errorCode) {
                            dismissLoadingDailog();
                            ManagerApplication.setPushState(2);

                            // freshToken is set right after getAuthToken succeeds, so a 401 or 501
                            // arriving with a just-issued token falls to the dialog branch instead
                            // of clearing and fetching again.
                            if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                                ManagerApplication.clearToken();
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setToken(pushToken);
                                    }
                                });
                            } else if ("502".equals(errorCode)) {
                                new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        dismissLoadingDailog();
                                        try {
                                            JSONObject jsonObject = new JSONObject((String) response);
                                            // A refresh response without access_token stores an
                                            // empty token, and the retry then fetches a new auth
                                            // token.
                                            TokenVo newToken = new TokenVo(
                                                    jsonObject.optString("access_token", ""),
                                                    jsonObject.optString("token_type", ""),
                                                    jsonObject.optString("refresh_token", ""),
                                                    jsonObject.optString("expires_in", "")
                                            );
                                            ManagerApplication.setToken(newToken);

                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setToken(pushToken);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "-1"));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(String errorCode) {
                                        dismissLoadingDailog();

                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                                            }
                                        });
                                    }

                                });
                            } else {
                                freshToken = false;
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Replaces any open notice dialog with one that closes on its button; it is not shown while
     * the activity is finishing.
     */
    private void showDialog(String message) {
        Trace.d("showDialog : " + message);

        if (mUnionDailog != null && mUnionDailog.isShowing()) {
            mUnionDailog.dismiss();
            mUnionDailog = null;
        }

        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(MainActivity.this, message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUnionDailog.dismiss();
            }
        });

        if (!isFinishing()) {
            mUnionDailog.show();
        }
    }

    /**
     * Sends every stored key number to the server and rebuilds the local keys from the list it
     * returns. Token fetch, refresh and retry work as in setToken, with sync retried instead.
     */
    private void sync() {
        Trace.d("sync");
        showNetworkLoading();
        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        TokenVo newToken = new TokenVo(
                                jsonObject.getString("access_token"),
                                jsonObject.optString("token_type", ""),
                                jsonObject.optString("refresh_token", ""),
                                jsonObject.optString("expires_in", "")
                        );
                        ManagerApplication.setToken(newToken);
                        freshToken = true;

                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sync();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {
            // Example: key numbers 10, 11 and 12 give "10,11,12"; no keys give an empty string.
            String keynoList = "";
            for (String keyno : ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo()) {
                Trace.d("key name:" + keyno);
                if (!"".equals(keynoList)) {
                    keynoList += ("," + keyno);
                } else {
                    keynoList = keyno;
                }
            }

            new UnionServerManager().requestSync(
                    ManagerApplication.getToken().getAccess_token(),
                    keynoList,
                    ManagerApplication.getAccount().getCountry(),
                    ManagerApplication.getAccount().getMobile(),
                    ManagerApplication.getDeviceStringId(),
                    new UnionServerManager.UnionServerManagerListener() {
                        @Override
                        public void onResponse(final Object response) {
                            dismissLoadingDailog();
                            try {
                                JSONObject jsonObject = new JSONObject((String) response);
                                String list = jsonObject.optString("list", "");

                                // A missing "list" becomes "", which JSONArray rejects with a
                                // JSONException and lands in the 999 branch with the local keys kept.
                                // Once the list parses, the local keys are replaced by it; if a later
                                // entry fails, the table stays partly filled and 999 is shown.
                                JSONArray jsonArray = new JSONArray(list);
                                ManagerApplication.getMobileKeyDBHelper().deleteAllMobileKey(false);
                                if (jsonArray.length() != 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject keyObject = jsonArray.getJSONObject(i);

                                        // Missing fields are stored as empty strings.
                                        MobileKeyVo mobileKeyVo = new MobileKeyVo(
                                                keyObject.optString("keyno", ""),
                                                keyObject.optString("key", ""),
                                                keyObject.optString("terminalname", ""),
                                                keyObject.optString("compname", ""),
                                                keyObject.optString("userid", ""),
                                                keyObject.optString("issuecount", ""),
                                                keyObject.optString("bvaliddt", ""),
                                                keyObject.optString("evaliddt", ""),
                                                keyObject.optString("keytype", ""),
                                                keyObject.optString("blename", ""),
                                                keyObject.optString("country", ""),
                                                keyObject.optString("mobile", "")
                                        );

                                        ManagerApplication.getMobileKeyDBHelper().addMobileKey(mobileKeyVo);
                                    }
                                }

                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onResume(); // reload the key list from the database
                                        // The completion dialog opens 210 ms later, after the 200
                                        // ms smooth scroll that the reload can start.
                                        lvKeyList.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(getString(R.string.msg_complete_sync));
                                            }
                                        }, 210L);
                                    }
                                });
                            } catch (Exception e) {
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "999"));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onErrorResponse(String errorCode) {
                            dismissLoadingDailog();
                            if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                                ManagerApplication.clearToken();
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sync();
                                    }
                                });
                            } else if ("502".equals(errorCode)) {
                                new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        dismissLoadingDailog();
                                        try {
                                            JSONObject jsonObject = new JSONObject((String) response);
                                            TokenVo newToken = new TokenVo(
                                                    jsonObject.optString("access_token", ""),
                                                    jsonObject.optString("token_type", ""),
                                                    jsonObject.optString("refresh_token", ""),
                                                    jsonObject.optString("expires_in", "")
                                            );
                                            ManagerApplication.setToken(newToken);

                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sync();
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "-1"));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(String errorCode) {
                                        dismissLoadingDailog();

                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                                            }
                                        });
                                    }

                                });
                            } else {
                                freshToken = false;
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                                    }
                                });

                            }
                        }
                    }
            );
        }
    }

    /**
     * Sends the new company name for a key, then updates it locally. Token fetch, refresh and
     * retry work as in setToken, with this method retried.
     */
    private void requestRegNickname(final String keyno, final String nickname) {
        Trace.d("requestRegNickname keyno:" + keyno + " nickname:" + nickname);
        showNetworkLoading();
        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        TokenVo newToken = new TokenVo(
                                jsonObject.getString("access_token"),
                                jsonObject.optString("token_type", ""),
                                jsonObject.optString("refresh_token", ""),
                                jsonObject.optString("expires_in", "")
                        );
                        ManagerApplication.setToken(newToken);
                        freshToken = true;

                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestRegNickname(keyno, nickname);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {
            new UnionServerManager().requestRegNickname(
                    ManagerApplication.getToken().getAccess_token(),
                    nickname,
                    keyno,
                    ManagerApplication.getAccount().getCountry(),
                    ManagerApplication.getAccount().getMobile(),
                    new UnionServerManager.UnionServerManagerListener() {
                        @Override
                        public void onResponse(Object response) {
                            dismissLoadingDailog();

                            try {
                                // The list is rebuilt only when exactly one row changed; zero or
                                // several rows show the edit-failure text.
                                if (ManagerApplication.getMobileKeyDBHelper().updateCompname(keyno, nickname) == 1) {
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initData();
                                        }
                                    });
                                } else {
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(getString(R.string.msg_failEdit));
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(getString(R.string.msg_failEdit));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onErrorResponse(String errorCode) {
                            dismissLoadingDailog();
                            if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                                ManagerApplication.clearToken();
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestRegNickname(keyno, nickname);
                                    }
                                });
                            } else if ("502".equals(errorCode)) {
                                new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        dismissLoadingDailog();
                                        try {
                                            JSONObject jsonObject = new JSONObject((String) response);
                                            TokenVo newToken = new TokenVo(
                                                    jsonObject.optString("access_token", ""),
                                                    jsonObject.optString("token_type", ""),
                                                    jsonObject.optString("refresh_token", ""),
                                                    jsonObject.optString("expires_in", "")
                                            );
                                            ManagerApplication.setToken(newToken);

                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestRegNickname(keyno, nickname);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, "-1"));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(String errorCode) {
                                        dismissLoadingDailog();

                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                                            }
                                        });
                                    }
                                });
                            } else {
                                freshToken = false;
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(MainActivity.this, errorCode));
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        Trace.d("onBackPressed");
        // Back is ignored while the door-loading overlay is showing, that is, during an open
        // attempt.
        // Without Bluetooth LE the views were never set up, and back works as usual.
        if (mRlDoorLoagingLayout == null || mRlDoorLoagingLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }
}
