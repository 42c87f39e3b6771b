/*
 * Drives the control screen for one of two device models, chosen by the "type" intent extra, over
 * a shared BLE registry. It connects, then turns each status reply into label text, icons and
 * enabled controls, and turns taps and slider releases into sendConfig or sendTestMode calls.
 * Connection results reach the UI as Handler messages: what and arg1 carry BindState and BleStatus
 * ordinals. Status replies arrive through a registered listener that hops to the UI thread. Value
 * labels are shown or hidden by swapping LayoutParams between WRAP_CONTENT and a zero height or
 * width. resetControls is the one path back to the disconnected look, and it also drops the link.
 */
package com.zenvalix.x318.activity.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.ble.core.BleDeviceRegistry;
import com.zenvalix.x318.ble.core.BleDeviceRegistry.DeviceStatus;
import com.zenvalix.x318.ble.core.BleDeviceRegistry.DeviceStatusCallback;
import com.zenvalix.x318.ble.core.BleEvents.BindState;
import com.zenvalix.x318.ble.core.BleEvents.BleStatus;

import java.math.BigDecimal;

/**
 * 机器控制界面
 *
 */
public class DeviceControlActivity extends BaseActivity implements View.OnClickListener {

    private View sh30Control;
    /**
     * Rows for the four settings; each is clickable only while linked, as set by
     * updateControlsForState, resetControls and the status listener.
     */
    private View turnModeView;
    private View goModeView;
    private View testModeView;
    private View breakSwitchView;
    private TextView unbindView;
    private TextView connectView;
    private TextView connectStatusView;
    /**
     * Value labels filled from status replies and set back to the default placeholder by
     * resetControls.
     */
    private TextView helmetBatteryView;
    private TextView keyBatteryView;
    private TextView totalTimeView;
    private TextView thisTimeView;
    private TextView turnModeValueView;
    private TextView goModeValueView;
    private TextView testModeValueView;
    private TextView breakSwitchValueView;
    private TextView brightnessValueView;
    /**
     * Unit labels beside key battery and the two times; resetControls hides them with zero width
     * and the first status reply shows them again.
     */
    private TextView keyBatteryUnitView;
    private TextView totalTimeUnitView;
    private TextView thisTimeUnitView;
    private ImageView controlDeviceImageView;
    private ImageView turnModeIconView;
    private ImageView goModeIconView;
    private ImageView testModeIconView;
    private ImageView breakSwitchIconView;
    private SeekBar brightnessBar;

    /**
     * Shared registry instance for the chosen model, obtained through getInstance, so it may
     * already be connected when the screen opens.
     */
    private BleDeviceRegistry deviceController;
    /**
     * Overwritten in onCreate by the "type" extra; "is30" selects the SH30 registry and image, and
     * any other value selects the SH50 ones.
     */
    private String deviceType = "is30";

