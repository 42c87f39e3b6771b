/*
 * A private-group version of GroupsActivity. It forces private mode and reloads the groups from
 * the server when a RefreshPrivateGroupEvent arrives, when group creation succeeds, or when a
 * detail screen reports that the group was left or destroyed.
 */
package com.zenvalix.x318.activity.chat;

import android.content.Intent;
import android.os.Bundle;

import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivateGroupListActivity extends GroupsActivity {
	
	 @Override
	protected void resetPrivateMode() {
		privateMode = true;
	}

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Registration is paired with the unregister in onDestroy, so events stop once the
	        // activity is gone.
	        EventBus.getDefault().register(this);
	    }
		@Override
		protected void onDestroy() {
			super.onDestroy();
			EventBus.getDefault().unregister(this);
		}
		
		/**
		 * With BACKGROUND mode, refreshGroupsFromServer runs off the main thread when the event is
		 * posted from it; the detail screen posts this event from the main thread.
		 */
		@Subscribe(threadMode = ThreadMode.BACKGROUND)
		public void onEventRefreshPrivateGroup(AppEvents.RefreshPrivateGroupEvent event) {
			refreshGroupsFromServer();
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case REQUEST_CREATE_GROUP:
				if (resultCode == ChooseFriendsActivity.RESULT_SUCCESS) {
					ToastUtils.show(R.string.create_success);
					refreshGroupsFromServer();
				} else if (resultCode == ChooseFriendsActivity.RESULT_FAILED) {
					ToastUtils.show(R.string.create_fail);
				}
				break;
			case REQUEST_GROUP_DETAIL:
				// Both result codes come from PrivateGroupDetailActivity; any other detail result
				// leaves the list as it is.
				if (resultCode == PrivateGroupDetailActivity.RESULT_GROUP_DESTROYED
						|| resultCode == PrivateGroupDetailActivity.RESULT_GROUP_LEFT) {
					refreshGroupsFromServer();
				}
				break;
			default:
				break;
			}
	}
}
