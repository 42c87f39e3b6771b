/*
 * Shows a private chat group's members and lets the viewer act on the group through the Hyphenate
 * group manager. onCreate binds the views, reads the group id, name and owner from the launching
 * intent, starts a member load, and then sets the UI to owner mode (invite, rename, long-press
 * removal) or member mode (quit button). Loading, leaving, renaming, removing and destroying each
 * run their server call on ThreadUtils.execute or a new Thread, then post UI changes back with
 * runOnUiThread. Outcomes reach the caller as setResult codes and as EventBus refresh events.
 */
package com.zenvalix.x318.activity.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.person.UserInfoActivity;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.UserManager;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.AvatarPreviewer;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.EditTextDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PrivateGroupDetailActivity extends BaseActivity implements
		View.OnClickListener {
    /**
     * Used only to request users who are missing from the local store during a load; the lookups
     * themselves go through the static UserManager.getLocalUser.
     */
    private UserManager userCache;
	/**
	 * These result codes go back to the caller; PrivateGroupListActivity reloads its group list on
	 * either one.
	 */
	public static final int RESULT_GROUP_LEFT = 6;
	public static final int RESULT_GROUP_DESTROYED = 5;
	private ImageView rightImage;
	private Activity activity;
	private TextView titleView;
	private RelativeLayout changeNameLayout;
	private Button quitButton;
	private SwipeRefreshLayout refreshLayout;
	private TextView groupNameView;
	private ListView memberList;
	private LayoutInflater inflater;
	private MemberAdapter adapter;
	private String groupId = "";
	private String groupName = "";
	/**
	 * Ids from the last completed load, including the owner when the viewer is not the owner;
	 * passed to the invite screen as key_group_member.
	 */
	List<String> memberIds = new ArrayList<String>();
	/**
	 * After a load this is the same list object the adapter holds, so removing through
	 * adapter.getMembers() also changes this field.
	 */
	List<User> members = new ArrayList<User>();
	private String ownerId = "";
	/**
	 * Set once in readIntent, before updateOwnerUi reads it.
	 */
	private Boolean isOwner = false;
	private ImageView expandIcon;
	private static class MemberViewHolder {
		public ImageView avatar;
		public TextView nickView;
	}

	/**
	 * The list is replaced as a whole by setMembers, and getMembers returns that same list, so
	 * callers can edit what is shown and then call notifyDataSetChanged.
	 */
	private class MemberAdapter extends BaseAdapter implements View.OnClickListener {
		List<User> members = new ArrayList<User>();

        private void setMembers(List<User> members) {
            this.members = members;
        }

		private List<User> getMembers() {
            return members;
        }

		@Override
		public int getCount() {
			return members == null ? 0 : members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the list's click handlers go by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemberViewHolder holder;
			if (convertView == null) {
				holder = new MemberViewHolder();
				convertView = inflater.inflate(R.layout.item_private_member, null);
				holder.avatar = (ImageView) convertView
						.findViewById( R.id.img_avatar);
				holder.nickView = (TextView) convertView
						.findViewById(R.id.txt_nick);
				convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}
            User member = members.get(position);
            if (member != null) {
                ImageUtils.load(member.getEmail(),
                        holder.avatar, R.drawable.default_head);
                holder.nickView.setText(member.getName());
                // The avatar's tag carries its User so that the adapter's single onClick can tell
                // which member's avatar was tapped.
                holder.avatar.setTag(member);
                holder.avatar.setOnClickListener(this);
            }
			return convertView;
		}

        @Override
        public void onClick(View v) {
            User user = (User) v.getTag();
            // The email is the value handed to ImageUtils.load as the avatar source, so a preview
            // opens only when there is one.
            if (!StringUtils.isEmpty(user.getEmail())) {
                AvatarPreviewer.show(PrivateGroupDetailActivity.this, user.getEmail());
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_private_group);
		activity = this;
        userCache=new UserManager();
		inflater = LayoutInflater.from(MainApplication.getAppContext());
		// initViews must run first, because loadMembers (started from readIntent) uses
		// refreshLayout and adapter; updateOwnerUi comes last because it depends on isOwner and
		// groupName.
		initViews();
		readIntent();
		updateOwnerUi();
	}

	private void confirmRemoveMember(final User member) {
		ConfirmDialog dialog = ConfirmDialog.show(this,getString(R.string.delete_member));
		dialog.setChoiceListener(new ConfirmDialog.ChoiceListener() {
			@Override
			public void onChoice(int index) {
				// Choice 0 is taken as confirmation; any other choice leaves the member in place.
				if (index == 0) {
					removeMember(member);
				}
			}
		});
	}

	private void readIntent() {
		if (getIntent() != null) {
			groupId = getIntent().getStringExtra("key_groupId");
			groupName =  getIntent().getStringExtra("key_group_name");
			ownerId =  getIntent().getStringExtra("key_group_owner");
			// Ids are compared ignoring case because this class upper-cases them for local lookups
			// and lower-cases them for server calls.
			if(ownerId.equalsIgnoreCase(UserSession.getInstance().getUser().getRemark()))
			{
				isOwner = true;
			}
			loadMembers();
		}
	}

	private void updateOwnerUi() {
		if (isOwner) {
			// This listener is installed only in owner mode. Returning true consumes the long
			// press, so the tap handler that opens the profile does not also fire.
			memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					confirmRemoveMember(adapter.getMembers().get(position));
					return true;
				}
			});
			quitButton.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
			expandIcon.setVisibility(View.VISIBLE);
			// initViews has already set this listener; the else branch clears it, so only the
			// owner can open the rename dialog.
			changeNameLayout.setOnClickListener(this);
		} else {
			quitButton.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
			expandIcon.setVisibility(View.GONE);
			changeNameLayout.setOnClickListener(null);
		}
		titleView.setText(groupName);
		groupNameView.setText(groupName);
	}

	private void initViews() {
		rightImage = (ImageView) findViewById(R.id.img_right);
		expandIcon = (ImageView) findViewById(R.id.iv_right_expand);
		titleView = (TextView) findViewById(R.id.tv_title);
		groupNameView = (TextView) findViewById(R.id.tv_private_group_name);
		changeNameLayout = (RelativeLayout) findViewById(R.id.rl_change_groupname);
		memberList = (ListView) findViewById(R.id.list_view);
		quitButton = (Button) findViewById(R.id.btn_quit_group);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, 
				R.color.holo_orange_light, R.color.holo_red_light);
		rightImage.setOnClickListener(this);
		changeNameLayout.setOnClickListener(this);
		quitButton.setOnClickListener(this);
		adapter = new MemberAdapter();
		memberList.setAdapter(adapter);
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(MainApplication.getAppContext(),
									UserInfoActivity.class);
				// The position indexes the adapter's list directly, and the member's remark is
				// passed as the profile account.
				intent.putExtra("account",adapter.getMembers().get(position).getRemark());
				startActivity(intent);
			}
			
		});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMembers();
			}
			
		});
	}
	
	private void loadMembers() {
		// The spinner is turned off only in the UI callback at the end of the load, after a failed
		// fetch as well as a successful one.
		refreshLayout.setRefreshing(true);
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// New lists, handed to the fields and the adapter on the main thread only, so the
				// lists shown don't change off it, and a second load fills its own lists.
				final List<User> members = new ArrayList<User>();
				final List<String> memberIds = new ArrayList<String>();
				EMCursorResult<String> result = null;
                // Pages are fetched until one comes back shorter than pageSize. For example, 45
                // members give pages of 20, 20 and 5; exactly 40 give 20, 20, then an empty page
                // that ends the loop. The first request passes an empty cursor.
                final int pageSize = 20;
                try {
					do {
						result = EMClient
								.getInstance()
								.groupManager()
								.fetchGroupMembers(groupId,result != null ? result.getCursor() : "", pageSize);
						memberIds.addAll(result.getData());
					} while (result.getData().size() == pageSize);
				} catch (HyphenateException e) {
					e.printStackTrace();
					LogUtils.logError("", e);
				}
				// For a non-owner viewer the owner id is appended, so the owner is listed. For the
				// owner nothing is added, since the viewer is left out of the shown list below.
				if(!ownerId.equalsIgnoreCase(UserSession.getInstance().getUser().getRemark())) {
					memberIds.add(ownerId);
				}
				for (String id : memberIds) {
					User member = UserManager.getLocalUser(id.toUpperCase());
					if (member == null) {
						// not known locally yet: request it and skip it for now
						userCache.fetchUser(id.toUpperCase(), null);
						continue;
					}
					// The viewer is left out of the shown members but stays in memberIds.
					if(!id.equalsIgnoreCase(UserSession.getInstance().getUser().getRemark())) {
						members.add(member);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PrivateGroupDetailActivity.this.members = members;
						PrivateGroupDetailActivity.this.memberIds = memberIds;
						adapter.setMembers(members);
						adapter.notifyDataSetChanged();
						refreshLayout.setRefreshing(false);
					}					
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_right:
		//邀请新成员进群
			Intent intent = new Intent(this, ChooseFriendsActivity.class);
			intent.putStringArrayListExtra("key_group_member", (ArrayList<String>)memberIds);
			intent.putExtra("key_group_from",16);
			intent.putExtra("key_groupId",groupId);
			startActivityForResult(intent,
					18);
			break;
		case R.id.rl_change_groupname:
			//更改群名称
			showRenameDialog();
			break;
		case R.id.btn_quit_group:
			//退出群
			quitGroup();
			break;
		default:
			break;
		}
	}

	private void quitGroup() {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// On success the result code and both refresh events are sent before finish.
					// On failure only a toast appears and the screen stays open.
					EMClient.getInstance().groupManager().leaveGroup(groupId);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_GROUP_LEFT);
							EventBus.getDefault().post(new AppEvents.RefreshPrivateGroupEvent());
							EventBus.getDefault().post(new AppEvents.QuitGroupEvent());
							finish();
						}			
					});
				} catch (HyphenateException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.quit_fail);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 18:
			if (resultCode == ChooseFriendsActivity.RESULT_SUCCESS) {
				ToastUtils.show(R.string.invite_member_success);
				// Reloading brings the invited users into the list.
				loadMembers();
			} else if (resultCode == ChooseFriendsActivity.RESULT_FAILED) {
				ToastUtils.show(R.string.invite_member_fail);
			}
			default:
				break;
		}
	}

	private void showRenameDialog() {
		final EditTextDialog dialog = EditTextDialog.show(activity,
				getString(R.string.fix_group_name), "");
		dialog.setCancelable(false);
		dialog.setListener(new EditTextDialog.EditTextDialogListener() {
			@Override
			public void onResult(int index, final String name) {
				// Index 1 is the dialog's confirm choice. Empty input is replaced by the
				// input_group_name string, and a name equal to the current one skips the server
				// call.
				if (index == 1) {
					final String newName = StringUtils.isEmpty(name) ? getString(R.string.input_group_name)
							: name;
					if (newName.equals(groupName)) {
						return;
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								EMClient.getInstance().groupManager().changeGroupName(groupId, newName);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// groupName changes only after the server accepts the new
										// name, so the equality check above always compares
										// against the last confirmed name.
										groupName = newName;
										ToastUtils.show(R.string.fix_success);
										EventBus.getDefault().post(new AppEvents.RefreshPrivateGroupEvent());
										EventBus.getDefault().post(new AppEvents.GroupNameChangedEvent(newName));
										titleView.setText(newName);
										groupNameView.setText(newName);
									}
								});
							} catch (HyphenateException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(R.string.fix_group_name_fail);
									}	
								});
							}
						}
					}).start();
					
				}
			}
		});
	}

	public void removeMember(final User member) {
		 String deletingText = getResources().getString(R.string.deleting);
	     final String deleteFailedText = getResources().getString(R.string.Delete_failed);
	     final ProgressDialog pd = new ProgressDialog(PrivateGroupDetailActivity.this);
	     pd.setMessage(deletingText);
	     pd.setCanceledOnTouchOutside(false);
	     pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {		
					// The remark is lower-cased for the server call, and that same lower-case form
					// is removed from memberIds below.
					EMClient.getInstance().groupManager().removeUserFromGroup(groupId, member.getRemark().toLowerCase());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							memberIds.remove(member.getRemark().toLowerCase());
							// The User is removed by equality from the adapter's list, which after
							// a load is also this.members.
							adapter.getMembers().remove(member);
							adapter.notifyDataSetChanged();
							// Once no listed members remain, the group is destroyed and the
							// activity finishes. Checked here, after the removal above.
							destroyGroupIfEmpty();
						}	
					});	
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Toast.makeText(PrivateGroupDetailActivity.this, deleteFailedText + e.getMessage(), Toast.LENGTH_SHORT).show();
						}	
					});					
				}
			}
		}).start();
	}

	/**
	 * Since the viewer is never in the shown list, size zero means only the owner is left. For
	 * example, in a group of the owner and one other member, removing that member leaves 0 listed
	 * and the group is destroyed.
	 */
	private void destroyGroupIfEmpty() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (adapter.getMembers().size() == 0) {
					try {
						EMClient.getInstance().groupManager().destroyGroup(groupId);
					} catch (HyphenateException e) {
						e.printStackTrace();
						// If destroying fails, the method returns without setting a result, so the
						// screen stays open.
						ToastUtils.show(R.string.delete_fail);
						return;
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The caller receives RESULT_GROUP_DESTROYED and reloads its groups.
							setResult(RESULT_GROUP_DESTROYED);
							finish();
						}	
					});		
				}
			}
		}).start();
	}
}