    /**
     * Created with no Looper argument while the activity is being constructed, so it runs messages
     * on that thread; connectDevice posts here so BLE callbacks update views there. what holds a
     * BindState ordinal, arg1 a BleStatus ordinal, and obj the response.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Rebuilds the enum from its ordinal; this only holds while connectDevice encodes with
            // ordinal() of the same enum.
            BindState state = BindState.values()[msg.what];

            // A BleStatus of ERR fails the bind whatever the state; the early return keeps the
            // switch below from toasting a second time when the state is ERR too.
            if (msg.arg1 == BleStatus.ERR.ordinal()) {
                Toast.makeText(getApplicationContext(), R.string.bind_fail_toast, Toast.LENGTH_LONG).show();
                resetControls();
                return;
            }
            // Only an ERR state acts. onDisconnected arrives here as state ERR with status
            // DISCONNECT, so a dropped link shows the same toast and reset; success shows up
            // through the status listener instead.
            switch (state) {

                case ERR:
                    Toast.makeText(getApplicationContext(), R.string.bind_fail_toast, Toast.LENGTH_LONG).show();
                    resetControls();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Finds all views, picks registry and image by type, draws the current connection state, then
     * starts connecting, registers the status and brightness listeners and asks for status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        sh30Control = findViewById(R.id.sh30_control);
        sh30Control.setOnClickListener(this);

        unbindView = (TextView) findViewById(R.id.txt_unbind);
        unbindView.setOnClickListener(this);
        connectView = (TextView) findViewById(R.id.txt_connect);
        connectView.setOnClickListener(this);
        turnModeView = findViewById(R.id.turn_mode);
        turnModeView.setOnClickListener(this);
        goModeView = findViewById(R.id.go_mode);
        goModeView.setOnClickListener(this);
        testModeView = findViewById(R.id.test_mode);
        testModeView.setOnClickListener(this);
        breakSwitchView = findViewById(R.id.break_switch);
        breakSwitchView.setOnClickListener(this);

        connectStatusView = (TextView) findViewById(R.id.txt_connect_status);
        helmetBatteryView = (TextView) findViewById(R.id.txt_helmet_battery);
        keyBatteryView = (TextView) findViewById(R.id.txt_key_battery);
        totalTimeView = (TextView) findViewById(R.id.txt_total_time);
        thisTimeView = (TextView) findViewById(R.id.txt_this_time);
        turnModeValueView = (TextView) findViewById(R.id.turn_mode_value);
        goModeValueView = (TextView) findViewById(R.id.go_mode_value);
        testModeValueView = (TextView) findViewById(R.id.test_mode_value);
        breakSwitchValueView = (TextView) findViewById(R.id.break_switch_value);
        brightnessBar = (SeekBar) findViewById(R.id.brightness);
        brightnessValueView = (TextView) findViewById(R.id.brightness_value);
        keyBatteryUnitView = (TextView) findViewById(R.id.txt_key_battery_unit);
        totalTimeUnitView = (TextView) findViewById(R.id.txt_total_time_unit);
        thisTimeUnitView = (TextView) findViewById(R.id.txt_this_time_unit);
        controlDeviceImageView = (ImageView) findViewById(R.id.control_device_img);

        turnModeIconView = (ImageView) findViewById(R.id.turn_mode_icon);
        goModeIconView = (ImageView) findViewById(R.id.go_mode_icon);
        testModeIconView = (ImageView) findViewById(R.id.test_mode_icon);
        breakSwitchIconView = (ImageView) findViewById(R.id.break_switch_icon);

        // Precondition: the launching intent must carry the "type" string extra, or the equals
        // call below throws.
        deviceType = getIntent().getStringExtra("type");
        deviceController = BleDeviceRegistry.getInstance(deviceType.equals("is30") ? "SH30" : "SH50");

        if (deviceType.equals("is30")) {
            controlDeviceImageView.setImageResource(R.drawable.sh30_device);
        } else {
            controlDeviceImageView.setImageResource(R.drawable.sh50_device);
        }

        // Draws from the registry's current link before connecting, since a shared instance may
        // already be linked.
        updateControlsForState();

        // connectDevice requests status before the listener exists; the request at the end of
        // onCreate comes after registration.
        connectDevice();
        bindStatusUpdates();

        setupBrightnessBar();

        deviceController.requestStatus();
    }

    /**
     * Routes taps by view id; rows made unclickable while disconnected deliver no taps here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_unbind:
                onUnbindClick();
                break;
            case R.id.txt_connect:
                onConnectClick();
                break;
            case R.id.turn_mode:
                showTurnModeMenu();
                break;
            case R.id.go_mode:
                showGoModeMenu();
                break;
            case R.id.test_mode:
                showTestModeMenu();
                break;
            case R.id.break_switch:
                toggleBreakSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation first; cancelling or the negative button leaves the link as it is.
     */
    public void onUnbindClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.unbind));
        builder.setMessage(getString(R.string.unbind_with_phone_no_more_connect));
        builder.setNegativeButton(getString(R.string.cancel), null);

        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The registry tells the linked helmet to forget this phone and drops the
                // connection once it answered; the screen closes.
                deviceController.unbind();
                finish();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Doubles as connect and disconnect: when linked it confirms and calls resetControls, which
     * disconnects and restores the idle look; otherwise it starts connectDevice.
     */
    public void onConnectClick() {
        if (deviceController.connection.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.sh30_disconnect));
            builder.setMessage(getString(R.string.disconnect));
            builder.setNegativeButton(getString(R.string.cancel), null);

            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetControls();
                }
            });
            builder.setCancelable(true);
            builder.show();

        } else {
            connectDevice();
        }
    }

    /**
     * Each choice sends its index 0 to 3 in the first sendConfig slot, with 255 in the other
     * three, the filler every sendConfig call here uses for slots it does not set. The label shows
     * the choice at once, without waiting for a status reply.
     */
    public void showTurnModeMenu() {

        PopupMenu popMenu = new PopupMenu(this, turnModeView);
        popMenu.inflate(R.menu.device_menu_turn_mode);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // WRAP_CONTENT undoes the zero height resetControls gives the label.
                LinearLayout.LayoutParams linearParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                switch (item.getItemId()) {
                    case R.id.turn_mode_0:
                        deviceController.sendConfig(0, 255, 255, 255);
                        turnModeValueView.setLayoutParams(linearParams);
                        turnModeValueView.setText(R.string.sh30_turn_mode_0);
                        return true;
                    case R.id.turn_mode_1:
                        deviceController.sendConfig(1, 255, 255, 255);
                        turnModeValueView.setLayoutParams(linearParams);
                        turnModeValueView.setText(R.string.sh30_turn_mode_1);
                        return true;
                    case R.id.turn_mode_2:
                        deviceController.sendConfig(2, 255, 255, 255);
                        turnModeValueView.setLayoutParams(linearParams);
                        turnModeValueView.setText(R.string.sh30_turn_mode_2);
                        return true;
                    case R.id.turn_mode_3:
                        deviceController.sendConfig(3, 255, 255, 255);
                        turnModeValueView.setLayoutParams(linearParams);
                        turnModeValueView.setText(R.string.sh30_turn_mode_3);
                        return true;
                    default:
                        // Returning false leaves an unknown item unhandled by this listener.
                        return false;
                }
            }
        });
        popMenu.show();
    }

    /**
     * Same pattern as the turn menu with the mode in the second slot, e.g. go_mode_2 sends (255,
     * 2, 255, 255).
     */
    public void showGoModeMenu() {

        PopupMenu popMenu = new PopupMenu(this, goModeView);
        popMenu.inflate(R.menu.device_menu_go_mode);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LinearLayout.LayoutParams linearParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                switch (item.getItemId()) {
                    case R.id.go_mode_0:
                        deviceController.sendConfig(255, 0, 255, 255);
                        goModeValueView.setLayoutParams(linearParams);
                        goModeValueView.setText(R.string.sh30_go_mode_0);
                        return true;
                    case R.id.go_mode_1:
                        deviceController.sendConfig(255, 1, 255, 255);
                        goModeValueView.setLayoutParams(linearParams);
                        goModeValueView.setText(R.string.sh30_go_mode_1);
                        return true;
                    case R.id.go_mode_2:
                        deviceController.sendConfig(255, 2, 255, 255);
                        goModeValueView.setLayoutParams(linearParams);
                        goModeValueView.setText(R.string.sh30_go_mode_2);
                        return true;
                    case R.id.go_mode_3:
                        deviceController.sendConfig(255, 3, 255, 255);
                        goModeValueView.setLayoutParams(linearParams);
                        goModeValueView.setText(R.string.sh30_go_mode_3);
                        return true;

                    default:
                        return false;
                }
            }
        });
        popMenu.show();
    }

    /**
     * Test modes go through sendTestMode with codes 1 to 5 in menu order: left, right, riding,
     * brake, stop. Status replies carry no test mode, so this label keeps whatever was last picked
     * here.
     */
    public void showTestModeMenu() {

        PopupMenu popMenu = new PopupMenu(this, testModeView);
        popMenu.inflate(R.menu.device_menu_test_mode);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LinearLayout.LayoutParams linearParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                switch (item.getItemId()) {
                    case R.id.test_mode_left:
                        deviceController.sendTestMode(1);
                        testModeValueView.setLayoutParams(linearParams);
                        testModeValueView.setText(R.string.sh30_test_mode_left);
                        return true;
                    case R.id.test_mode_right:
                        deviceController.sendTestMode(2);
                        testModeValueView.setLayoutParams(linearParams);
                        testModeValueView.setText(R.string.sh30_test_mode_right);
                        return true;
                    case R.id.test_mode_riding:
                        deviceController.sendTestMode(3);
                        testModeValueView.setLayoutParams(linearParams);
                        testModeValueView.setText(R.string.sh30_test_mode_riding);
                        return true;
                    case R.id.test_mode_brake:
                        deviceController.sendTestMode(4);
                        testModeValueView.setLayoutParams(linearParams);
                        testModeValueView.setText(R.string.sh30_test_mode_brake);
                        return true;
                    case R.id.test_mode_stop:
                        deviceController.sendTestMode(5);
                        testModeValueView.setLayoutParams(linearParams);
                        testModeValueView.setText(R.string.sh30_test_mode_stop);
                        return true;

                    default:
                        return false;
                }
            }
        });
        popMenu.show();
    }


    /**
     * Decides the direction from the label's current text, not from stored state, so the label
     * must hold one of the two switch strings; any other text makes the tap do nothing. The value
     * travels in the third sendConfig slot: on to off sends 0, off to on sends 1.
     */
    public void toggleBreakSwitch() {
        String switchText = breakSwitchValueView.getText().toString();

        if (switchText.equals(getString(R.string.sh30_break_switch_on))) {
            deviceController.sendConfig(255, 255, 0, 255);

            // Turning off hides the label with zero height but still sets its text to off, which
            // the next tap reads back.
            LinearLayout.LayoutParams linearParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            breakSwitchValueView.setLayoutParams(linearParams);
            breakSwitchValueView.setText(R.string.sh30_break_switch_off);
            breakSwitchIconView.setImageResource(R.drawable.ic_shache_off);

        } else if (switchText.equals(getString(R.string.sh30_break_switch_off))) {
            deviceController.sendConfig(255, 255, 1, 255);

            LinearLayout.LayoutParams linearParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            breakSwitchValueView.setLayoutParams(linearParams);
            breakSwitchValueView.setText(R.string.sh30_break_switch_on);
            breakSwitchIconView.setImageResource(R.drawable.ic_shache_on);

        }

    }

    /**
     * The device gets only the value at release: lastProgress follows every change and
     * onStopTrackingTouch sends it in the fourth slot. Dragging to 40 and letting go sends (255,
     * 255, 255, 40) once, however many steps the drag passed through.
     */
    private void setupBrightnessBar() {
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds 255 until the first progress change replaces it.
            int lastProgress = 255;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LinearLayout.LayoutParams linearParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                brightnessValueView.setLayoutParams(linearParams);
                brightnessValueView.setText(progress + "%");

                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                deviceController.sendConfig(255, 255, 255, lastProgress);
            }
        });
    }


    /**
     * Closes the screen without calling disconnect; the link stays with the shared registry.
     */
    @Override
    public void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The registry outlives this screen; it must not keep reporting status to it.
        deviceController.setStatusListener(null);
    }


    /**
     * 根据连接状态更新控制界面
     */
    private void updateControlsForState() {
        // Picks the linked or idle look from the registry's connection alone, without changing
        // label layouts; the connect button stays clickable either way.
        if (deviceController.connection.isConnected()) {
            connectView.setText(R.string.sh30_disconnect);
            connectStatusView.setText(R.string.sh30_connected);
            // Brightness text comes from the bar's own progress because this runs only in
            // onCreate, before any status reply.
            brightnessValueView.setText(brightnessBar.getProgress() + "%");

            turnModeIconView.setImageResource(R.drawable.ic_zhuan_on);
            goModeIconView.setImageResource(R.drawable.ic_xingchemoshi_on);
            testModeIconView.setImageResource(R.drawable.ic_youzhuan_on);
            breakSwitchIconView.setImageResource(R.drawable.ic_shache_on);

            connectView.setClickable(true);
            turnModeView.setClickable(true);
            goModeView.setClickable(true);
            testModeView.setClickable(true);
            breakSwitchView.setClickable(true);

            brightnessBar.setClickable(true);
            brightnessBar.setEnabled(true);
            brightnessBar.setSelected(true);
            brightnessBar.setFocusable(true);


        } else {
            connectView.setText(R.string.sh30_connect);
            connectStatusView.setText(R.string.sh30_not_connected);

            turnModeIconView.setImageResource(R.drawable.ic_zhuan_off);
            goModeIconView.setImageResource(R.drawable.ic_xingchemoshi_off);
            testModeIconView.setImageResource(R.drawable.ic_youzhuan_off);
            breakSwitchIconView.setImageResource(R.drawable.ic_shache_off);

            connectView.setClickable(true);
            turnModeView.setClickable(false);
            goModeView.setClickable(false);
            testModeView.setClickable(false);
            breakSwitchView.setClickable(false);

            brightnessBar.setClickable(false);
            brightnessBar.setEnabled(false);
            brightnessBar.setSelected(false);
            brightnessBar.setFocusable(false);


        }
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // When already linked no new connect is issued, yet the button still shows connecting; the
        // status reply then restores it through the listener.
        if (!deviceController.connection.isConnected()) {
            // Both callbacks forward into messageHandler, moving results onto its thread and
            // encoding the enums as ordinals.
            deviceController.connect(new BleDeviceRegistry.CommandCallback() {
                @Override
                public void onStateChanged(BindState state, BleStatus status, Object response) {
                    messageHandler.obtainMessage(state.ordinal(), status.ordinal(), 0, response).sendToTarget();
                }

                @Override
                public void onDisconnected() {
                    messageHandler.obtainMessage(BindState.ERR.ordinal(), BleStatus.DISCONNECT.ordinal(), 0, null).sendToTarget();
                }
            });
        }

        // The button stays unclickable until a status reply or resetControls enables it again,
        // which blocks repeated connect taps.
        connectView.setClickable(false);
        connectView.setText(R.string.sh30_connecting);
        deviceController.requestStatus();

    }

    /**
     * 界面重置
     */
    private void resetControls() {
        // Disconnects first, so every caller, including the failure paths in messageHandler, ends
        // with the link dropped.
        deviceController.connection.disconnect();

        connectView.setText(R.string.sh30_reconnect);
        connectStatusView.setText(R.string.sh30_not_connected);

        helmetBatteryView.setText(R.string.sh30_default_value);
        keyBatteryView.setText(R.string.sh30_default_value);
        totalTimeView.setText(R.string.sh30_default_value);
        thisTimeView.setText(R.string.sh30_default_value);

        brightnessValueView.setText("0%");

        turnModeIconView.setImageResource(R.drawable.ic_zhuan_off);
        goModeIconView.setImageResource(R.drawable.ic_xingchemoshi_off);
        testModeIconView.setImageResource(R.drawable.ic_youzhuan_off);
        breakSwitchIconView.setImageResource(R.drawable.ic_shache_off);

        // Value labels are hidden by zero height and the unit labels below by zero width; the
        // status listener restores both with WRAP_CONTENT.
        LinearLayout.LayoutParams turnModeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        turnModeValueView.setLayoutParams(turnModeLp);
        LinearLayout.LayoutParams goModeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        goModeValueView.setLayoutParams(goModeLp);
        LinearLayout.LayoutParams testModeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        testModeValueView.setLayoutParams(testModeLp);
        LinearLayout.LayoutParams breakSwitchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        breakSwitchValueView.setLayoutParams(breakSwitchLp);
        LinearLayout.LayoutParams brightnessLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        brightnessValueView.setLayoutParams(brightnessLp);

        LinearLayout.LayoutParams keyBatteryLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyBatteryUnitView.setLayoutParams(keyBatteryLp);
        LinearLayout.LayoutParams totalTimeLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        totalTimeUnitView.setLayoutParams(totalTimeLp);
        LinearLayout.LayoutParams thisTimeLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        thisTimeUnitView.setLayoutParams(thisTimeLp);

        connectView.setClickable(true);
        turnModeView.setClickable(false);
        goModeView.setClickable(false);
        testModeView.setClickable(false);
        breakSwitchView.setClickable(false);

        brightnessBar.setClickable(false);
        brightnessBar.setEnabled(false);
        brightnessBar.setSelected(false);
        brightnessBar.setFocusable(false);
        // Moving the bar fires the seek listener as well, which sets lastProgress to 0 when the
        // bar was elsewhere.
        brightnessBar.setProgress(0);


    }

    /**
     * 新消息时更新界面
     */
    private void bindStatusUpdates() {
        // Each status reply is taken as a live link: it enables all controls and switches the
        // button to disconnect, whatever the screen showed before.
        deviceController.setStatusListener(new DeviceStatusCallback() {
            @Override
            public void onStatusReceived(final DeviceStatus status) {
                // 在UI线程中运行
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A key battery value of 255 is shown as the placeholder "- -" instead of
                        // a number.
                        String helmetBattery = status.helmetBattery + "%";
                        String keyBattery = status.keyBattery != 255 ? String.valueOf(status.keyBattery) : "- -";
                        // Times are divided by 3600 and rounded half up to two places: totalTime
                        // 5400 gives 1.5, shown as "1.50", and 4000 gives 1.111…, shown as "1.11".
                        // Taking the value as a double first keeps the division from truncating.
                        double time = status.totalTime;
                        BigDecimal duration = new BigDecimal(time / 3600).setScale(2, BigDecimal.ROUND_HALF_UP);
                        String totalTime = String.valueOf(duration);
                        double time2 = status.thisTime;
                        BigDecimal duration2 = new BigDecimal(time2 / 3600).setScale(2, BigDecimal.ROUND_HALF_UP);
                        String thisTime = String.valueOf(duration2);
                        String brightness = status.brightness + "%";

                        // Each label starts at a fallback, so values outside 0 to 3 show mode 0,
                        // and break switch values other than 0 and 1 show off.
                        String turnMode = getResources().getString(R.string.sh30_turn_mode_0);
                        switch (status.turnMode) {
                            case 0:
                                turnMode = getResources().getString(R.string.sh30_turn_mode_0);
                                break;
                            case 1:
                                turnMode = getResources().getString(R.string.sh30_turn_mode_1);
                                break;
                            case 2:
                                turnMode = getResources().getString(R.string.sh30_turn_mode_2);
                                break;
                            case 3:
                                turnMode = getResources().getString(R.string.sh30_turn_mode_3);
                                break;
                            default:
                                break;
                        }

                        String goMode = getResources().getString(R.string.sh30_go_mode_0);
                        switch (status.goMode) {
                            case 0:
                                goMode = getResources().getString(R.string.sh30_go_mode_0);
                                break;
                            case 1:
                                goMode = getResources().getString(R.string.sh30_go_mode_1);
                                break;
                            case 2:
                                goMode = getResources().getString(R.string.sh30_go_mode_2);
                                break;
                            case 3:
                                goMode = getResources().getString(R.string.sh30_go_mode_3);
                                break;
                            default:
                                break;
                        }

                        String breakSwitch = getResources().getString(R.string.sh30_break_switch_off);
                        switch (status.breakSwitch) {
                            case 0:
                                breakSwitch = getResources().getString(R.string.sh30_break_switch_off);
                                break;
                            case 1:
                                breakSwitch = getResources().getString(R.string.sh30_break_switch_on);
                                break;
                            default:
                                break;
                        }
                        // Mode icons switch to their on images; the break icon tests zero against
                        // non-zero.
                        turnModeIconView.setImageResource(R.drawable.ic_zhuan_on);
                        goModeIconView.setImageResource(R.drawable.ic_xingchemoshi_on);
                        testModeIconView.setImageResource(R.drawable.ic_youzhuan_on);

                        if (status.breakSwitch == 0) {
                            breakSwitchIconView.setImageResource(R.drawable.ic_shache_off);
                        } else {
                            breakSwitchIconView.setImageResource(R.drawable.ic_shache_on);
                        }
                        connectView.setClickable(true);
                        turnModeView.setClickable(true);
                        goModeView.setClickable(true);
                        testModeView.setClickable(true);
                        breakSwitchView.setClickable(true);

                        brightnessBar.setClickable(true);
                        brightnessBar.setEnabled(true);
                        brightnessBar.setSelected(true);
                        brightnessBar.setFocusable(true);
                        connectView.setText(R.string.sh30_disconnect);
                        connectStatusView.setText(R.string.sh30_connected);
                        helmetBatteryView.setText(helmetBattery);
                        keyBatteryView.setText(keyBattery);
                        totalTimeView.setText(totalTime);
                        thisTimeView.setText(thisTime);
                        // This setProgress runs the seek listener too, which rewrites the
                        // brightness text and lastProgress before the next line sets the text
                        // again.
                        brightnessBar.setProgress(status.brightness);
                        brightnessValueView.setText(brightness);

                        // Test mode text is not set here, since the status has none; only its
                        // layout is restored below.
                        turnModeValueView.setText(turnMode);
                        goModeValueView.setText(goMode);

                        breakSwitchValueView.setText(breakSwitch);
                        LinearLayout.LayoutParams turnModeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        turnModeValueView.setLayoutParams(turnModeLp);
                        LinearLayout.LayoutParams goModeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        goModeValueView.setLayoutParams(goModeLp);
                        LinearLayout.LayoutParams testModeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        testModeValueView.setLayoutParams(testModeLp);
                        LinearLayout.LayoutParams brightnessLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        brightnessValueView.setLayoutParams(brightnessLp);

                        LinearLayout.LayoutParams keyBatteryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        keyBatteryUnitView.setLayoutParams(keyBatteryLp);
                        LinearLayout.LayoutParams totalTimeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        totalTimeUnitView.setLayoutParams(totalTimeLp);
                        LinearLayout.LayoutParams thisTimeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        thisTimeUnitView.setLayoutParams(thisTimeLp);

                        // The break label is hidden while the switch is off, matching what
                        // toggleBreakSwitch does on a tap.
                        if (status.breakSwitch == 0) {
                            LinearLayout.LayoutParams breakSwitchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                            breakSwitchValueView.setLayoutParams(breakSwitchLp);
                        } else {
                            LinearLayout.LayoutParams breakSwitchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            breakSwitchValueView.setLayoutParams(breakSwitchLp);
                        }
                    }
                });
            }

            @Override
            public void onStateChanged(BindState bindState, BleStatus bleStatus) {

            }
        });
    }

}
