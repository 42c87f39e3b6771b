/*
 * Receives JPush broadcasts, logs each one with its extras expanded, and acts on two kinds: custom
 * messages and opened notifications. A custom message is a JSON text whose numeric "type" is
 * matched against ordinals of Constants.MessageType and turned into a notice, a deleted notify
 * record or an EventBus event. An opened notification whose extras carry SOS coordinates launches
 * SosLocationDetailActivity with them. updateChannel takes a parsed message map, writes a new
 * channel and privateTone to the bound device through ChannelApi and, on success, saves them to
 * the stored Account.
 */
package com.zenvalix.x318.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvalix.x318.activity.device.SosLocationDetailActivity;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.ChannelApi;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.service.MessageService;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.dao.NotifyRecord;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.UserSession;

import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理极光推送的广播
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "zenvalix";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras are read once and shared by the log line and the branches below; formatExtras
        // turns a null bundle into an empty string.
        Bundle bundle = intent.getExtras();
        Log.d(LOG_TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + formatExtras(bundle));

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            // The registration id is only logged; nothing in this receiver stores it.
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(LOG_TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(LOG_TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            // Custom messages are acted on here, and an opened SOS notification below. The other
            // JPush actions are logged and otherwise ignored.
            handleMessage(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(LOG_TAG, "[MyReceiver] 接收到推送下来的通知");
            // NOTIFICATION_ID is stored as an int, so it is read with getInt.
            int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            Log.d(LOG_TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(LOG_TAG, "[MyReceiver] 用户点击打开了通知");
            // The EXTRA string is passed as it is; openSosLocation does nothing when it is empty
            // or lacks coordinates.
            openSosLocation(context, bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d(LOG_TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w(LOG_TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d(LOG_TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String formatExtras(Bundle bundle) {
        // Builds one "\nkey:..., value:..." line per extra so the whole bundle goes out in a
        // single log call.
        StringBuilder sb = new StringBuilder();
        if (bundle == null) {
            return sb.toString();
        }
        for (String key : bundle.keySet()) {
            // These two keys hold an int and a boolean, so they are read with the matching typed
            // getter; getString on them would give null.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // A missing or empty extra string is logged and skipped rather than parsed as JSON.
                if (android.text.TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(LOG_TAG, "This message has no Extra data");
                    continue;
                }

                // The EXTRA JSON object is expanded into one line per inner key, each still
                // labelled with the outer key: {"a":1,"b":"x"} gives "value: [a - 1]" and "value:
                // [b - x]".
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // A malformed EXTRA string drops only its own lines; the loop goes on with the
                    // remaining keys.
                    Log.e(LOG_TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Parses the custom message body into a map and dispatches on its "type"; a type matching none
     * of the branches is ignored.
     */
    private void handleMessage(Context context, Bundle bundle) {

        String message = bundle.getString("cn.jpush.android.MESSAGE");

        Map<String, Object> map = (Map<String, Object>) JsonUtils.fromJson(message, Map.class);
        // A body that does not parse to a map, or has no "type", is logged and dropped.
        if (map == null || map.get("type") == null) {
            Log.w(LOG_TAG, "[MyReceiver] message without a type: " + message);
            return;
        }
        // The type goes through its string form and Double, so both "3" and "3.0" become the int 3
        // before it is compared with the enum ordinals.
        int type = Double.valueOf(map.get("type").toString()).intValue();
        // Messages of type 对讲频道 produce no action.
        if (type == Constants.MessageType.对讲频道.ordinal()) {
            // 对讲频道消息不做处理
        } else if (type == Constants.MessageType.消息通知.ordinal()) {
            // sendNotice receives null; what it sends is decided inside MessageService.
            new MessageService().sendNotice(null);
        } else if (type == Constants.MessageType.取消赞.ordinal()) {
            // For 取消赞 the "data" value is itself a JSON text, parsed a second time to reach
            // notifyServerId.
            Map<String, Object> dataMap = (Map<String, Object>) JsonUtils.fromJson(map.get("data").toString(), Map.class);
            // notifyServerId arrives as a Double and is truncated to the long id of the local
            // NotifyRecord.
            long id = ((Double) dataMap.get("notifyServerId")).longValue();
            NotifyRecord notifyRecord = MessageService.findNotifyRecord(id);
            // A record that is no longer stored is skipped, so a repeated message deletes nothing
            // further.
            if (notifyRecord != null) {

                MessageService.deleteNotifyRecord(notifyRecord);
            }
        } else if (type == Constants.MessageType.刷新组队列表.ordinal()) {
            // Listeners on the default EventBus do the refresh; this receiver does not touch the
            // list itself.
            EventBus.getDefault().post(new AppEvents.RefreshGroupListEvent());
        } else if (type == Constants.MessageType.刷新位置共享.ordinal()) {
            EventBus.getDefault().post(new AppEvents.LocationShareEvent(Constants.JoinType.加入));
        }
    }

    /**
     * An SOS alert arrives as a notification whose extras hold the position the SOS screen shows,
     * under its own intent keys: key_latitude and key_logitude (numbers), key_location and
     * key_sosName. Opening it shows that position; other notifications open nothing.
     */
    private static void openSosLocation(Context context, String extras) {
        if (android.text.TextUtils.isEmpty(extras)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(extras);
            // Both coordinates must be present; key_location and key_sosName may be missing and
            // then become "" through optString.
            if (!json.has("key_latitude") || !json.has("key_logitude")) {
                return;
            }
            Intent intent = new Intent(context, SosLocationDetailActivity.class);
            // getDouble throws JSONException when a coordinate is not a number; the catch below
            // logs it and nothing opens.
            intent.putExtra("key_latitude", json.getDouble("key_latitude"));
            intent.putExtra("key_logitude", json.getDouble("key_logitude"));
            intent.putExtra("key_location", json.optString("key_location"));
            intent.putExtra("key_sosName", json.optString("key_sosName"));
            // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP
            // drops any activities above an existing instance of that screen in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "SOS notification extras are not JSON: " + extras);
        }
    }

    /**
     * The map must hold the target tweet id under the current user's id as a string key, plus
     * "channel" and "privateTone"; the change applies only when that id equals the current tweet's
     * id. Example: for user 42 and {"42":7.0,"channel":3.0,"privateTone":1.0}, with current tweet
     * 7, channel 3 and tone 1 are sent.
     */
    private void updateChannel(Map<String, Object> map) {
        try {
            long tweetId = Double.valueOf(map.get(Long.toString(UserSession.getInstance().getUserId())).toString()).longValue();
            Tweet tweet = TweetRepository.findTweet(UserSession.getInstance().getCurrentTweetId());
            if (tweet != null && tweet.getId().longValue() == tweetId) {
                // Declared final so the callback below can use them.
                final int channel = Double.valueOf(map.get("channel").toString()).intValue();
                final int privateTone = Double.valueOf(map.get("privateTone").toString()).intValue();

                // Without a bound account there is no device MAC to address, so nothing is sent.
                final Account account = DeviceBindUtil.getAccount();
                if (account != null) {
                    // The tweet's own channelId is sent along with the new channel and tone.
                    ChannelApi.getInstance().updateChannel(account.getMac(), channel, privateTone, tweet.getChannelId().intValue(), new ChannelApi.ChannelCallback() {
                        @Override
                        public void onResult(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object result) {
                            switch (state) {
                                // Only a successful device update is copied into the stored
                                // Account; any other state leaves it unchanged.
                                case UPDATE_CHANNEL_SUCCESS:
                                    DeviceBindUtil deviceBindUtil = new DeviceBindUtil();
                                    account.setChannel(channel);
                                    account.setPrivateTone(privateTone);
                                    // The outcome of the save is not acted on.
                                    deviceBindUtil.saveAccount(account, new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object result) {

                                        }

                                        @Override
                                        public void onFailure(String errorMessage) {

                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure while reading the map, such as a missing key, a null value or a
            // non-numeric string, ends here and only prints the stack trace.
            e.printStackTrace();
        }
    }
}
