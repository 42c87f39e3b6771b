/*
 * Edits six SOS contact slots that are stored as JSON in the current user's phone field. Slots 0
 * to 2 hold friends chosen in ChooseFriendsActivity and are identified by userServerId. Slots 3 to
 * 5 hold name and phone pairs chosen in ChoosePhoneActivity. onCreate parses the stored JSON into
 * sosData and draws it; switch and row clicks either toggle a filled slot or open a picker,
 * recording the slot in selectedIndex. onActivityResult writes the picked contact into that slot
 * and calls saveAndSync, which serialises sosData, sends the update after a delay and redraws
 * through loadSosData.
 */
package com.zenvalix.x318.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zenvalix.x318.utils.DensityUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.CircleImageView;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class SosPhoneActivity extends BaseActivity {

    private Switch totalSwitch;
    /**
     * Number of slots. Every per-slot array and sosData.sosModels is sized by it, and the view ids
     * in initViews and in both click handlers assume exactly six.
     */
    private static final int SOS_CONTACT_COUNT = 6;
    private Switch[] contactorSwitches = new Switch[SOS_CONTACT_COUNT];
    private TextView[] nameViews = new TextView[SOS_CONTACT_COUNT];
    private TextView[] phoneViews = new TextView[SOS_CONTACT_COUNT];
    private CircleImageView[] avatarViews = new CircleImageView[SOS_CONTACT_COUNT];
    private User currentUser;
    private LoadingDialog loadingDialog;
    /**
     * Slot chosen before a picker opens; onActivityResult reads it to know which slot the result
     * belongs to.
     */
    private int selectedIndex = 0;
    /**
     * Working copy of all slots. It is created once with six null entries, and later loads copy
     * entries into it rather than replacing it.
     */
    private UserModel.Data sosData;

    /**
     * Lowercased identifiers of friends already in slots, handed to the friend picker. loadSosData
     * adds a stored user's remark, while onActivityResult adds the picked username.
     */
    List<String> selectedMembers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_phone);

        initViews();

        currentUser = UserSession.getInstance().getUser();
        // Passing null makes loadSosData parse the JSON held in the user's phone field instead of
        // taking ready-made data.
        loadSosData(null);
    }

    /**
     * Redraws all slots. When data is null, the slots are parsed from the stored JSON.
     * Otherwise data is used as is, but the stored string is still normalised and written
     * back.
     */
    private void loadSosData(UserModel.Data data) {
        // Stays this fresh instance when the phone field is null or an exception is swallowed
        // below; the sosModels check then decides whether anything is drawn.
        UserModel.Data loadedData = new UserModel.Data();

        if (sosData == null) {
            sosData = new UserModel.Data();
            sosData.sosModels = new UserModel.SosModel[SOS_CONTACT_COUNT];
        }

        try {
            if (currentUser.getPhone() != null) {
                String phone = currentUser.getPhone();
                // Stored JSON may hold isOpen as 1/0; turn it into booleans before parsing
                phone = phone.replaceAll("\"isOpen\"\\s*:\\s*1(?!\\d)", "\"isOpen\": true");
                // The (?!\d) lookahead keeps a longer number intact: "isOpen" : 0} becomes
                // "isOpen": false}, but "isOpen":01 is left unchanged.
                phone = phone.replaceAll("\"isOpen\"\\s*:\\s*0(?!\\d)", "\"isOpen\": false");
                // Writes the normalised string back onto currentUser even when data is supplied,
                // so later reads see booleans.
                currentUser.setPhone(phone);
                loadedData = data == null
                        ? JsonUtils.fromJson(phone, UserModel.Data.class)
                        : data;
            }
        } catch (Exception ignored) {
        }

        // A failed parse or a missing slot array returns here, leaving every view as it was.
        if (loadedData == null || loadedData.sosModels == null) return;

        // Copies by index, so the loaded array must hold no more than six entries. When called
        // from saveAndSync, data is sosData itself and each entry is copied onto itself.
        for (int i = 0; i < loadedData.sosModels.length; i++) {
            sosData.sosModels[i] = loadedData.sosModels[i];
        }

        // Rebuilt below from the friend slots, so a reload adds no duplicates.
        selectedMembers.clear();
        // Null slots are skipped and keep whatever their views currently show.
        for (int i = 0; i < loadedData.sosModels.length; i++) {
            UserModel.SosModel sosModel = sosData.sosModels[i];
            if (sosModel == null) continue;

            contactorSwitches[i].setChecked(sosModel.isOpen);

            // Friend slots show an avatar; userServerId 0 means no friend is set.
            if (i < 3) {
                avatarViews[i].setVisibility(View.VISIBLE);
                if (sosModel.userServerId != 0) {
                    User findUser = UserRepository.findById(sosModel.userServerId);
                    if (findUser != null) {
                        // The entry added here must match what openFriendPicker passes on, so the
                        // same friend is recognised as already chosen.
                        selectedMembers.add(findUser.getRemark().toLowerCase());
                        ImageUtils.load(findUser.getEmail(), avatarViews[i]);
                    }
                }
            } else {
                // Phone slots hide the avatar, show the phone text and give both name and phone a
                // 21 dp left margin, converted to pixels.
                avatarViews[i].setVisibility(View.GONE);
                phoneViews[i].setVisibility(View.VISIBLE);

                // The cast requires the name and phone views to sit directly inside a
                // LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nameViews[i].getLayoutParams();
                layoutParams.setMargins(DensityUtils.dp2px(21.0F), 0, 0, 0);
                nameViews[i].setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) phoneViews[i].getLayoutParams();
                layoutParams.setMargins(DensityUtils.dp2px(21.0F), 0, 0, 0);
                phoneViews[i].setLayoutParams(layoutParams);

                if (!StringUtils.isBlank(sosModel.phone)) {
                    phoneViews[i].setText(sosModel.phone);
                } else {
                    // With no phone, the text is left as it is and only greyed.
                    phoneViews[i].setTextColor(getResources().getColor(R.color.black66));
                }
            }

            // A set name is drawn in black; a blank one is greyed out.
            if (!StringUtils.isBlank(sosModel.name)) {
                nameViews[i].setText(sosModel.name);
                nameViews[i].setTextColor(getResources().getColor(R.color.black));
            } else {
                nameViews[i].setTextColor(getResources().getColor(R.color.black66));
            }
        }
    }

    /**
     * Click handler for a slot switch; the total switch is ignored. The switch has already toggled
     * when this runs, so isChecked gives the new state.
     */
    public void onSwitchClick(View view) {
        if (view.getId() == R.id.sw_total) return;

        UserModel.SosModel sosModel = null;
        // Stays 0 for an unmatched id, so such a click acts on slot 0.
        int selectedPosition = 0;

        switch (view.getId()) {
            case R.id.sw_contactor1:
                selectedPosition = 0;
                sosModel = sosData.sosModels[selectedPosition];
                break;
            case R.id.sw_contactor2:
                selectedPosition = 1;
                sosModel = sosData.sosModels[selectedPosition];
                break;
            case R.id.sw_contactor3:
                selectedPosition = 2;
                sosModel = sosData.sosModels[selectedPosition];
                break;
            case R.id.sw_contactor4:
                selectedPosition = 3;
                sosModel = sosData.sosModels[selectedPosition];
                break;
            case R.id.sw_contactor5:
                selectedPosition = 4;
                sosModel = sosData.sosModels[selectedPosition];
                break;
            case R.id.sw_contactor6:
                selectedPosition = 5;
                sosModel = sosData.sosModels[selectedPosition];
                break;
        }

        // An empty slot gets a fresh model, which is stored only if a branch below saves it.
        if (sosModel == null) {
            sosModel = new UserModel.SosModel();
        }

        selectedIndex = selectedPosition;
        boolean isEnabled = contactorSwitches[selectedPosition].isChecked();

        // A friend slot without a friend, or a phone slot whose phone is null, opens a picker
        // instead of saving. The toggled switch is then not written to sosData.
        if (selectedPosition <= 2) {
            if (sosModel.userServerId == 0) {
                openFriendPicker();
            } else {
                sosModel.isOpen = isEnabled;
                sosData.sosModels[selectedPosition] = sosModel;
                saveAndSync();
            }
        } else {
            // Only null counts as missing here, so an empty-string phone is toggled and saved like
            // a real one.
            if (sosModel.phone == null) {
                openPhonePicker();
            } else {
                sosModel.isOpen = isEnabled;
                sosData.sosModels[selectedPosition] = sosModel;
                saveAndSync();
            }
        }
    }

    /**
     * Click on a slot row: it always opens the picker for that slot, whatever the slot already
     * holds, and only selectedIndex is carried forward.
     */
    public void onContactorClick(View view) {
        UserModel.SosModel sosModel = null;
        int selectedPosition = 0;
        try {
            switch (view.getId()) {
                case R.id.view_contactor1:
                    selectedPosition = 0;
                    sosModel = sosData.sosModels[selectedPosition];
                    break;
                case R.id.view_contactor2:
                    selectedPosition = 1;
                    sosModel = sosData.sosModels[selectedPosition];
                    break;
                case R.id.view_contactor3:
                    selectedPosition = 2;
                    sosModel = sosData.sosModels[selectedPosition];
                    break;
                case R.id.view_contactor4:
                    selectedPosition = 3;
                    sosModel = sosData.sosModels[selectedPosition];
                    break;
                case R.id.view_contactor5:
                    selectedPosition = 4;
                    sosModel = sosData.sosModels[selectedPosition];
                    break;
                case R.id.view_contactor6:
                    selectedPosition = 5;
                    sosModel = sosData.sosModels[selectedPosition];
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (sosModel == null) {
            sosModel = new UserModel.SosModel();
        }

        selectedIndex = selectedPosition;

        if (selectedPosition <= 2) {
            openFriendPicker();
        } else {
            openPhonePicker();
        }
    }

    private void openFriendPicker() {
        Intent intent = new Intent(SosPhoneActivity.this, ChooseFriendsActivity.class);
        // The cast holds because selectedMembers is created as an ArrayList.
        intent.putStringArrayListExtra("key_group_member", (ArrayList<String>) selectedMembers);
        intent.putExtra("key_group_from", 19);
        // Request code 18 routes the result to the friend branch of onActivityResult.
        startActivityForResult(intent, 18);
    }

    private void openPhonePicker() {
        // A filled slot pre-fills the phone picker with its current name and phone; request code
        // 19 routes the result back.
        UserModel.SosModel sosModel = sosData.sosModels[selectedIndex];
        if (sosModel != null) {
            Intent intent = new Intent(SosPhoneActivity.this, ChoosePhoneActivity.class);
            intent.putExtra("key_name", sosModel.name);
            intent.putExtra("key_phone", sosModel.phone);
            startActivityForResult(intent, 19);
        } else {
            Intent intent = new Intent(SosPhoneActivity.this, ChoosePhoneActivity.class);
            startActivityForResult(intent, 19);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 18:
                // Result code 1 marks a completed pick. Any other code leaves the slot untouched.
                if (resultCode == 1) {
                    String json = data.getStringExtra("key_chooseUserList");
                    Gson gson = new Gson();
                    // The picker returns the chosen users as a JSON list of EaseUser under
                    // key_chooseUserList.
                    List<EaseUser> chooseUsers = gson.fromJson(json, new TypeToken<List<EaseUser>>() {
                    }.getType());

                    if (chooseUsers.size() > 0) {
                        // Every picked user is written into the same slot selectedIndex, so the
                        // last one in the list ends up there.
                        for (int i = 0; i < chooseUsers.size(); i++) {
                            EaseUser easeUser = chooseUsers.get(i);
                            UserModel.SosModel sosModel = sosData.sosModels[selectedIndex];

                            if (sosModel == null) {
                                sosModel = new UserModel.SosModel();
                            }

                            // The previous occupant's entry is removed from selectedMembers before
                            // the slot is overwritten, so the picker no longer sees it as chosen.
                            User replacedUser = UserRepository.findById(sosModel.userServerId);

                            if (replacedUser != null) {
                                selectedMembers.remove(replacedUser.getRemark().toLowerCase());
                            }

                            sosModel.name = easeUser.getNick();
                            // A newly picked friend starts switched off. The switch view is
                            // redrawn from this value by loadSosData after saving.
                            sosModel.isOpen = false;

                            User user = UserRepository.findByUsername(easeUser.getUsername().toUpperCase());
                            // 0 (no friend) when that user is not stored locally.
                            sosModel.userServerId = user != null ? user.getUpdateTime() : 0;
                            sosData.sosModels[selectedIndex] = sosModel;

                            selectedMembers.add(easeUser.getUsername().toLowerCase());

                            nameViews[selectedIndex].setText(easeUser.getNick());
                            ImageUtils.load(easeUser.getAvatar(), avatarViews[selectedIndex]);
                        }

                        // Saved once after all picks; an empty list saves nothing.
                        saveAndSync();
                    }
                }
                break;
            case 19:
                if (resultCode == 1) {
                    String name = data.getStringExtra("key_name");
                    String phone = data.getStringExtra("key_phone");

                    UserModel.SosModel sosModel = sosData.sosModels[selectedIndex];

                    if (sosModel == null) {
                        sosModel = new UserModel.SosModel();
                    }

                    // All spaces are removed, so "12 34 56" is stored as "123456".
                    sosModel.name = name.replaceAll(" ", "");
                    sosModel.phone = phone.replaceAll(" ", "");
                    // Unlike friend slots, a picked phone contact starts switched on.
                    sosModel.isOpen = true;

                    nameViews[selectedIndex].setText(name.replaceAll(" ", ""));
                    phoneViews[selectedIndex].setText(phone.trim().replaceAll(" ", ""));
                    phoneViews[selectedIndex].setVisibility(View.VISIBLE);
                    avatarViews[selectedIndex].setVisibility(View.GONE);

                    // The slot is stored in sosData even when name or phone is empty, but it is
                    // only sent once both are non-empty, or with the next saveAndSync.
                    sosData.sosModels[selectedIndex] = sosModel;

                    if (!name.equals("") && !phone.equals("")) {
                        saveAndSync();
                    }
                }
                break;
        }
    }

    private void saveAndSync() {
        // The dialog appears at once and is dismissed after the delayed update has been started.
        loadingDialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        // Serialised before the delay, so the payload reflects sosData as it is at this moment.
        currentUser.setPhone(JsonUtils.toJson(sosData));

        // postDelayed already runs on the main thread after 1200 ms, so the inner runOnUiThread
        // executes immediately.
        totalSwitch.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success does nothing. Failure shows errorMsg as a long toast through the
                        // application context rather than this activity.
                        new UserRepository().updateUser(currentUser, new ResultCallback() {
                            @Override
                            public void onSuccess(Object object) {
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                Toast.makeText(MainApplication.getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Redraws from sosData right after starting the update, without waiting
                        // for either callback. The non-null argument skips JSON parsing.
                        loadSosData(sosData);
                        loadingDialog.dismiss();
                    }
                });
            }
        }, 1200);
    }

    /**
     * Must run after setContentView and before loadSosData, which indexes these arrays. Index i in
     * each array belongs to the same slot.
     */
    private void initViews() {
        avatarViews[0] = findViewById(R.id.avatar1);
        avatarViews[1] = findViewById(R.id.avatar2);
        avatarViews[2] = findViewById(R.id.avatar3);
        avatarViews[3] = findViewById(R.id.avatar4);
        avatarViews[4] = findViewById(R.id.avatar5);
        avatarViews[5] = findViewById(R.id.avatar6);

        nameViews[0] = findViewById(R.id.name1);
        nameViews[1] = findViewById(R.id.name2);
        nameViews[2] = findViewById(R.id.name3);
        nameViews[3] = findViewById(R.id.name4);
        nameViews[4] = findViewById(R.id.name5);
        nameViews[5] = findViewById(R.id.name6);

        contactorSwitches[0] = findViewById(R.id.sw_contactor1);
        contactorSwitches[1] = findViewById(R.id.sw_contactor2);
        contactorSwitches[2] = findViewById(R.id.sw_contactor3);
        contactorSwitches[3] = findViewById(R.id.sw_contactor4);
        contactorSwitches[4] = findViewById(R.id.sw_contactor5);
        contactorSwitches[5] = findViewById(R.id.sw_contactor6);

        totalSwitch = findViewById(R.id.sw_total);

        phoneViews[0] = findViewById(R.id.phone1);
        phoneViews[1] = findViewById(R.id.phone2);
        phoneViews[2] = findViewById(R.id.phone3);
        phoneViews[3] = findViewById(R.id.phone4);
        phoneViews[4] = findViewById(R.id.phone5);
        phoneViews[5] = findViewById(R.id.phone6);
    }
}
