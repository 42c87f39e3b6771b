/*
 * Lets the user pick contacts and then, depending on the integer passed in "key_group_from",
 * creates a private group from them, adds them to an existing group, or returns a single choice as
 * JSON. On start it reads the contact map, drops reserved entries, blacklisted users and anyone
 * already in the group, sorts the rest by initial letter and nickname, and gives them to the
 * ChooseContactList widget, which also does search filtering. Server calls run on worker threads
 * and report back on the UI thread with RESULT_SUCCESS or RESULT_FAILED before the activity
 * finishes. A connection listener is added in setup and removed in onDestroy.
 */
package com.zenvalix.x318.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ChooseContactList;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选择好友
 */
public class ChooseFriendsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result codes passed to setResult; group creation, invitation and the single-pick branch all
     * use RESULT_SUCCESS.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
    /**
     * Set to true only by the connection listener when the disconnect error is USER_REMOVED or
     * USER_LOGIN_ANOTHER_DEVICE; nothing in this class reads it.
     */
    protected boolean conflict;
    private ChooseContactList contactList;
    private List<EaseUser> contacts;
    /**
     * Working copy of contacts from which current group members are removed; its contents then
     * replace contacts.
     */
    private List<EaseUser> availableContacts;
    private List<EaseUser> chosenContacts;
    private EditText searchEdit;
    private ImageButton clearButton;
    /**
     * Assigned from AccountResolver in setup; loadContacts locks on this map while it iterates it.
     */
    private Map<String, EaseUser> contactMap;
    private ListView listView;
    private LoadingDialog loadingDialog;
    /**
     * Selects the confirm branch; the default -1 matches none of 16, 17 or 19, so confirming then
     * does nothing.
     */
    private int groupFrom = -1;
    private String groupId = "";
    /**
     * Replaced by the intent extra, which is null when the caller sent no member list; null skips
     * the member filter in setup.
     */
    List<String> groupMembers = new ArrayList<>();
    private FrameLayout contentContainer;
    private TextView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_friends);
        // Extras are read before setup because setup uses groupMembers to filter the list.
        if (getIntent() != null) {
            groupMembers = getIntent().getStringArrayListExtra
                    ("key_group_member");
            groupFrom = getIntent().getIntExtra("key_group_from", -1);
            groupId = getIntent().getStringExtra("key_groupId");
        }
        initViews();
        setup();
    }

    private void initViews() {
        contentContainer = (FrameLayout) findViewById(R.id.content_container);
        contactList = (ChooseContactList) findViewById(R.id.contact_list);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        listView = contactList.getListView();
        searchEdit = (EditText) findViewById(R.id.query);
        clearButton = (ImageButton) findViewById(R.id.search_clear);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Order matters: the map must be set and the three lists created before loadContacts fills
     * contacts, and the member filter must run before the list reaches the widget.
     */
    private void setup() {
        setContactMap(AccountResolver.getContactList());
        EMClient.getInstance().addConnectionListener(connectionListener);
        contacts = new ArrayList<EaseUser>();
        availableContacts = new ArrayList<EaseUser>();
        chosenContacts = new ArrayList<EaseUser>();
        loadContacts();
        availableContacts.addAll(contacts);
        // 已在群里的成员不再显示
        if (groupMembers != null) {
            // Removal happens on the separate copy, so the index over contacts never shifts; for
            // example contacts [a, b, c] with members [b] leaves [a, c].
            for (int i = 0; i < contacts.size(); i++) {
                if (this.groupMembers.
                        contains(contacts.get(i).getUsername())) {
                    availableContacts.remove(contacts.get(i));
                }
            }
            contacts.clear();
            contacts.addAll(availableContacts);
        }
        contactList.setContacts(contacts);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The widget refilters on every keystroke; an empty string also hides the clear
                // button.
                contactList.filter(s);
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which resets the
                // filter and hides this button.
                searchEdit.getText().clear();
                hideKeyboard();
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and takes
                // item taps.
                return false;
            }
        });
    }

    /**
     * Disconnects for a removed account or a login elsewhere only set the conflict flag; every
     * other disconnect, and each reconnect, calls an empty overridable hook on the UI thread.
     */
    protected EMConnectionListener connectionListener = new EMConnectionListener() {

        @Override
        public void onDisconnected(int error) {
            if (error == EMError.USER_REMOVED ||
                    error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                conflict = true;
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onConnectionLost();
                    }

                });
            }
        }

        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onConnectionRestored();
                }

            });
        }

    };
    ArrayList<EaseUser> userBuffer = new ArrayList<EaseUser>();

    @Override
    public void onDestroy() {
        // Undoes the addConnectionListener call in setup so the SDK stops calling back into a
        // destroyed activity.
        EMClient.getInstance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    public void setContactMap(Map<String, EaseUser> contactMap) {
        this.contactMap = contactMap;

    }

    /**
     * Rebuilds contacts from contactMap; a null map leaves the list empty.
     */
    protected void loadContacts() {
        contacts.clear();
        if (contactMap == null) {
            return;
        }

        synchronized (contactMap) {
            Iterator<Map.Entry<String, EaseUser>> iterator = contactMap.entrySet().iterator();
            // The blacklist is fetched once per load, not once per entry.
            List<String> blackListUsernames = EMClient.getInstance().contactManager().getBlackListUsernames();
            while (iterator.hasNext()) {
                Map.Entry<String, EaseUser> entry = iterator.next();
                // Skips the four reserved list keys and any blacklisted username.
                if (!entry.getKey().equals("item_new_friends")
                        && !entry.getKey().equals("item_groups")
                        && !entry.getKey().equals("item_chatroom")
                        && !entry.getKey().equals("item_robots")
                        && !blackListUsernames.contains(entry.getKey())) {
                    EaseUser user = entry.getValue();
                    // The initial letter must be set here because the comparator below sorts by
                    // it.
                    EaseCommonUtils.setUserInitialLetter(user);
                    contacts.add(user);
                }
            }
        }

        // Sorts by initial letter with "#" after every letter, then by nick within one letter; for
        // example "#" against "A" returns 1, so "#" entries go last.
        Collections.sort(contacts, new Comparator<EaseUser>() {

            @Override
            public int compare(EaseUser lhs, EaseUser rhs) {
                return compareContacts(lhs, rhs);
            }

            public int compareContacts(EaseUser left, EaseUser right) {
                if (left.getInitialLetter().equals(
                        right.getInitialLetter())) {
                    return left.getNick().compareTo(right.getNick());
                } else {
                    if ("#".equals(left.getInitialLetter())) {
                        return 1;
                    } else if ("#".equals(right.getInitialLetter())) {
                        return -1;
                    }
                    return left.getInitialLetter().compareTo(right.getInitialLetter());
                }

            }
        });
    }

    /**
     * 确认选择的members
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_confirm) {
            if (groupFrom == 17) {
                // create a private group
                createPrivateGroup();
            } else if (groupFrom == 16) {
                // invite into an existing group
                inviteMembers();
            } else if (groupFrom == 19) {
                // return the chosen contact to the caller
                chosenContacts = contactList.getChooseContacts();
                // More than one pick is refused with a toast and the activity stays open; zero or
                // one pick is returned as a JSON list.
                if (chosenContacts.size() > 1) {
                    ToastUtils.show("一次只能添加一个好友");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("key_chooseUserList", JsonUtils.toJson(chosenContacts));
                    setResult(ChooseFriendsActivity.RESULT_SUCCESS, intent);
                    finish();
                }
            }
        }
    }

    /**
     * The loading dialog is shown before the selection is checked, so an empty selection just
     * closes it again and keeps the screen open.
     */
    private void createPrivateGroup() {
        loadingDialog = LoadingDialog.show(this, getString(R.string.creating));
        chosenContacts = contactList.getChooseContacts();

        if (chosenContacts.size() > 0) {
            // createGroup is a blocking server call, so it runs off the UI thread; dialog and
            // finish work is posted back with runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    EMGroupManager.EMGroupOptions option = new EMGroupManager.EMGroupOptions();
                    // Groups are capped at 200 users and only the owner may invite.
                    option.maxUsers = 200;
                    option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
                    try {
                        EMClient.getInstance().groupManager().createGroup
                                (buildGroupName(chosenContacts), "", getUsernames(chosenContacts),
                                        getString(R.string.create_private_group), option);
                    } catch (HyphenateException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setResult(RESULT_FAILED);
                                loadingDialog.cancel();
                                finish();
                            }
                        });
                        e.printStackTrace();
                        // Return stops the success path below from running after the failure was
                        // posted.
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setResult(RESULT_SUCCESS);
                            loadingDialog.cancel();
                            finish();
                        }
                    });
                }
            }).start();
        } else {
            loadingDialog.cancel();
        }
    }


    /**
     * Same flow as createPrivateGroup, but adds the chosen usernames to groupId.
     */
    private void inviteMembers() {
        loadingDialog = LoadingDialog.show(this, getString(R.string.inviting));
        chosenContacts = contactList.getChooseContacts();
        if (chosenContacts.size() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    // With an empty groupId the server call is skipped and RESULT_SUCCESS is still
                    // reported.
                    if (!groupId.equals("")) {
                        try {
                            EMClient.getInstance().groupManager()
                                    .addUsersToGroup(groupId,
                                            getUsernames(chosenContacts));
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    setResult(RESULT_FAILED);
                                    loadingDialog.cancel();
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setResult(RESULT_SUCCESS);
                            loadingDialog.cancel();
                            finish();
                        }
                    });
                }
            }).start();
        } else {
            loadingDialog.cancel();
        }
    }

    /**
     * 得到聊天成员用户名
     *
     * @param users
     * @return
     */
    private String[] getUsernames(List<EaseUser> users) {
        // Returns usernames in the same order as the list.
        String[] membersSet = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            membersSet[i] = users.get(i).getUsername();
        }
        return membersSet;
    }

    /**
     * 根据选择的成员创建群组名: 最多两个成员昵称加上自己的昵称, 用、隔开
     *
     * @param users
     * @return
     */
    private String buildGroupName(List<EaseUser> users) {
        // Callers reach this only with at least one user, since the substring below assumes a
        // leading separator.
        String groupName = "";
        if (users.size() >= 2) {
            for (int i = 0; i < 2; i++) {
                groupName = groupName + "、" + users.get(i).getNickname();
            }
        } else {
            for (int i = 0; i < users.size(); i++) {
                groupName = groupName + "、" + users.get(i).getNickname();
            }
        }
        // Drops the leading separator and appends the current user's name; nicknames A, B, C give
        // "、A、B", then "A、B", then "A、B、" plus the user's name.
        String substring = groupName.substring(1, groupName.length());
        substring += "、" + UserSession.getInstance().getUser().getName();
        return substring;
    }

    /**
     * Empty hooks run on the UI thread by the connection listener.
     */
    protected void onConnectionLost() {
    }

    protected void onConnectionRestored() {
    }
}
