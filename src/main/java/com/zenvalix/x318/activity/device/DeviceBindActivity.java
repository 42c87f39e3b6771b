/*
 * Runs a Bluetooth bind for one of two helmet models, using a registry connector chosen from the
 * "type" extra. Connector callbacks are turned into Handler messages, with the bind state ordinal
 * in what and the status ordinal in arg1, so all screen changes happen in handleMessage. A failure
 * shows the retry button and counts toward opening a help screen, and that screen's result either
 * closes this one or starts a new bind. A success replaces this screen with the control screen for
 * the same type. The bound flag is shared by the callbacks, the handler and onDestroy.
 */
package com.zenvalix.x318.activity.device;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.ble.core.BleDeviceRegistry;
import com.zenvalix.x318.ble.core.BleEvents;
import com.zenvalix.x318.utils.AppEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceBindActivity extends BaseActivity {
	private BleDeviceRegistry connector;
	private String deviceType = "is30";
	private TextView statusText;
	private Button rebindButton;
	private ImageView deviceImage;
	private ImageView animImage;
	private AnimationDrawable animation;
	private RotateAnimation rotateAnimation;
	private boolean bound;
	private int retryCount;
	/**
	 * The check uses ==, so the help screen opens once, when retryCount reaches 3, and opens again
	 * only after onActivityResult resets the count.
	 */
	private static int bindRetries = 3;
	/**
	 * This Handler is created during construction on the main thread, so messages posted from
	 * connector callbacks are handled there, where the views can be touched.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        	BleEvents.BindState bindState = BleEvents.BindState.values()[message.what]; // message类型
        	animation.stop();
        	animImage.setVisibility(View.INVISIBLE);
        	// The status is checked before the state, so a message whose arg1 is ERR counts as a
        	// failure whatever its what holds. For example, BIND_SUCCESS with status ERR still
        	// shows the failure text.
        	if(message.arg1 == BleEvents.BleStatus.ERR.ordinal()){
        		statusText.setText(R.string.bind_fail_text);
        		rebindButton.setEnabled(true);
        		rebindButton.setVisibility(View.VISIBLE);
        		Toast.makeText(getApplicationContext(), R.string.bind_fail_toast, Toast.LENGTH_LONG).show();
        		if (++retryCount == bindRetries)
        			startActivityForResult(new Intent(context, HelpeActivity.class), 1);
        		return;
        	}
        	switch (bindState) {
            case BIND_SUCCESS:
            	// A message queued before the activity was destroyed can still arrive here, and
            	// returning leaves the views and navigation untouched.
            	if(DeviceBindActivity.this.isDestroyed()){
            		return;
            	}
            	bound = true;
            	statusText.setText("绑定成功");
            	Intent controlIntent = new Intent(context, DeviceControlActivity.class);
            	controlIntent.putExtra("type", deviceType);
            	finish();
            	startActivity(controlIntent);
            	break;
            // This branch is reached when the state is ERR but the status is not, such as the
            // DISCONNECT status posted by onDisconnected.
            case ERR:
            statusText.setText(R.string.bind_fail_text);
    		rebindButton.setEnabled(true);
    		rebindButton.setVisibility(View.VISIBLE);
    		Toast.makeText(getApplicationContext(), R.string.bind_fail_toast, Toast.LENGTH_LONG).show();
    		if (++retryCount == bindRetries)
    			startActivityForResult(new Intent(context, HelpeActivity.class), 1);
            	break;
            default:
            	break;
            }
    	}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bind);
		statusText = (TextView) findViewById(R.id.txt_state);
		rebindButton = (Button) findViewById(R.id.btn_rebind);
		deviceImage = (ImageView) findViewById(R.id.img_bind_device);
		animImage = (ImageView) findViewById(R.id.img_anim);
		animImage.setImageResource(R.drawable.anim_helmet_bind_device);
		animation = (AnimationDrawable)animImage.getDrawable();
		rotateAnimation = new RotateAnimation(0, 15,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatCount(3);
		rotateAnimation.setRepeatMode(RotateAnimation.REVERSE);
		rotateAnimation.setStartTime(300);
		rotateAnimation.setDuration(150);
		
		deviceType = getIntent().getStringExtra("type");
		// "is30" selects the "SH30" connector, and any other type selects "SH50".
		connector = BleDeviceRegistry.getInstance(deviceType.equals("is30") ? "SH30" : "SH50");
		if (deviceType.equals("is30")){
			deviceImage.setImageResource(R.drawable.sh30_device);
		}else{
			deviceImage.setImageResource(R.drawable.sh50_device);
		}
		EventBus.getDefault().register(this);
		retryCount = 0;
		// Binding starts at once, without waiting for the rebind button.
		onStartBind(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a connector that did not bind is stopped and released, and a bound one is left as
		// it is.
		if (!connector.isBound()) {
			connector.stopScan();
			connector.release();
		}
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEventBtOpen(AppEvents.BluetoothStateEvent e) {
		// -1 is the result code reported when Bluetooth was enabled
		if (e.state == -1) {
			onStartBind(null);
		} else {
			finish();
		}

	}

	public void onStartBind(View v) {
		statusText.setText(com.zenvalix.x318.R.string.scanning_helmet_device_close_the_box);
		// The button stays disabled until a failure message enables it again.
		rebindButton.setEnabled(false);
		// This is cleared so that a disconnect during the new attempt is reported as a failure.
		bound = false;
		animImage.setVisibility(View.VISIBLE);
		animation.start();
		connector.bind(new BleDeviceRegistry.CommandCallback() {
			
			@Override
			public void onStateChanged(BleEvents.BindState bindState, BleEvents.BleStatus bleStatus, Object obj) {
				handler.obtainMessage(bindState.ordinal(),
						bleStatus.ordinal(), 0, obj).sendToTarget();
			}
			
			@Override
			public void onDisconnected() {
				// After a success, a later disconnect posts nothing.
				if (!bound) {
					handler.obtainMessage(
							BleEvents.BindState.ERR.ordinal(),
							BleEvents.BleStatus.DISCONNECT.ordinal(), 0, null)
							.sendToTarget();
				}
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the help screen opened after repeated failures. Result 0 closes this
		// screen, result 1 restarts the count and binds again, and any other result leaves the
		// screen as it is.
		if(requestCode == 1) {
			if(resultCode == 0) {
				finish();
			}else if(resultCode == 1) {
				retryCount = 0;
				onStartBind(null);
			}
		}
	}

}
