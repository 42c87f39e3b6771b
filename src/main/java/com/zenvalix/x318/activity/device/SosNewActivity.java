/*
 * Lets the logged-in user edit six SOS contact slots, stored as JSON in that user's phone field
 * and saved through UserRepository. loadSosData parses that JSON, or starts from six blank slots,
 * and keeps the slots in sosModels. It shows slots 0 to 2 in three fixed rows and lists all six in
 * a RecyclerView through SosAdapter. Fixed rows are edited through ContactEditDialog, and
 * switching one on may ask for CALL_PHONE first; list rows are filled by picking a friend in
 * ChooseFriendsActivity and cleared by long press. Every edit changes the shared SosModel objects
 * in place and then calls saveSosData, which rewrites the JSON and sends the user update after a
 * delay.
 */
package com.zenvalix.x318.activity.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.easeui.domain.EaseUser;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.chat.ChooseFriendsActivity;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.UserModel;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.ContactEditDialog;
import com.zenvalix.x318.widget.LoadingDialog;

import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionsDispatcher pairs this annotation with the CALL_PHONE-annotated methods below;
 * SosNewActivityPermissionsDispatcher carries the request and routes the result to them.
 */
@RuntimePermissions
public class SosNewActivity extends BaseActivity{

    /**
     * Number of slots kept and saved; only the first three also have fixed rows on screen.
     */
    private static final int CONTACT_COUNT = 6;

    private Switch totalSwitch;
    private TextView emergentPersonText;
    private TextView deleteTipsText;
    /**
     * Replaced by a fresh object on every save; its array holds the same SosModel objects as
     * sosModels, so writes through either reach the other.
     */
    private UserModel.Data sosData;
    private User currentUser;


    /**
     * Sized for all six slots, but onCreate fills only indexes 0 to 2, so code must touch only
     * those three.
     */
    private Switch[] contactorSwitches = new Switch[CONTACT_COUNT];
    private TextView[] contactorNameViews = new TextView[CONTACT_COUNT];
    private TextView[] contactorPhoneViews = new TextView[CONTACT_COUNT];

    private LoadingDialog loadingDialog;

    private RecyclerView recyclerView;
    private SosAdapter sosAdapter;

