/*
 * Drives the screen that pairs the phone with a device over Bluetooth and then registers that
 * device with the user's account. onStartBind installs a ChannelApi callback that packs each
 * connection state, error and payload into a Message. The Handler unpacks each message and updates
 * the status text, animations and rebind button. When the device reports BIND_SUCCESS with its two
 * firmware versions, an Account is built and sent to DeviceBindUtil, and the screen closes one
 * second after that succeeds. Failures count toward a limit that opens HelpeActivity, whose result
 * either closes this screen or restarts binding.
 */
package com.zenvalix.x318.activity.device;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.ChannelApi;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.model.DeviceExtModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 绑定设备
 */
public class BindActivity extends BaseActivity {
    /**
     * Set only after DeviceBindUtil reports success, and reset by each onStartBind; while it is
     * false, a disconnect is reported to the handler as a DISCONNECT error.
     */
    private boolean bound;
    private TextView statusText;
    private ImageView animImage, pressImage;
    /**
     * Starts as the scan drawable set in onCreate and is replaced by the bind drawable on OK; both
     * are read back from animImage after its image resource is set.
     */
    private AnimationDrawable scanAnimation;
    private RotateAnimation rotateAnim;
    private Button rebindButton;
    /**
     * Shared by both failure branches of the handler and reset only by onActivityResult.
     */
    private int failCount;
    private static int maxFailCount = 3;//最多失败几次
    /**
     * Built with the no-arg constructor during field initialisation, so it handles messages on the
     * looper of the thread that created the activity. The channel callback can therefore hand
     * results over from whatever thread it runs on. msg.what is a ConnectionState ordinal, arg1 a
     * BindError ordinal and obj the payload.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            BleConnectionManager.ConnectionState state = BleConnectionManager.ConnectionState.values()[msg.what];

            String text = null;
            // When the error is ERR, the state names the step that failed, so BIND_SUCCESS here
            // means the final step was rejected.
            if (msg.arg1 == BleConnectionManager.BindError.ERR.ordinal()) {
                scanAnimation.stop();
                switch (state) {
                    case BIND_SUCCESS:
                        text = getString(R.string.bind_fail);
                        break;
                    case BIND:
                        text = getString(R.string.bind_by_other_device);
                        break;
                    case WRITE_ACCESS_CODE:
                        text = getString(R.string.write_code_invalide);
                        break;
                    default:
                        text = state.name();
                        break;
                }

                statusText.setText(text);
                rebindButton.setEnabled(true);
                rebindButton.setVisibility(View.VISIBLE);

                // Increments first and then tests with ==, so with maxFailCount 3 the help screen
                // opens on the third failure only, not on the fourth or later ones.
                if (++failCount == maxFailCount)
                    startActivityForResult(new Intent(context, HelpeActivity.class), 1);
            } else {
                switch (state) {
                    case BIND_SUCCESS:
                        // Ignores a repeated BIND_SUCCESS once the first one has stopped the
                        // animation, and ignores results that arrive after the activity is
                        // destroyed.
                        if (!scanAnimation.isRunning()) return;

                        if (isDestroyed()) return;

                        scanAnimation.stop();
                        text = getString(R.string.synchronizing);
                        // obj is a comma-separated string: the first field is the device version
                        // and the second is the helmet version stored in extInfo.
                        String[] fwVers = msg.obj.toString().split(",");
                        int appVer = Integer.parseInt(fwVers[0]);
                        String versionName = "0";
                        int versionCode = 0;
                        if (appVer > 0) {
                            // Each packed version keeps the major number above bit 8 and the minor
                            // number in the low byte; for example 258 gives "1.2" and code
                            // 1*10000+2 = 10002. Zero or a negative value keeps "0" and code 0.
                            int mainVer = appVer >> 8;
                            int subVer = appVer & 0xFF;
                            versionName = mainVer + "." + subVer;
                            versionCode = mainVer * 10000 + subVer;
                        }

                        String helmetVersion = "0";
                        int helmetVersionCode = 0;

                        appVer = Integer.parseInt(fwVers[1]);
                        if (appVer > 0) {
                            int mainVer = appVer >> 8;
                            int subVer = appVer & 0xFF;
                            helmetVersion = mainVer + "." + subVer;
                            helmetVersionCode = mainVer * 10000 + subVer;
                        }

                        LogUtils.log("fw version = " + versionName + ",helmetVersion = " + helmetVersion);

                        Account account = new Account();
                        account.setMac(ChannelApi.getInstance().getMac());
                        account.setUserId(UserSession.getInstance().getUserId());
                        account.setVersionName(versionName);
                        account.setVersionCode(versionCode);
                        account.setDeviceType(6);
                        account.setProductId(5);
                        account.setModelId(3);
                        account.setSn(ChannelApi.getInstance().getSn());

                        // The helmet version goes into extInfo as a one-element JSON array with id
                        // 1, not into the account's own version fields.
                        DeviceExtModel[] extModel = new DeviceExtModel[1];
                        extModel[0] = new DeviceExtModel();
                        extModel[0].id = 1;
                        extModel[0].versionName = helmetVersion;
                        extModel[0].versionCode = helmetVersionCode;

                        account.setExtInfo(JsonUtils.toJson(extModel));

                        new DeviceBindUtil().bind(account, new ResultCallback() {

                            @Override
                            public void onSuccess(Object result) {
                                // Setting this stops a later disconnect from showing up as an
                                // error; the delayed finish leaves the success text on screen for
                                // one second.
                                bound = true;
                                statusText.setText(R.string.bind_success);
                                statusText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BindActivity.this.finish();
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onFailure(String msg) {
                                // A server-side failure re-enables rebinding but does not add to
                                // failCount.
                                statusText.setText(msg);
                                rebindButton.setEnabled(true);
                                rebindButton.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    // The code is stored; the box's versions are read next.
                    case WRITE_ACCESS_CODE:
                        text = getString(R.string.synchronizing);
                        break;
                    case BIND:
                        text = getString(R.string.pairing_success_writing_authentication_code);
                        break;
                    case OK:
                        // The device was found, so the scan animation is swapped for the bind
                        // animation and the press image is rocked to prompt a button press.
                        scanAnimation.stop();
                        animImage.setImageResource(R.drawable.anim_bind_device);
                        scanAnimation = (AnimationDrawable) animImage.getDrawable();
                        scanAnimation.start();

                        pressImage.setVisibility(View.VISIBLE);
                        pressImage.startAnimation(rotateAnim);
                        text = getString(R.string.lighting_press);
                        break;
                    case ERR:
                        scanAnimation.stop();
                        // Here arg1 is not ERR, so it indexes the specific error; any other error
                        // shows the generic text followed by the raw ordinal.
                        BleConnectionManager.BindError err = BleConnectionManager.BindError.values()[msg.arg1];
                        switch (err) {
                            case NO_DEVICE:
                                text = getString(R.string.not_find_device);
                                break;
                            case DISCONNECT:
                                text = getString(R.string.connect_disclose_retry);
                                break;
                            default:
                                text = getString(R.string.bind_fail_code) + msg.arg1;
                        }

                        rebindButton.setEnabled(true);
                        rebindButton.setVisibility(View.VISIBLE);

                        if (++failCount == maxFailCount)
                            startActivityForResult(new Intent(context, HelpeActivity.class), 1);
                        break;
                }

                // For BIND_SUCCESS this shows the synchronizing text until the bind callback
                // replaces it; a state with no case sets null.
                statusText.setText(text);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        statusText = (TextView) findViewById(R.id.txt_state);
        animImage = (ImageView) findViewById(R.id.img_anim);
        pressImage = (ImageView) findViewById(R.id.img_press);
        rebindButton = (Button) findViewById(R.id.btn_rebind);

        animImage.setImageResource(R.drawable.anim_scan_device);
        scanAnimation = (AnimationDrawable) animImage.getDrawable();

        // Rocks the image between 0 and 15 degrees about its centre; three repeats in REVERSE mode
        // give four 150 ms swings that end back at 0.
        rotateAnim = new RotateAnimation(0, 15, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setRepeatCount(3);
        rotateAnim.setRepeatMode(Animation.REVERSE);
        rotateAnim.setStartTime(300);
        rotateAnim.setDuration(150);

        // Paired with the unregister in onDestroy; Bluetooth state events arrive at onEventBtOpen.
        EventBus.getDefault().register(this);
        failCount = 0;

        onStartBind(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the channel open only when DeviceBindUtil reports a bound device; otherwise
        // leaving the screen disconnects and closes it.
        if (!DeviceBindUtil.isBound()) {
            ChannelApi.getInstance().disconnect();
            ChannelApi.getInstance().close();
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventBtOpen(AppEvents.BluetoothStateEvent e) {
        // A state of -1 restarts pairing; any other state closes the screen.
        if (e.state == -1) {
            onStartBind(null);
        } else
            finish();
    }

    /**
     * Resets the screen to its scanning state and installs a fresh channel callback; onCreate, the
     * Bluetooth event and the help result all call it with a null view.
     */
    public void onStartBind(View v) {
        statusText.setText(R.string.scanning_device_close_the_box);
        rebindButton.setEnabled(false);
        bound = false;
        scanAnimation.start();

        ChannelApi.getInstance().setCallback(new ChannelApi.ChannelCallback() {

            @Override
            public void onResult(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object obj) {
                // Ordinals are passed in what and arg1 so the handler can rebuild the enums with
                // values().
                handler.obtainMessage(state.ordinal(), error.ordinal(), 0, obj).sendToTarget();
            }

            @Override
            public void onDisconnected() {
                // Once bound is true, a dropped link after a successful bind is not reported.
                if (!bound)
                    handler.obtainMessage(BleConnectionManager.ConnectionState.ERR.ordinal(), BleConnectionManager.BindError.DISCONNECT.ordinal(), 0, null).sendToTarget();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the help screen. Result 0 (RESULT_CANCELED, e.g. back) closes this screen,
        // result 1 clears the counter and retries, and any other code leaves the screen as it is.
        if (requestCode == 1) {
            if (resultCode == 0) {
                finish();
            } else if (resultCode == 1) {
                failCount = 0;
                onStartBind(null);
            }
        }
    }
}
