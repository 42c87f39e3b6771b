package com.zenvalix.x318.activity.tweet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseFragment;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.LocationData;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.service.LocationService;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * TweetActivity's bike-computer tab ("码表"): the control box's link state and live GPS speed
 * (ble.LocationData), and a ride recorder. While a ride is started every valid fix of the box is
 * kept as a track point [lat, lng, altitude, speed km/h, distance from the start m]; stopping it
 * from the button opens RideDetailActivity on the track as a new ride, which saves the record.
 * TweetActivity reports its reconnects of the box: resetState before one, onConnectError when the
 * link fails or drops.
 */
public class WatchFragment extends BaseFragment implements LocationData.LocationListener {
    private static final String TEMP_LATLONS = "temp_latlons";
    private static final int MSG_TICK = 1;
    private static final long TICK_MS = 1000;

    private TextView stateText;
    private TextView speedText;
    private TextView distanceText;
    private TextView timeText;
    private Button startButton;

    private boolean started;
    private long startTime;
    private long endTime;
    private final List<double[]> points = new ArrayList<>();
    /** Metres. */
    private float distance;
    private float maxSpeed;
    private int maxAltitude;
    /** Metres climbed. */
    private float climb;
    /** A box fix within this time makes the phone's fixes wait (the box's GPS has priority). */
    private static final long BOX_FIX_PRIORITY_MS = 3000;
    /** onFixUpdated's mode of a phone fix (box fixes have a mode above 0). */
    private static final int PHONE_FIX = 0;
    private long lastBoxFixTime;
    private Context appContext;
    /** The phone's GPS while a ride is started: LocationService runs in the foreground. */
    private LocationService.LocationBinder locationBinder;
    private final ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationBinder = (LocationService.LocationBinder) service;
            locationBinder.setCallback(new LocationService.LocationCallback() {
                @Override
                public void onLocationData(LocationData.Fix fix) {
                    if (fix.status == 1) {
                        onFixUpdated(fix, PHONE_FIX);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationBinder = null;
        }
    };

    /** Refreshes the ride time once a second while a ride is started. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK && started) {
                showRide();
                sendEmptyMessageDelayed(MSG_TICK, TICK_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        LocationData.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_watch, container, false);
        stateText = (TextView) view.findViewById(R.id.tv_watch_state);
        speedText = (TextView) view.findViewById(R.id.tv_watch_speed);
        distanceText = (TextView) view.findViewById(R.id.tv_watch_distance);
        timeText = (TextView) view.findViewById(R.id.tv_watch_time);
        startButton = (Button) view.findViewById(R.id.btn_watch_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (started) {
                    setStarted(false);
                    openRideDetail();
                } else {
                    setStarted(true);
                }
            }
        });
        showRide();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocationData.getInstance().removeListener(this);
        handler.removeMessages(MSG_TICK);
        if (started) {
            stopLocationService();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starting clears the previous track and starts the clock; stopping keeps the track (the stop
     * button then opens it, a quit from TweetActivity drops it with the screen).
     */
    public void setStarted(boolean start) {
        if (start == started) {
            return;
        }
        started = start;
        if (start) {
            points.clear();
            distance = 0;
            maxSpeed = 0;
            maxAltitude = 0;
            climb = 0;
            startTime = System.currentTimeMillis();
            endTime = startTime;
            handler.sendEmptyMessageDelayed(MSG_TICK, TICK_MS);
            startLocationService();
        } else {
            endTime = System.currentTimeMillis();
            handler.removeMessages(MSG_TICK);
            stopLocationService();
        }
        if (startButton != null) {
            startButton.setText(start ? "结束骑行" : "开始骑行");
        }
        showRide();
    }

    /** The box is about to be reconnected: its state is unknown until the link reports. */
    public void resetState() {
        showState("正在连接设备…");
        if (speedText != null) {
            speedText.setText(StringUtils.formatDecimal(0));
        }
    }

    public void onConnectError() {
        showState("设备连接失败");
        if (speedText != null) {
            speedText.setText(StringUtils.formatDecimal(0));
        }
    }

    @Override
    public void onConnectionChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error) {
        if (state == BleConnectionManager.ConnectionState.ERR) {
            onConnectError();
        } else if (state == BleConnectionManager.ConnectionState.OK) {
            showState("设备已连接");
        }
    }

    @Override
    public void onFixUpdated(LocationData.Fix fix, int mode) {
        if (mode != PHONE_FIX) {
            lastBoxFixTime = fix.time;
        } else if (fix.time - lastBoxFixTime < BOX_FIX_PRIORITY_MS) {
            return;
        }
        showState("GPS 已定位");
        if (speedText != null) {
            speedText.setText(StringUtils.formatDecimal(fix.speed));
        }
        if (!started) {
            return;
        }
        if (!points.isEmpty()) {
            double[] last = points.get(points.size() - 1);
            distance += AMapUtils.calculateLineDistance(new LatLng(last[0], last[1]),
                    new LatLng(fix.latitude, fix.longitude));
            if (fix.altitude > last[2]) {
                climb += (float) (fix.altitude - last[2]);
            }
            maxAltitude = Math.max(maxAltitude, fix.altitude);
        } else {
            maxAltitude = fix.altitude;
        }
        maxSpeed = Math.max(maxSpeed, fix.speed);
        points.add(new double[]{fix.latitude, fix.longitude, fix.altitude, fix.speed, distance});
        showRide();
    }

    @Override
    public void onSignalLost() {
        showState("GPS 信号丢失");
    }

    @Override
    public void onSignalRestored() {
        showState("GPS 已定位");
    }

    private void startLocationService() {
        Intent service = new Intent(appContext, LocationService.class);
        appContext.startService(service);
        appContext.bindService(service, locationConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopLocationService() {
        if (locationBinder != null) {
            locationBinder.setCallback(null);
            locationBinder = null;
        }
        appContext.unbindService(locationConnection);
        appContext.stopService(new Intent(appContext, LocationService.class));
    }

    private void showState(String text) {
        if (stateText != null) {
            stateText.setText(text);
        }
    }

    private void showRide() {
        if (distanceText == null) {
            return;
        }
        long end = started ? System.currentTimeMillis() : endTime;
        distanceText.setText(StringUtils.formatDecimal(distance / 1000f));
        timeText.setText(StringUtils.formatDuration((end - startTime) / 1000));
    }

    /** Hands the stopped ride to RideDetailActivity (a new ride: key_from left at its default). */
    private void openRideDetail() {
        if (points.size() < 2) {
            ToastUtils.show("骑行记录太短，未保存");
            return;
        }
        LineLocationModel model = new LineLocationModel();
        model.latLons = new ArrayList<>(points);
        model.latLonCount = points.size();
        model.distance = distance;
        model.startTime = startTime;
        model.endTime = endTime;
        model.rideTimeSec = (int) ((endTime - startTime) / 1000);
        model.speed = model.rideTimeSec > 0 ? distance / model.rideTimeSec * 3.6f : 0;
        model.maxSpeed = maxSpeed;
        model.setMaxAltitude(maxAltitude);
        model.setSlopeAltitudeHeigt(climb);
        FileUtils.writeFile(TEMP_LATLONS, JsonUtils.toJson(model));
        Intent intent = new Intent(getActivity(), RideDetailActivity.class);
        intent.putExtra(RideDetailActivity.LOCATIONS_FILE_KEY, TEMP_LATLONS);
        startActivity(intent);
    }
}