    /**
     * The slot list the adapter shows and saveSosData serializes; list position equals stored
     * slot.
     */
    List<UserModel.SosModel> sosModels = new ArrayList<>();
    /**
     * Lowercased names of friends already placed in slots, passed to ChooseFriendsActivity as
     * key_group_member and kept in step on pick and delete.
     */
    List<String> groupMembers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sos);

        totalSwitch = (Switch) findViewById(R.id.sw_total);
        contactorSwitches[0] = (Switch) findViewById(R.id.sw_contactor1);
        contactorSwitches[1] = (Switch) findViewById(R.id.sw_contactor2);
        contactorSwitches[2] = (Switch) findViewById(R.id.sw_contactor3);
        contactorNameViews[0] = (TextView) findViewById(R.id.txt_contactor1);
        contactorNameViews[1] = (TextView) findViewById(R.id.txt_contactor2);
        contactorNameViews[2] = (TextView) findViewById(R.id.txt_contactor3);
        contactorPhoneViews[0] = (TextView) findViewById(R.id.txt_phone1);
        contactorPhoneViews[1] = (TextView) findViewById(R.id.txt_phone2);
        contactorPhoneViews[2] = (TextView) findViewById(R.id.txt_phone3);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emergentPersonText = (TextView) findViewById(R.id.tv_emergent_person);
        deleteTipsText = (TextView) findViewById(R.id.tv_delete_tips);

        // The user's phone field holds the saved SOS JSON that loadSosData reads and saveSosData
        // writes.
        currentUser = UserSession.getInstance().getUser();
        loadSosData(null);
    }

    private void loadSosData(UserModel.Data data) {

        if(data != null) {
            sosData = data;
        } else {
            try {
                // A parse failure is swallowed and leaves sosData null, which the next check turns
                // into six blank slots.
                sosData = JsonUtils.fromJson(currentUser.getPhone(), UserModel.Data.class);
            } catch (Exception ignored) {
                //ignored
            }
        }
        // A missing or unparsable record, or one without a sosModels array, starts as an array of
        // six nulls, each later replaced by a blank model.
        if (sosData == null || sosData.sosModels == null){
            sosData = new UserModel.Data();
            sosData.sosModels = new UserModel.SosModel[CONTACT_COUNT];
        }


        // first 3 is sos contactor
        for (int ix = 0; ix < CONTACT_COUNT; ix ++) {
            // Every stored slot keeps its position (the six-slot screen keeps friends in 0 to 2
            // and phone contacts in 3 to 5); a slot stored as null or missing from a shorter
            // array (the three-slot screen stores three) becomes a blank model.
            UserModel.SosModel model = ix < sosData.sosModels.length ? sosData.sosModels[ix] : null;
            if (model == null) {
                model = new UserModel.SosModel();
            }
            sosModels.add(model);
            // Only slots that point at a user found in the local store add that user's lowercased
            // remark; findById runs twice for the lookup.
            if (model.userServerId != 0 && UserRepository.findById(model.userServerId) != null) {
                groupMembers.add(UserRepository.findById(model.userServerId).getRemark().toLowerCase());
            }
            // The fixed rows show slots 0 to 2 as the three-slot screen does.
            if (ix < 3) {
                // The guard below keeps this to indexes 0 to 2, the only ones with views; a slot
                // with an empty name or phone leaves the layout's default text in that row.
                contactorSwitches[ix].setChecked(model.isOpen);
                if (!StringUtils.isEmpty(model.name)) {
                    contactorNameViews[ix].setText(model.name);
                }
                if (!StringUtils.isEmpty(model.phone)) {
                    contactorPhoneViews[ix].setText(model.phone);
                }
            }
        }
        // The fixed rows edit sosData's slots, which are the list's entries, so saveSosData keeps
        // their changes.
        sosData.sosModels = sosModels.toArray(new UserModel.SosModel[0]);
        // Counts slots whose name is not null, so a slot with an empty name still counts.
        showContactCount();

        sosAdapter = new SosAdapter(R.layout.item_sos_list);

        if (sosData != null) {
            // The adapter gets the sosModels list itself, so later in-place edits show after
            // notifyDataSetChanged.
            sosAdapter.setNewData(sosModels);
            recyclerView.setAdapter(sosAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            sosAdapter.notifyDataSetChanged();
            sosAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // Remembered for onActivityResult, which writes the picked friend into this
                    // slot.
                    clickedPosition = position;
                    Intent intent = new Intent(SosNewActivity.this, ChooseFriendsActivity.class);
                    intent.putStringArrayListExtra("key_group_member", (ArrayList<String>) groupMembers);
                    intent.putExtra("key_group_from", 19);
                    // Request code 18 and the key_group_from value 19 are what onActivityResult
                    // and the picker use; onActivityResult acts only on result code 1.
                    startActivityForResult(intent, 18);
                }
            });

            sosAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                    // Only a named slot offers deletion; a blank slot ignores the long press.
                    if (sosModels.get(position).name != null) {
                        ConfirmDialog.show(SosNewActivity.this,
                                getString(R.string.delete),
                                getString(R.string.cancel)).setChoiceListener(new ConfirmDialog.ChoiceListener() {
                            @Override
                            public void onChoice(int which) {
                                // Choice 0 is the first button, the delete option.
                                if (which == 0) {
                                    User removedUser = UserRepository.findById(sosModels.get(position).userServerId);
                                    if (removedUser != null)
                                        groupMembers.remove(removedUser.getRemark().toLowerCase());
                                    // A blank entry takes the deleted one's place, so the other
                                    // contacts keep their slots.
                                    sosModels.set(position, new UserModel.SosModel());
                                    // Saves at once; the list and count refresh only once the
                                    // update succeeds.
                                    saveSosData();
                                }
                            }
                        });
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Cached grant state, set by onCallPermissionGranted so later switch-ons skip the permission
     * request.
     */
    boolean callPermissionGranted = false;

    /**
     * Example: names in slots 0 and 4 only give a count of 2, shown as two in the label with the
     * delete hint visible.
     */
    private void showContactCount() {
        int count = 0;
        for (UserModel.SosModel model : sosModels) {
            if (model.name != null) {
                count++;
            }
        }
        updateContactCount(count);
    }

    private void updateContactCount(int count) {
        // The count appears in parentheses after the label, e.g. "  (2)人" for two contacts.
        emergentPersonText.setText(getString(R.string.emergent_contact) + "  (" + count + ")人");
        if (count > 0) {
            deleteTipsText.setVisibility(View.VISIBLE);
        } else {
            deleteTipsText.setVisibility(View.GONE);
        }
    }


    /**
     * Handles clicks on the fixed-row switches; the overall switch is ignored here.
     */
    public void onSwitchClick(View v) {
        if(v.getId() == R.id.sw_total) {
            return;
        }

        UserModel.SosModel sosModel = null;
        int index = 0;
        switch(v.getId()) {

            case R.id.sw_contactor1:
                sosModel = sosData.sosModels[0];
                index = 0;
                break;
            case R.id.sw_contactor2:
                sosModel = sosData.sosModels[1];
                index = 1;
                break;
            case R.id.sw_contactor3:
                sosModel = sosData.sosModels[2];
                index = 2;
                break;
        }

        if (sosModel == null) {
            sosModel = new UserModel.SosModel();
        }

        // Read after the click has already toggled the switch, so this is the state the user asked
        // for.
        final boolean isOpen = contactorSwitches[index].isChecked();
        final UserModel.SosModel finalSosModel = sosModel;
        final int finalIndex = index;

        // A slot without a phone can't be switched on directly; the edit dialog asks for name and
        // number first.
        if (StringUtils.isEmpty(sosModel.phone)) {
            ContactEditDialog.show(SosNewActivity.this, sosModel.name, sosModel.phone)
                    .setListener(new ContactEditDialog.ContactEditListener() {
                        @Override
                        public void onResult(int which, String name, String number) {
                            if (which == 0) {
                                finalSosModel.name = name;
                                finalSosModel.phone = number;
                                finalSosModel.isOpen = isOpen;
                                sosData.sosModels[finalIndex] = finalSosModel;
                                contactorNameViews[finalIndex].setText(name);
                                contactorPhoneViews[finalIndex].setText(number);
                                // An empty number forces the slot off and shows the phone
                                // placeholder in place of the empty text.
                                if (StringUtils.isEmpty(number)) {
                                    finalSosModel.isOpen = false;
                                    contactorSwitches[finalIndex].setChecked(false);
                                    contactorPhoneViews[finalIndex].setText(getString(R.string.telephone));
                                }
                                if (StringUtils.isEmpty(name)) {
                                    // An empty name shows a numbered placeholder, e.g. slot index
                                    // 1 shows the contact string followed by 2.
                                    contactorNameViews[finalIndex].setText(getString(R.string.contact) + (finalIndex + 1));
                                }
                                saveSosData();
                            } else {
                                // Cancel puts the switch back to its state before the click;
                                // nothing is saved.
                                contactorSwitches[finalIndex].setChecked(!isOpen);
                            }
                        }
                    });
        } else {
            // The new state goes into sosData at once. Switching on first asks for CALL_PHONE;
            // the grant callback (at once when it was granted before) saves.
            finalSosModel.isOpen = isOpen;
            sosData.sosModels[index] = finalSosModel;

            // Example: switching on with no grant cached yet goes through the permission request,
            // while switching off, or on after a grant, saves at once.
            if (isOpen && !callPermissionGranted) {
                SosNewActivityPermissionsDispatcher.requestPermission(this);
            } else {
                saveSosData();
            }

        }
    }

    /**
     * Called by the dispatcher once CALL_PHONE is held, either right away or after the user grants
     * it.
     */
    @permissions.dispatcher.NeedsPermission(value = "android.permission.CALL_PHONE")
    void onCallPermissionGranted() {
        // Stays true for the life of the activity. Only the never-ask-again dialog's click resets
        // it.
        callPermissionGranted = true;
        saveSosData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so the matching granted, denied or never-ask-again method runs.
        SosNewActivityPermissionsDispatcher.handleResult(SosNewActivity.this, requestCode, grantResults);
    }

    /**
     * Shows a dialog explaining the need for CALL_PHONE; no save happens here, so the isOpen
     * already written to the model is persisted only by a later save.
     */
    @permissions.dispatcher.OnNeverAskAgain(value = "android.permission.CALL_PHONE")
    void onCallPermissionNeverAskAgain() {
        showPermissionDialog(getString(R.string.need_call_phone_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callPermissionGranted = false;
            }
        });
    }



    @OnPermissionDenied(value = "android.permission.CALL_PHONE")
    void onCallPermissionDenied() {
        // Only a toast; the switch stays on and the model's isOpen change waits for the next save.
        ToastUtils.show(R.string.refuse_call_phone_permission);
    }

    @OnShowRationale(value = "android.permission.CALL_PHONE")
    void handleCallPermissionRationale(PermissionRequest request) {
        // Hands the pending request to the base class dialog, which decides whether to go on with
        // it.
        showRationaleDialog(getString(R.string.need_call_phone_permission), request);
    }



    /**
     * Opens the edit dialog for one fixed row; unlike onSwitchClick, isOpen is left alone unless
     * the number comes back empty, and cancel changes nothing.
     */
    public void onContactorClick(View v) {
        UserModel.SosModel sosModel = null;
        int index = 0;
        switch(v.getId()) {
            case R.id.view_contactor1:
                sosModel = sosData.sosModels[0];
                index = 0;
                break;
            case R.id.view_contactor2:
                sosModel = sosData.sosModels[1];
                index = 1;
                break;
            case R.id.view_contactor3:
                sosModel = sosData.sosModels[2];
                index = 2;
                break;
        }

        if (sosModel == null) {
            sosModel = new UserModel.SosModel();
        }

        final UserModel.SosModel finalSosModel = sosModel;
        final int finalIndex = index;
        ContactEditDialog.show(SosNewActivity.this, sosModel.name, sosModel.phone)
            .setListener(new ContactEditDialog.ContactEditListener() {
                @Override
                public void onResult(int which, String name, String number) {
                    if (which == 0) {
                        finalSosModel.name = name;
                        finalSosModel.phone = number;
                        sosData.sosModels[finalIndex] = finalSosModel;
                        contactorNameViews[finalIndex].setText(name);
                        contactorPhoneViews[finalIndex].setText(number);
                        if (StringUtils.isEmpty(number)) {
                            // No phone means the slot can't stay on, so it is forced off along
                            // with its switch.
                            finalSosModel.isOpen = false;
                            contactorSwitches[finalIndex].setChecked(false);
                            contactorPhoneViews[finalIndex].setText(getString(R.string.telephone));
                        }
                        if (StringUtils.isEmpty(name)) {
                            contactorNameViews[finalIndex].setText(getString(R.string.contact) + (finalIndex + 1));
                        }
                        // Name and phone were changed on the shared model, so this save includes
                        // them.
                        saveSosData();
                    }
                }
            });
    }


    /**
     * Rebuilds sosData from sosModels in list order; each list position is its stored slot.
     */
    public void saveSosData() {
        // Rebuilt from sosModels so list order fixes slot order in the JSON.
        sosData = new UserModel.Data();
        sosData.sosModels = new UserModel.SosModel[sosModels.size()];
        try {
            // The array is presized to the list length, so toArray fills and returns that same
            // array.
            sosData.sosModels = sosModels.toArray(sosData.sosModels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        // The JSON goes into the phone field of the in-memory user before the server call, so it
        // holds the new data even if the update fails.
        currentUser.setPhone(JsonUtils.toJson(sosData));

        // Delays the update by 1200 ms while the loading dialog shows; postDelayed already runs on
        // the main thread, so runOnUiThread runs its body at once.
        totalSwitch.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new UserRepository().updateUser(currentUser, new ResultCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                // Re-binds the same list so rows redraw with the saved values,
                                // then recounts the named slots.
                                sosAdapter.setNewData(sosModels);
                                sosAdapter.notifyDataSetChanged();
                                showContactCount();
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onFailure(String msg) {
                                // On failure the message is shown with the application context and
                                // the local edits stay in memory.
                                Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                            }
                        });
                    }
                });
            }
        }, 1200);

    }

    /**
     * Slot index set by the list's item click and read when the picker returns.
     */
    private int clickedPosition;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 18 && resultCode == 1) {
            Gson gson = new Gson();
            // The picker returns its choice as a JSON list of EaseUser under key_chooseUserList.
            List<EaseUser> users = gson.fromJson(data.getStringExtra("key_chooseUserList"),
                    new TypeToken<List<EaseUser>>(){}.getType());
            // Each chosen user is written into the same clickedPosition slot, so with several the
            // last one is kept; an empty list changes no slot but still saves.
            for (int ix = 0; ix < users.size(); ix ++) {
                EaseUser user = users.get(ix);
                // The friend being replaced in this slot is dropped before the new username is
                // appended.
                User replacedUser = UserRepository.findById(sosModels.get(clickedPosition).userServerId);
                if (replacedUser != null) {
                    groupMembers.remove(replacedUser.getRemark().toLowerCase());
                }
                sosModels.get(clickedPosition).name = user.getNick();
                // A newly placed friend always starts switched off.
                sosModels.get(clickedPosition).isOpen = false;
                // userServerId is filled from getUpdateTime of the user found by upper-cased
                // username (0, no friend, when that user is not stored locally).
                User pickedUser = UserRepository.findByUsername(user.getUsername().toUpperCase());
                sosModels.get(clickedPosition).userServerId = pickedUser != null ? pickedUser.getUpdateTime() : 0;
                // Adds the picked username, lowercased, while other paths add and remove
                // lowercased remarks.
                groupMembers.add(user.getUsername().toLowerCase());
            }
            if (sosAdapter == null) {
                sosAdapter = new SosAdapter(R.layout.item_sos_list);
            }
            // Rebinds before saving so the new name shows while the update is pending.
            sosAdapter.setNewData(sosModels);
            sosAdapter.notifyDataSetChanged();
            saveSosData();
        }
    }

    /**
     * Binds each SosModel to an item_sos_list row: a named slot shows name, avatar and switch; a
     * blank one shows the add prompt and hides the switch.
     */
    public class SosAdapter extends BaseQuickAdapter<UserModel.SosModel, BaseViewHolder> {

        public SosAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(final BaseViewHolder helper, final UserModel.SosModel item) {

            if (item.name != null) {
                helper.setText(R.id.name, item.name);
                // The avatar loads from the matched local user's getEmail value; with no local
                // user, the row keeps whatever image it already had.
                User user = UserRepository.findById(item.userServerId);
                if (user != null) {
                    ImageUtils.load(user.getEmail(),  ((ImageView)helper.getView(R.id.avatar)));
                }
                // The checked state is set before the new listener; a recycled row's old listener
                // may see this change, which the isPressed check ignores.
                helper.setChecked(R.id.sw_contactor1, item.isOpen);
                helper.setOnCheckedChangeListener(R.id.sw_contactor1, new SosSwitchListener(item));
                helper.getView(R.id.sw_contactor1).setVisibility(View.VISIBLE);
            } else {
                helper.setText(R.id.name, R.string.add_sos_friend);
                ((ImageView)helper.getView(R.id.avatar)).setImageDrawable(getResources().getDrawable(R.drawable.add_sos_icon));
                // The blank row clears the switch but keeps any listener from an earlier binding;
                // the hidden switch can't be pressed.
                helper.setChecked(R.id.sw_contactor1, false);
                helper.getView(R.id.sw_contactor1).setVisibility(View.GONE);
            }
        }

        /**
         * Holds the model bound to its row; since that model is also the sosModels entry, a toggle
         * here reaches the saved data.
         */
        public class SosSwitchListener implements CompoundButton.OnCheckedChangeListener {
            UserModel.SosModel model;
            public SosSwitchListener(UserModel.SosModel model) {
                this.model = model;
            }
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // only react to changes made by the user, not by setChecked while binding
                if (!buttonView.isPressed()) {
                    return ;
                }
                // Example: the user flips a row on, isOpen becomes true and the whole set is
                // saved; unlike the fixed rows, no CALL_PHONE request is made here.
                model.isOpen = isChecked;
                saveSosData();
            }
        }
    }
}
