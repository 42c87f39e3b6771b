/*
 * Shows a two-column grid of supported devices, reflects each card's binding and link state, and
 * routes taps to control, binding or guide screens. Battery events from the control box move its
 * card between connecting, idle and disconnected. When that link drops, they start a reconnect. A
 * level report that arrives while not connecting also starts firmware checks and a delayed
 * permission flow, which can end at the notification-listener settings. Key events from the box
 * answer calls, toggle music, or drive push-to-talk: press records through DeviceHelper, and
 * release sends the clip to every private chat group. All status changes write into deviceModels,
 * and refreshList then redraws it on the UI thread.
 */
package com.zenvalix.x318.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.zenvalix.x318.AppBootstrap;
import com.zenvalix.x318.R;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.ChannelApi;
import com.zenvalix.x318.ble.core.BleDeviceRegistry;
import com.zenvalix.x318.activity.device.BindActivity;
import com.zenvalix.x318.activity.device.DeviceActivity;
import com.zenvalix.x318.activity.device.DeviceBindActivity;
import com.zenvalix.x318.activity.device.DeviceControlActivity;
import com.zenvalix.x318.activity.person.MyActivity;
import com.zenvalix.x318.activity.tweet.TweetActivity;
import com.zenvalix.x318.activity.tweet.WatchFragment;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.service.UpgradeManager;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.model.DeviceListModel;
import com.zenvalix.x318.model.UpgradeModel;
import com.zenvalix.x318.utils.AppConfig;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.AudioHelper;
import com.zenvalix.x318.utils.DeviceHelper;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.SoundPlayer;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.utils.receivephone.PhoneCallHelper;
import com.zenvalix.x318.widget.TwoButtonDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceNewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The first code tags the runtime permission request handled in onRequestPermissionsResult;
     * the second tags the notification-listener settings screen, which is checked in
     * onActivityResult.
     */
    public static final int REQUEST_PHONE_STATE_PERMISSION = 0x11;
    public static final int REQUEST_NOTIFICATION_LISTENER = REQUEST_PHONE_STATE_PERMISSION + 1;

    /**
     * Taken from the host TweetActivity. It may still be null here, so handleVolumeKeyAction
     * fetches it again before use.
     */
    private WatchFragment ridingHelper;

    /**
     * The same list instance is handed to the adapter on every refresh, so status written into its
     * items shows up on the next redraw.
     */
    private List<DeviceListModel> deviceModels = new ArrayList<>();
    /**
     * Values written into each row's connected status. They are instance fields rather than static
     * constants, but every row is compared against these same values.
     */
    public int STATUS_CONNECTED = 1;
    public int STATUS_IDLE = 0;
    public int STATUS_DISCONNECTED = -1;

    private RecyclerView deviceList;
    private ImageView brochureView;
    private DeviceListAdapter adapter;
    private Activity activity;
    long timestamp;

    /**
     * Registries looked up by model name. Their isBound and connection.isConnected values are read
     * live by bindItem and by the open methods.
     */
    private BleDeviceRegistry sh30Connection = BleDeviceRegistry.getInstance("SH30");
    private BleDeviceRegistry sh50Connection = BleDeviceRegistry.getInstance("SH50");
    /**
     * True from showConnecting until showIdleStatus or showDisconnected. The battery handler uses
     * it so that only a level report arriving while not connecting calls showConnecting, and only
     * a link loss during a connection marks the card disconnected.
     */
    private boolean connecting = false;
    /** Battery icon of the control box's last report, -1 when none (or the link dropped). */
    private int bc30BatteryIcon = -1;
    /**
     * Set only by updateDeviceStatus, which first clears all three, so at most one of them is true
     * after any call.
     */
    public boolean ba10Linked = false;
    public boolean ba20Linked = false;
    public boolean ba30Linked = false;
    private String username, password;
    /**
     * Because these are final Strings with constant initializers, deviceTypeBa30 counts as a
     * constant and can be used as a switch case label below.
     */
    public final String deviceTypeBa10 = "LS_BA10";
    public final String deviceTypeBa20 = "LS_BA20";
    public final String deviceTypeBa30 = "LS_BA30";
    public final int deviceIndexBa10 = 1;
    public final int deviceIndexBa20 = 2;
    public final int deviceIndexBa30 = 3;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null parent means the root's own layout size comes from the layout file rather than
        // from the container.
        View view = inflater.inflate(R.layout.fragment_device_new, null);

        view.findViewById(R.id.view_left).setOnClickListener(this);
        view.findViewById(R.id.iv_brochure).setOnClickListener(this);

        deviceList = view.findViewById(R.id.rv_devicelist);
        activity = getActivity();
        // This cast requires the host activity to be a TweetActivity; any other host throws
        // ClassCastException here.
        ridingHelper = ((TweetActivity) activity).getWatchFragment();

        // The registration is removed only in onDestroy, so onCreateView can run again while this
        // instance is still registered. EventBus throws if the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The order matters here. Rows must exist before the adapter shows them, and refreshList
        // dereferences adapter, so initAdapter must run before it.
        loadDeviceList();
        initAdapter();
        refreshList();
        // The interphone account is read from AppConfig first. If either part is empty, both
        // values are replaced by the signed-in session's pair.
        username = AppConfig.getInstance().getUsername();
        password = AppConfig.getInstance().getPassword();
        // Talks go out as chat voice messages, so without an interphone account of its own the
        // push-to-talk uses the signed-in chat account.
        if (username.equals("") || password.equals("")) {
            username = UserSession.getInstance().getUsername();
            password = UserSession.getInstance().getPassword();
        }
        // DeviceHelper receives credentials only when both are non-empty. For example, a session
        // with a username but an empty password leaves DeviceHelper's previous values in place.
        if (!username.equals("") && !password.equals("")) {
            DeviceHelper.getInstance().setUsername(username);
            DeviceHelper.getInstance().setPassword(password);
        }
        return view;
    }

    /**
     * Cards read binding and link state live in bindItem, so redrawing on resume picks up a
     * binding made on another screen, such as BindActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Clearing connecting lets the next battery level report call showConnecting again.
     */
    public void showIdleStatus() {
        setBc30Status(STATUS_IDLE);
        connecting = false;
    }

    /**
     * Also called from the reconnect listener's onDisconnected callback, so the card drops to -1
     * even when the retry fails.
     */
    public void showDisconnected() {
        setBc30Status(STATUS_DISCONNECTED);
        connecting = false;
    }

    /**
     * The BC30 row is set to STATUS_CONNECTED and connecting goes true. Firmware updates are
     * checked once per process. Two seconds later the phone-state permission is requested. Every
     * call schedules another request.
     */
    public void showConnecting() {
        setBc30Status(STATUS_CONNECTED);
        connecting = true;
        if (!UpgradeManager.upgradeChecked) {
            // The update check starts with type 1; checkFirmwareUpdate moves on to type 2 only if
            // type 1 reports nothing.
            checkFirmwareUpdate(1);
        }

        // The request runs two seconds after the connect report, and its result goes through
        // onRequestPermissionsResult.
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                requestPhoneStatePermission();
            }
        }, 2000);
    }

    /**
     * Rows are matched by display name "BC30"; rows with any other name are left as they are.
     * The list is redrawn only while attached; a detached fragment just keeps the status.
     */
    public void setBc30Status(int status) {
        for (int i = 0; i < deviceModels.size(); i++) {
            DeviceListModel model = deviceModels.get(i);
            if (model.getDeviceName().equals("BC30")) {
                model.setConnectedStatus(status);
            }
        }
        // Statuses are already stored in the rows above, so a later onCreateView or onResume
        // redraw still shows them.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    private void resetConnectionFlags() {
        ba10Linked = false;
        ba20Linked = false;
        ba30Linked = false;
    }

    /**
     * Only one device type is shown as linked at a time. Rows whose type equals dType take the
     * given status, and every other row except BC30 is forced to -1. For example, ("LS_BA30", 1)
     * sets that row to 1, the others to -1, and ba30Linked to true.
     */
    public void updateDeviceStatus(String dType, int status) {
        resetConnectionFlags();
        for (int i = 0; i < deviceModels.size(); i++) {
            DeviceListModel model = deviceModels.get(i);
            // The BC30 row is skipped by its display name, so its status is managed only through
            // setBc30Status.
            if (model.getDeviceName().equals("BC30")) continue;
            if (model.getDeviceType().equals(dType)) {
                model.setConnectedStatus(status);
                if (status == STATUS_CONNECTED) {
                    if (dType.equals(deviceTypeBa10))
                        ba10Linked = true;
                    else if (dType.equals(deviceTypeBa20))
                        ba20Linked = true;
                    else if(dType.equals(deviceTypeBa30))
                        ba30Linked = true;
                }
            } else {
                // This is reached for each row of another type, even when the status is not
                // connected.
                model.setConnectedStatus(STATUS_DISCONNECTED);
            }
        }
        refreshList();
    }

    /**
     * The BC30 row keeps its status; every other row becomes -1 and all three link flags are
     * cleared.
     */
    public void disconnectAllDevices() {
        resetConnectionFlags();
        for (int i = 0; i < deviceModels.size(); i++) {
            DeviceListModel model = deviceModels.get(i);
            if (model.getDeviceName().equals("BC30")) continue;
            model.setConnectedStatus(STATUS_DISCONNECTED);
        }
        refreshList();
    }

    /**
     * Checks firmware type 1, then type 2. A null result for type 1 triggers the type 2 check,
     * while a null result for type 2 ends the chain because upgradeType is no longer 1. Errors are
     * ignored and also end the chain, so at most one dialog appears.
     */
    private void checkFirmwareUpdate(final int upgradeType) {
        UpgradeManager manager = new UpgradeManager();
        manager.checkUpgrade(upgradeType, new UpgradeManager.UpgradeCallback() {
            @Override
            public void onError(String s) {
            }

            @Override
            public void onResult(UpgradeModel upgradeModel) {
                if (upgradeModel != null) {
                    // 有升级
                    TwoButtonDialog upgradeDialog = TwoButtonDialog.show(activity, getString(R.string.discover_new_firmware), getString(R.string.goto_update_new_firmware));
                    upgradeDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                        @Override
                        public void onButtonClick(int btnPosition) {
                            // Position 0 opens the device screen where the update happens; any
                            // other position does nothing here.
                            if (btnPosition == 0) {
                                startActivity(new Intent(context, DeviceActivity.class));
                            }
                        }
                    });
                    // The dialog can be closed only through its buttons, not with back or an
                    // outside tap.
                    upgradeDialog.setCancelable(false);
                } else {
                    if (upgradeType == 1) {
                        checkFirmwareUpdate(2);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the guarded register in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    private void initAdapter() {
        // Each row inflates device_list_item, and the grid lays the rows out two per line.
        adapter = new DeviceListAdapter(R.layout.device_list_item);
        deviceList.setLayoutManager(new GridLayoutManager(activity, 2));
        deviceList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                DeviceListModel model = (DeviceListModel) baseQuickAdapter.getItem(position);
                // Whole-item taps pass openType 1. Types not listed here do nothing.
                switch (model.getDeviceType()) {
                    case "sh30":
                        openSh30Device(1);
                        break;
                    case "sh50b":
                        openSh50Device(1);
                        break;
                    case "sg40":
                        openSg40Device(1);
                        break;
                    case "sg30":
                        openSg30Device(1);
                        break;
                    case "sg30o":
                        openSg30oDevice(1);
                        break;
                    case deviceTypeBa30:
                        openBa30Device(1);
                        break;
                    case "bc30":
                        openBc30Device(1);
                        break;
                }
            }
        });
    }

    /**
     * Posting to the UI thread lets background callers use this method. It needs an attached
     * activity and an adapter that already exists.
     */
    private void refreshList() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same list is passed each time and then a full redraw is forced, so in-place
                // status changes on the rows are shown.
                adapter.setNewData(deviceModels);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A card adapter over DeviceListModel rows; all binding is delegated to bindItem.
     */
    public class DeviceListAdapter extends BaseQuickAdapter<DeviceListModel, BaseViewHolder> {
        public DeviceListAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(final BaseViewHolder helper, DeviceListModel item) {
            bindItem(helper, item);
        }

        /**
         * The link button comes from live state, not from the row's stored connected status. With
         * canLink false, the card shows the to-link button and the unconnected icon. Bound but not
         * connected gives the not-linked button, and bound and connected gives the linked button.
         * For example, a bound bc30 whose channel is down shows the not-linked button.
         */
        protected void bindItem(BaseViewHolder holder, final DeviceListModel model) {
            ImageUtils.load(null, (ImageView) holder.getView(R.id.grid_device_img), model.getConnectedIcon());
            // For sg types, INVISIBLE hides the button but keeps its space, so every card has the
            // same size.
            holder.getView(R.id.grid_device_btn_img).setVisibility(model.getDeviceType().startsWith("sg") ? View.INVISIBLE : View.VISIBLE);
            holder.setText(R.id.grid_device_name,model.getDeviceName());
            // Visibility is set in both branches because holders are recycled and would otherwise
            // keep the previous row's state.
            if (!model.getDeviceDetail().equals("")){
                holder.getView(R.id.grid_device_detail).setVisibility(View.VISIBLE);
                holder.setText(R.id.grid_device_detail,model.getDeviceDetail());
            }
            else {
                holder.getView(R.id.grid_device_detail).setVisibility(View.GONE);
            }

            // Types other than sh50b, sh30 and bc30 leave both values false, so those cards always
            // take the to-link branch.
            Boolean canLink = false;
            Boolean isLinked = false;

            switch (model.getDeviceType()) {
                case "sh50b":
                    canLink = sh50Connection.isBound();
                    isLinked = sh50Connection.connection.isConnected();
                    break;
                case "sh30":
                    canLink = sh30Connection.isBound();
                    isLinked = sh30Connection.connection.isConnected();
                    break;
                case "bc30":
                    canLink = DeviceBindUtil.isBound();
                    isLinked = ChannelApi.getInstance().isConnected();
                    break;
            }
            // The bc30 card shows the box's battery while its link is up.
            boolean showBattery = model.getDeviceType().equals("bc30") && isLinked && bc30BatteryIcon != -1;
            // The battery view is hidden explicitly whenever it is not shown, so a recycled holder
            // does not carry over another card's battery icon.
            holder.getView(R.id.grid_device_battery).setVisibility(showBattery ? View.VISIBLE : View.GONE);
            if (showBattery) {
                holder.setImageResource(R.id.grid_device_battery, bc30BatteryIcon);
            }
            // The connected icon loaded above is replaced with the unconnected one only when the
            // device is not bound.
            if (!canLink) {
                holder.setImageResource(R.id.grid_device_btn_img, R.drawable.gridview_btn_tolink);
                holder.setImageResource(R.id.grid_device_img, model.getUnConnectedIcon());
            } else if(isLinked){
                holder.setImageResource(R.id.grid_device_btn_img, R.drawable.gridview_btn_linked);
            }else {
                holder.setImageResource(R.id.grid_device_btn_img,R.drawable.gridview_btn_notlink);
            }

            // Tapping the device image passes openType 2, which the open methods treat the same as
            // a whole-item tap.
            holder.setOnClickListener(R.id.grid_device_img, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (model.getDeviceType()) {
                        case "sh30":
                            openSh30Device(2);
                            break;
                        case "sh50b":
                            openSh50Device(2);
                            break;
                        case "sg40":
                            openSg40Device(2);
                            break;
                        case "sg30":
                            openSg30Device(2);
                            break;
                        case "sg30o":
                            openSg30oDevice(2);
                            break;
                        case deviceTypeBa30:
                            openBa30Device(2);
                            break;
                        case "bc30":
                            openBc30Device(2);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Tapping the link button passes openType 3, which leads to binding instead of a guide
            // page for types that support binding.
            holder.setOnClickListener(R.id.grid_device_btn_img, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (model.getDeviceType()) {
                        case "sh30":
                            openSh30Device(3);
                            break;
                        case "sh50b":
                            openSh50Device(3);
                            break;
                        case deviceTypeBa30:
                            openBa30Device(3);
                            break;
                        case "bc30":
                            // For an unbound bc30, an explanatory dialog comes first. Continuing
                            // calls openBc30Device(3), which then opens BindActivity because the
                            // box is still unbound.
                            if (DeviceBindUtil.isBound())
                                openBc30Device(3);
                            else {
                                // Cancel has no listener and only closes the dialog, as does
                                // tapping outside it.
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                                alertBuilder.setTitle(getString(R.string.bc30_tips_title));
                                alertBuilder.setMessage(getString(R.string.bc30_tips_content));
                                alertBuilder.setNegativeButton(getString(R.string.cancel), null);
                                alertBuilder.setPositiveButton(getString(R.string.permission_continue), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openBc30Device(3);
                                    }
                                });
                                alertBuilder.setCancelable(true);
                                alertBuilder.show();
                            }
                            break;
                        case "sg40":
                            openSg40Device(3);
                            break;
                        case "sg30":
                            openSg30Device(3);
                            break;
                        case "sg30o":
                            openSg30oDevice(3);
                            break;
                        default:
                            break;
                    }
                }
            });

        }
    }

    /**
     * Grid order is insertion order: sh50b, sh30, LS_BA30, bc30, sg40, sg30, sg30o. Every row
     * starts at -1. The list is rebuilt on each call, since onCreateView can run again.
     */
    private void loadDeviceList() {
        deviceModels.clear();
        DeviceListModel sh50bModel = new DeviceListModel();
        sh50bModel.setConnectedIcon(R.drawable.gridview_sh50b);
        sh50bModel.setUnConnectedIcon(R.drawable.gridview_sh50b);
        sh50bModel.setConnectedStatus(this.STATUS_DISCONNECTED);
        sh50bModel.setDeviceDetail(getString(R.string.device_sh50b_detail));
        sh50bModel.setDeviceName(getString(R.string.device_sh50b));
        sh50bModel.setDeviceType("sh50b");

        DeviceListModel sh30Model = new DeviceListModel();
        sh30Model.setConnectedIcon(R.drawable.gridview_sh30);
        sh30Model.setUnConnectedIcon(R.drawable.gridview_sh30);
        sh30Model.setConnectedStatus(this.STATUS_DISCONNECTED);
        sh30Model.setDeviceDetail(getString(R.string.device_sh30_detail));
        sh30Model.setDeviceName(getString(R.string.device_sh30));
        sh30Model.setDeviceType("sh30");

        // This row shows the sh50 name and guide but carries type LS_BA30, so its taps go to
        // openBa30Device.
        DeviceListModel sh50Model = new DeviceListModel();
        sh50Model.setConnectedIcon(R.drawable.gridview_sh50);
        sh50Model.setUnConnectedIcon(R.drawable.gridview_sh50);
        sh50Model.setConnectedStatus(this.STATUS_DISCONNECTED);
        sh50Model.setDeviceDetail(getString(R.string.device_sh50_detail));
        sh50Model.setDeviceName(getString(R.string.device_sh50));
        sh50Model.setDeviceType(deviceTypeBa30);

        // The status methods find this row through the resolved device_bc30 string, so that string
        // must read exactly "BC30" in every locale. Taps and bindItem use the type "bc30" instead.
        DeviceListModel bc30Model = new DeviceListModel();
        bc30Model.setConnectedIcon(R.drawable.gridview_bc30);
        bc30Model.setUnConnectedIcon(R.drawable.gridview_bc30);
        bc30Model.setConnectedStatus(this.STATUS_DISCONNECTED);
        bc30Model.setDeviceDetail(getString(R.string.device_bc30_detail));
        bc30Model.setDeviceName(getString(R.string.device_bc30));
        bc30Model.setDeviceType("bc30");

        DeviceListModel sg40Model = new DeviceListModel();
        sg40Model.setConnectedIcon(R.drawable.gridview_sg40);
        sg40Model.setUnConnectedIcon(R.drawable.gridview_sg40);
        sg40Model.setConnectedStatus(this.STATUS_DISCONNECTED);
        sg40Model.setDeviceDetail(getString(R.string.device_sg40_detail));
        sg40Model.setDeviceName(getString(R.string.device_sg40));
        sg40Model.setDeviceType("sg40");

        DeviceListModel sg30Model = new DeviceListModel();
        sg30Model.setConnectedIcon(R.drawable.gridview_sg30);
        sg30Model.setUnConnectedIcon(R.drawable.gridview_sg30);
        sg30Model.setConnectedStatus(this.STATUS_DISCONNECTED);
        sg30Model.setDeviceDetail(getString(R.string.device_sg30_detail));
        sg30Model.setDeviceName(getString(R.string.device_sg30));
        sg30Model.setDeviceType("sg30");

        DeviceListModel sg30oModel = new DeviceListModel();
        sg30oModel.setConnectedIcon(R.drawable.gridview_sg30o);
        sg30oModel.setUnConnectedIcon(R.drawable.gridview_sg30o);
        sg30oModel.setConnectedStatus(this.STATUS_DISCONNECTED);
        sg30oModel.setDeviceDetail(getString(R.string.device_sg30o_detail));
        sg30oModel.setDeviceName(getString(R.string.device_sg30o));
        sg30oModel.setDeviceType("sg30o");

        deviceModels.add(sh50bModel);
        deviceModels.add(sh30Model);
        deviceModels.add(sh50Model);
        deviceModels.add(bc30Model);
        deviceModels.add(sg40Model);
        deviceModels.add(sg30Model);
        deviceModels.add(sg30oModel);
    }

    /**
     * Handles the two header views wired in onCreateView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_left:
                openMyPage(view);
                break;
            case R.id.iv_brochure:
                openGuide();
                break;
        }
    }

    public void openMyPage(View v) {
        startActivity(new Intent(context, MyActivity.class));
    }

    /**
     * Opens the main guide as a web page inside the app, passed through the url extra.
     */
    public void openGuide() {
        Intent intent = new Intent(activity, SimpleWebActivity.class);
        intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/main/index.html");
        startActivity(intent);
    }

    public void openAdornGuide() {
        Intent intent = new Intent(activity, SimpleWebActivity.class);
        intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/adorn/index.html");
        startActivity(intent);
    }

    // openType: 1 = list item clicked, 2 = device image clicked, 3 = link button clicked
    public void openSh50Device(int openType) {
        // Every target receives the type extra "is50", whichever screen is chosen below.
        Intent intent = new Intent();
        intent.putExtra("type", "is50");
        // For openType 1 or 2, a bound device goes to control and an unbound one goes to the
        // product guide page.
        switch (openType) {
            case 1:
            case 2:
                if (sh50Connection.isBound()) {
                    intent.setClass(activity, DeviceControlActivity.class);
                } else {
                    intent.setClass(activity, SimpleWebActivity.class);
                    intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/helmet_version/sh50b/index.html");
                }
                break;
            // The link button goes to the binding screen instead of the guide when the device is
            // unbound.
            case 3:
                if (sh50Connection.isBound()) {
                    intent.setClass(activity, DeviceControlActivity.class);
                } else {
                    intent.setClass(activity, DeviceBindActivity.class);
                }
                break;
        }
        startActivity(intent);
    }

    public void openSh30Device(int openType) {
        Intent intent = new Intent();
        intent.putExtra("type", "is30");
        switch (openType) {
            case 1:
            case 2:
                if (sh30Connection.isBound()) {
                    intent.setClass(activity, DeviceControlActivity.class);
                } else {
                    intent.setClass(activity, SimpleWebActivity.class);
                    intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/helmet_version/sh30/index.html");
                }
                break;
            case 3:
                if (sh30Connection.isBound()) {
                    intent.setClass(activity, DeviceControlActivity.class);
                } else {
                    intent.setClass(activity, DeviceBindActivity.class);
                }
                break;
        }
        startActivity(intent);
    }

    /**
     * Every open type shows the same guide page, since this type has no binding or control path
     * here.
     */
    public void openBa30Device(int openType) {
        Intent intent = new Intent();
        switch (openType) {
            case 1:
            case 2:
            case 3:
                intent.setClass(activity, SimpleWebActivity.class);
                intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/helmet_version/sh50/index.html");
                break;
        }
        startActivity(intent);
    }

    /**
     * Whether the box is bound comes from DeviceBindUtil rather than a registry. Bound boxes
     * always open DeviceActivity.
     */
    public void openBc30Device(int openType) {
        Intent intent = new Intent();
        switch (openType) {
            case 1:
            case 2:
                if (DeviceBindUtil.isBound()) {
                    intent.setClass(activity, DeviceActivity.class);
                } else {
                    intent.setClass(activity, SimpleWebActivity.class);
                    intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/device/index.html");
                }
                break;
            case 3:
                if (DeviceBindUtil.isBound()) {
                    intent.setClass(activity, DeviceActivity.class);
                } else {
                    // An analytics event is logged just before the unbound box is sent to binding.
                    com.umeng.analytics.MobclickAgent.onEvent(context, "bind_device");
                    intent.setClass(activity, BindActivity.class);
                }
                break;
        }
        startActivity(intent);
    }

    public void openSg40Device(int openType) {
        Intent intent = new Intent();
        switch (openType) {
            case 1:
            case 2:
            case 3:
                intent.setClass(activity, SimpleWebActivity.class);
                intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/helmet_version/sg40/index.html");

                break;
        }
        startActivity(intent);
    }

    public void openSg30Device(int openType) {
        Intent intent = new Intent();
        switch (openType) {
            case 1:
            case 2:
            case 3:
                intent.setClass(activity, SimpleWebActivity.class);
                intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/helmet_version/sg30/index.html");

                break;
        }
        startActivity(intent);
    }

    public void openSg30oDevice(int openType) {
        Intent intent = new Intent();
        switch (openType) {
            case 1:
            case 2:
            case 3:
                intent.setClass(activity, SimpleWebActivity.class);
                intent.putExtra("url", "http://www.helmet-guide.example/guide/cn/helmet_version/sg30o/index.html");

                break;
        }
        startActivity(intent);
    }

    /**
     * Opens the same screen as openBc30Device for a bound box, and goes straight to binding
     * otherwise, with no guide or analytics step.
     */
    public void onDeviceClick() {
        startActivity(DeviceBindUtil.isBound() ? new Intent(activity, DeviceActivity.class) : new Intent(activity, BindActivity.class));
    }

    /**
     * Delivered on the main thread, so it can touch state and start the reconnect directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeviceBattery(AppEvents.BatteryEvent event) {
        // A report with both level and value at 0 carries nothing and is dropped before any state
        // changes.
        if (event.level == 0 && event.value == 0) return;
        // A state of -1 means the link is gone. The icon is cleared so bindItem hides the battery,
        // and the card is marked disconnected only if a connection was in progress.
        if (event.state == -1) {
            LogUtils.log("控制盒蓝牙中断");
            bc30BatteryIcon = -1;
            if (connecting) {
                showDisconnected();
            }
            // 断开后需要重连
            Account account = DeviceBindUtil.getAccount();
            // A reconnect is tried only when a bound account is stored. Its listener acts only on
            // onDisconnected.
            if (account != null) {
                BleConnectionManager.getInstance().connect(new BleConnectionManager.ConnectionListener() {
                    @Override
                    public void onStateChanged(BleConnectionManager.ConnectionState connectionState, BleConnectionManager.BindError bindError, Object o) {

                    }

                    @Override
                    public void onDisconnected() {
                        showDisconnected();
                    }
                }, account.getMac());
            }
            return;
        }
        int resId = -1;
        // Levels 0 and 1 share the lowest icon. Any other value outside 0–4 leaves resId at -1, so
        // such reports change nothing.
        switch (event.level) {
            case 0:
            case 1:
                resId = R.drawable.ic_power_1;
                break;
            case 2:
                resId = R.drawable.ic_power_2;
                break;
            case 3:
                resId = R.drawable.ic_power_3;
                break;
            case 4:
                resId = R.drawable.ic_power_full;
                break;
        }
        // For example, level 3 stores ic_power_3 and redraws the grid. If connecting was false,
        // showConnecting then marks the card and starts the firmware and permission steps.
        if (resId != -1) {
            bc30BatteryIcon = resId;
            refreshList();
        }
        if (resId != -1 && !connecting) {
            showConnecting();
        }
    }

    private boolean pendingCall;

    /**
     * Type 1 is a single key press, and values 1 and 7 are the only ones acted on. Otherwise,
     * value 1 with type 2 is a press and with type 4 a release. For example, (2,1) starts talking,
     * or answers while ringing, and (4,1) sends the clip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventPTTNotify(AppEvents.KeyEventMessage event) {
        LogUtils.debug("HXChatUtil", "event.type:" + event.type + ",event.value:" + event.value);
        if (event.type == 1) {
            if (event.value == 1) {
                if (incomingCall) {
                    // answerCall failures are caught and printed so they do not reach EventBus.
                    try {
                        PhoneCallHelper.getInstance(activity).answerCall(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (event.value == 4) {
            } else if (event.value == 3) {
            } else if (event.value == 7) {
                handleVolumeKeyAction();
            }
            return;
        }
        // Type 4 stops talking even while ringing, but only when DeviceHelper reports itself
        // available.
        if (event.value == 1) {
            if (event.type == 2) {
                if (incomingCall) {
                    try {
                        PhoneCallHelper.getInstance(activity).answerCall(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (DeviceHelper.getInstance().isAvailable()) {
                        startPtt();
                    }
                }
            } else if (event.type == 4) {
                if (DeviceHelper.getInstance().isAvailable()) {
                    stopPtt();
                }
            }
        }
    }

    /**
     * The action is read from a setting string: "0" toggles music playback, "1" requires an active
     * riding session, and "2" answers a call. Any other value does nothing.
     */
    private void handleVolumeKeyAction() {
        String volumeKeyAction = AppConfig.getInstance().getVolumeKeyAction();
        if (volumeKeyAction.equals("0")) {
            if (MainApplication.getAudioManager().isMusicActive()) {
                AudioHelper.setMusicPlaying(getActivity(), false);
            } else {
                AudioHelper.setMusicPlaying(getActivity(), true);
            }
        } else if (volumeKeyAction.equals("1")) {
            // The helper is fetched again here because it may not have existed when the view was
            // created.
            if (ridingHelper == null) {
                ridingHelper = ((TweetActivity) activity).getWatchFragment();
            }
            // When riding has started, this branch does nothing; otherwise the user is asked to
            // start riding first.
            if (ridingHelper != null && ridingHelper.isStarted()) {

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.start_your_riding_first);
                    }
                });
            }
        } else if (volumeKeyAction.equals("2")) {
            // The call is answered without checking incomingCall, unlike the key handler.
            try {
                PhoneCallHelper.getInstance(activity).answerCall(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so they outlive this fragment instance. OFFHOOK sets callActive but leaves
     * incomingCall unchanged, and IDLE clears both.
     */
    public static boolean incomingCall, callActive;

    /**
     * Delivered on a background thread. The in-call flag in AppBootstrap is updated only on
     * ringing and idle.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventPhoneState(AppEvents.PhoneStateEvent event) {
        if (event.state == TelephonyManager.CALL_STATE_RINGING) {
            incomingCall = true;
            callActive = false;
            pendingCall = false;
            AppBootstrap.getInstance().setInCall(incomingCall);
        } else if (event.state == TelephonyManager.CALL_STATE_OFFHOOK) {
            callActive = true;
        } else if (event.state == TelephonyManager.CALL_STATE_IDLE) {
            incomingCall = false;
            callActive = false;
            AppBootstrap.getInstance().setInCall(incomingCall);
        }
    }


    /**
     * startPtt does nothing while this is true. stopPtt clears it and ends talking, and each async
     * step below re-checks it.
     */
    boolean pttStarted = false;

    /**
     * Repeated press events while talking are ignored until stopPtt clears the flag.
     */
    private void startPtt() {
        if (!pttStarted) {
            pttStarted = true;
            playPttStartSound();
        }
    }

    /**
     * The sequence is start tone, then 600 ms, then the recorder starts, then onReady sets
     * talking. Each stage checks pttStarted again, so a release at any point stops the chain
     * before the next stage.
     */
    private void playPttStartSound() {
        LogUtils.debug("ptt", "1");
        // Speaker mode is turned off before the tone plays.
        AudioHelper.setSpeakerMode(activity, false);
        SoundPlayer.getInstance().play(R.raw.start300, new SoundPlayer.SoundCallback() {
            @Override
            public void onComplete(boolean success) {
                if (pttStarted) {
                    ThreadUtils.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pttStarted) {
                                LogUtils.debug("ptt", "2");
                                DeviceHelper.getInstance().startRecord(activity, new DeviceHelper.Callback() {
                                    @Override
                                    public void onReady() {
                                        // The talking flag goes up only once the recorder reports
                                        // ready, and only if the key is still held.
                                        if (pttStarted) {
                                            LogUtils.debug("ptt", "3");
                                            AppBootstrap.getInstance().setTalking(true);
                                            LogUtils.debug("ptt", "4");
                                            if (!pttStarted) {
                                                stopPtt();
                                            }
                                        } else {
                                            // The release came before the recorder was ready, so
                                            // DeviceHelper's callback is cleared.
                                            DeviceHelper.getInstance().setCallback(null);
                                        }
                                    }
                                });
                            }
                        }
                    }, 600);
                }
            }
        });
    }

    /**
     * Clears the flag first so pending stages in playPttStartSound stop. The talking state is
     * dropped before recording stops.
     */
    private void stopPtt() {
        pttStarted = false;
        AppBootstrap.getInstance().setTalking(false);
        DeviceHelper.Voice voice = DeviceHelper.getInstance().stopRecord();
        // A null result from stopRecord means nothing is sent. Otherwise, one message is built and
        // sent per private group; for example, three groups with two private ones give two sends.
        if (voice != null) {
            // The intercom talks in the user's private groups.
            for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
                if (!group.isPublic()) {
                    sendVoiceMessage(group.getGroupId(), voice.path, voice.seconds);
                }
            }
        }
    }

    /**
     * toUser is a group id, and each message is tagged as a private-group chat. Only error code
     * 201 starts the re-login path; other errors are just logged. Any exception is caught and
     * printed.
     */
    private void sendVoiceMessage(String toUser, String voiceUrl, int length) {
        try {
            EMMessage emMessage = EMMessage.createVoiceSendMessage(voiceUrl, length, toUser);
            if (emMessage != null) {
                emMessage.setAttribute("key_group_type", "private_group");
                emMessage.setChatType(EMMessage.ChatType.GroupChat);
                emMessage.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        LogUtils.debug("msg", "success");
                    }

                    @Override
                    public void onError(int code, final String error) {
                        LogUtils.debug("msg", "fail:" + code + ":" + error);
                        // The callback runs off the UI thread, so toasts are posted through the
                        // activity, which must still be attached.
                        if (code == 201) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(getString(R.string.send_msg_error));
                                }
                            });
                            // The re-login always uses the session account, even when the
                            // interphone account came from AppConfig.
                            final String username = UserSession.getInstance().getUsername();
                            String password = UserSession.getInstance().getPassword();

                            EMClient.getInstance().login(username, password, new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    //重新登陆成功后，重新发送此条信息
                                    LogUtils.log("hx relogin onSuccess");

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(getString(R.string.resend_msg_success));
                                        }
                                    });

                                    // The same message object is sent again, not a new copy.
                                    resendMessage(emMessage);
                                }

                                @Override
                                public void onError(int i, final String s) {
                                    // 重新登录失败，提示用户
                                    LogUtils.log("hx relogin error");

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(getString(R.string.resend_msg_failed));
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(int i, String s) {
                        LogUtils.debug("msg", "onProgress:" + i + ":" + s);
                    }
                });
                EMClient.getInstance().chatManager().sendMessage(emMessage);
            }
            // A chat refresh is posted even when the message could not be created.
            EventBus.getDefault().post(new AppEvents.ChatRefreshEvent());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Setting the status back to CREATE before sending again makes the chat manager treat the
     * message as new. Subscribers then refresh the chat view.
     */
    public void resendMessage(EMMessage message) {
        message.setStatus(EMMessage.Status.CREATE);
        EMClient.getInstance().chatManager().sendMessage(message);
        EventBus.getDefault().post(new AppEvents.ChatRefreshEvent());
    }

    /**
     * If either permission is missing, both are requested together; otherwise it goes straight on
     * to the notification check.
     */
    private void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}, REQUEST_PHONE_STATE_PERMISSION);
        } else {
            onPermissionsGranted();
        }
    }

    /**
     * Only the first result, READ_PHONE_STATE, decides the outcome, so a refusal of outgoing-call
     * access alone still counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_STATE_PERMISSION: {
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    onPermissionsGranted();
                } else {
                    TwoButtonDialog.show(activity, getString(R.string.bc30_ask_permission), getString(R.string.need_open_phone_state_permission), getString(R.string.cancel), getString(R.string.confirm)).setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                        @Override
                        public void onButtonClick(int btnPosition) {
                            // Position 0 requests again, and each refusal brings this dialog back.
                            // The other button shows a toast and a dialog whose listener does
                            // nothing.
                            if (btnPosition == 0) {
                                requestPhoneStatePermission();
                            } else {
                                ToastUtils.show(R.string.cancel_cannot_use_function);
                                showMessageDialog(getString(R.string.need_open_phone_state_permission), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                            }
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Only a bound control box continues to the notification-listener check.
     */
    private void onPermissionsGranted() {
        if (DeviceBindUtil.isBound()) {
            checkNotificationPermission();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTIFICATION_LISTENER) {
            // When the user comes back from settings, the enabled list is read again. A toast
            // appears only if the list exists and still lacks this package; a null list shows
            // nothing.
            String notiList = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
            if (notiList != null && !notiList.contains(activity.getApplicationContext().getPackageName())) {
                ToastUtils.show(R.string.cancel_cannot_use_function);
            }
        }
    }

    /**
     * The enabled-listener setting is checked by a substring match on the package name. If the
     * setting is null, no dialog appears.
     */
    private void checkNotificationPermission() {
        String notiList = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
        if (notiList != null && !notiList.contains(activity.getApplicationContext().getPackageName())) {
            TwoButtonDialog dialog2 = TwoButtonDialog.show(activity, getString(R.string.friendly_tips), getString(R.string.device_need_open_notification), getString(R.string.cancel), getString(R.string.confirm));
            dialog2.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                @Override
                public void onButtonClick(int btnPosition) {
                    // Position 0 opens the system listener settings with a request code, and
                    // onActivityResult checks the outcome when the user returns.
                    if (btnPosition == 0) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivityForResult(intent, REQUEST_NOTIFICATION_LISTENER);
                    } else {
                        ToastUtils.show(R.string.cancel_cannot_use_function);
                    }
                }
            });
        }
    }
}
