/*
 * Edits three SOS contacts, each with a name, a phone and an on/off switch, kept as JSON in the
 * phone field of the session User. loadSosData parses that JSON into sosData and fills the three
 * rows. The switch and row handlers edit sosData through ContactEditDialog and then call
 * syncSosData, which writes the JSON back, uploads it with UserRepository after a 1.2 s delay and
 * refreshes the rows. Turning a contact on first passes through the CALL_PHONE runtime permission
 * flow, and its grant handler does the upload. Slot i of each view array matches
 * sosData.sosModels[i].
 */
package com.zenvalix.x318.activity.device;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.UserModel;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ContactEditDialog;
import com.zenvalix.x318.widget.LoadingDialog;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SosActivity extends BaseActivity {
    /**
     * This is the number of rows on screen. The view arrays are sized to it, and onCreate binds
     * the views slot by slot.
     */
    private static final int CONTACTOR_COUNT = 3;

    private Switch totalSwitch;
    private Switch[] contactorSwitches;
    private TextView[] contactorNames;
    private TextView[] contactorPhones;

    private UserModel.Data sosData;
    private User user;

    private LoadingDialog waitingDialog;

    public SosActivity() {
        // Only the arrays are created here. Their views can be looked up only after setContentView
        // in onCreate.
        contactorSwitches = new Switch[CONTACTOR_COUNT];
        contactorNames = new TextView[CONTACTOR_COUNT];
        contactorPhones = new TextView[CONTACTOR_COUNT];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        totalSwitch = (Switch) findViewById(R.id.sw_total);
        contactorSwitches[0] = (Switch) findViewById(R.id.sw_contactor1);
        contactorSwitches[1] = (Switch) findViewById(R.id.sw_contactor2);
        contactorSwitches[2] = (Switch) findViewById(R.id.sw_contactor3);
        contactorNames[0] = (TextView) findViewById(R.id.txt_contactor1);
        contactorNames[1] = (TextView) findViewById(R.id.txt_contactor2);
        contactorNames[2] = (TextView) findViewById(R.id.txt_contactor3);
        contactorPhones[0] = (TextView) findViewById(R.id.txt_phone1);
        contactorPhones[1] = (TextView) findViewById(R.id.txt_phone2);
        contactorPhones[2] = (TextView) findViewById(R.id.txt_phone3);

        // This one User object is both the source that loadSosData parses and the target that
        // syncSosData writes JSON into.
        user = UserSession.getInstance().getUser();

        // Passing null makes loadSosData parse the contacts from the user's stored JSON.
        loadSosData(null);
    }

    @NeedsPermission(value = Manifest.permission.CALL_PHONE)
    void onCallPhoneGranted() {
        // The generated dispatcher calls this once CALL_PHONE is held, whether it was just granted
        // or held already. The flag lets later switch-ons upload without checking again.
        permissionGranted = true;
        syncSosData();
    }

    /**
     * The flag is not saved, so every new instance of the screen checks the permission again on
     * the first switch-on.
     */
    boolean permissionGranted = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher routes the result to the granted, denied or never-ask-again
        // handler.
        SosActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnNeverAskAgain(value = Manifest.permission.CALL_PHONE)
    void onCallPhoneNeverAskAgain() {
        showPermissionDialog(getString(R.string.need_call_phone_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the never-ask-again dialog leaves the permission flag false.
                permissionGranted = false;
            }
        });
    }

    @OnPermissionDenied(value = Manifest.permission.CALL_PHONE)
    void onCallPhoneDenied() {
        // Only a toast is shown here. syncSosData is not called, so the isOpen change made in
        // onSwitchClick stays local until the next sync.
        ToastUtils.show(R.string.refuse_call_phone_permission);
    }

    @OnShowRationale(value = Manifest.permission.CALL_PHONE)
    void onCallPhoneRationaleRequest(final PermissionRequest request) {
        // The request goes to the rationale dialog, which lets the user go on with it or cancel
        // it.
        showRationaleDialog(getString(R.string.need_call_phone_permission), request);
    }

    public void onSwitchClick(View view) {
        // A click on the master switch does nothing in this handler.
        if (view.getId() == R.id.sw_total) {

            return;
        }
        UserModel.SosModel contactor = null;
        int i = 0;
        // The view id selects the slot. An id that is not listed leaves slot 0 with a new empty
        // contact.
        switch (view.getId()) {
            case R.id.sw_contactor1:
                contactor = sosData.sosModels[0];
                i = 0;
                break;
            case R.id.sw_contactor2:
                contactor = sosData.sosModels[1];
                i = 1;
                break;
            case R.id.sw_contactor3:
                contactor = sosData.sosModels[2];
                i = 2;
                break;
        }
        // An empty slot gets a new model. It is stored in sosData only on a save.
        if (contactor == null) {
            contactor = new UserModel.SosModel();
        }
        // The state is read inside the click handler, so it is the switch's new state.
        final boolean checked = contactorSwitches[i].isChecked();
        // A contact without a phone opens the editor first, and the switch state is applied only
        // if the user saves.
        if (StringUtils.isEmpty(contactor.phone)) {
            final UserModel.SosModel finalContactor = contactor;
            final int finalI = i;
            ContactEditDialog.show(this, contactor.name, contactor.phone).setListener(new ContactEditDialog.ContactEditListener() {
                @Override
                public void onResult(int type, String name, String phone) {
                    // A type of 0 is treated as a save. Any other type puts the switch back to its
                    // state before the click.
                    if (type == 0) {
                        finalContactor.name = name;
                        finalContactor.phone = phone;
                        finalContactor.isOpen = checked;
                        sosData.sosModels[finalI] = finalContactor;
                        contactorNames[finalI].setText(name);
                        contactorPhones[finalI].setText(phone);
                        // Saving with an empty phone forces the contact off and shows the
                        // placeholder phone text.
                        if (StringUtils.isEmpty(phone)) {
                            finalContactor.isOpen = false;
                            contactorSwitches[finalI].setChecked(false);
                            contactorPhones[finalI].setText(getString(R.string.telephone));
                        }
                        // An empty name shows the placeholder plus the slot number, so slot index
                        // 1 shows the contact string followed by "2".
                        if (StringUtils.isEmpty(name)) {
                            contactorNames[finalI].setText(getString(R.string.contact) + (finalI + 1));
                        }
                        syncSosData();
                    } else {
                        contactorSwitches[finalI].setChecked(!checked);
                    }
                }
            });
        } else {
            // A contact that already has a phone is updated in place, with no dialog.
            contactor.isOpen = checked;
            sosData.sosModels[i] = contactor;
            // The permission is checked only when a contact is turned on and this instance has not
            // seen a grant. Turning a contact off uploads at once.
            if (checked && !permissionGranted) {
                // Turning a contact on requests CALL_PHONE. The result reaches onCallPhoneGranted
                // (at once when it was granted before), which uploads the change.
                SosActivityPermissionsDispatcher.onCallPhoneGrantedWithCheck(this);
            } else {
                syncSosData();
            }
        }
    }

    public void onContactorClick(View view) {
        UserModel.SosModel contactor = null;
        int i = 0;
        switch (view.getId()) {
            case R.id.view_contactor1:
                contactor = sosData.sosModels[0];
                i = 0;
                break;
            case R.id.view_contactor2:
                contactor = sosData.sosModels[1];
                i = 1;
                break;
            case R.id.view_contactor3:
                contactor = sosData.sosModels[2];
                i = 2;
                break;
        }
        if (contactor == null) {
            contactor = new UserModel.SosModel();
        }
        final UserModel.SosModel finalContactor = contactor;
        final int finalI = i;
        // Unlike the switch path, a cancel here changes nothing. isOpen is kept unless the saved
        // phone is empty.
        ContactEditDialog.show(this, contactor.name, contactor.phone).setListener(new ContactEditDialog.ContactEditListener() {
            @Override
            public void onResult(int type, String name, String phone) {
                if (type == 0) {
                    finalContactor.name = name;
                    finalContactor.phone = phone;
                    sosData.sosModels[finalI] = finalContactor;
                    contactorNames[finalI].setText(name);
                    contactorPhones[finalI].setText(phone);
                    if (StringUtils.isEmpty(phone)) {
                        finalContactor.isOpen = false;
                        contactorSwitches[finalI].setChecked(false);
                        contactorPhones[finalI].setText(getString(R.string.telephone));
                    }
                    if (StringUtils.isEmpty(name)) {
                        contactorNames[finalI].setText(getString(R.string.contact) + (finalI + 1));
                    }
                    syncSosData();
                }
            }
        });
    }

    /**
     * With null the data is parsed from the user. With sosData the rows are rebuilt from the
     * current edits.
     */
    private void loadSosData(UserModel.Data data) {
        if (data == null) {
            try {
                // Any exception during parsing yields an empty Data, which leaves all three slots
                // empty.
                data = JsonUtils.fromJson(user.getPhone(), UserModel.Data.class);
            } catch (Exception e) {
                data = new UserModel.Data();
            }
        }
        // sosData becomes a new Data with a new array. The contact objects are the same
        // references, so edits made before a sync carry over.
        sosData = new UserModel.Data();
        // Every stored entry is kept, so a save here leaves the slots beyond CONTACTOR_COUNT (the
        // six-slot screen's phone contacts) as they were; only the first CONTACTOR_COUNT are shown.
        // A missing list (no stored JSON) leaves every slot empty.
        int stored = (data == null || data.sosModels == null) ? 0 : data.sosModels.length;
        // With 6 stored entries the array holds 6 and only slots 0 to 2 are shown. With none it
        // holds 3 nulls.
        sosData.sosModels = new UserModel.SosModel[Math.max(stored, CONTACTOR_COUNT)];
        for (int i = 0; i < stored; i++) {
            sosData.sosModels[i] = data.sosModels[i];
        }
        int count = Math.min(stored, CONTACTOR_COUNT);
        for (int i = 0; i < count; i++) {
            UserModel.SosModel model = sosData.sosModels[i];
            // Rows with a null entry keep the text they already show.
            if (model == null) {
                continue;
            }
            contactorSwitches[i].setChecked(model.isOpen);
            // An empty name or phone leaves the row's current text in place rather than clearing
            // it.
            if (!StringUtils.isEmpty(model.name)) {
                contactorNames[i].setText(model.name);
            }
            if (!StringUtils.isEmpty(model.phone)) {
                contactorPhones[i].setText(model.phone);
            }
        }
    }

    private void syncSosData() {
        waitingDialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        // The JSON is written to the user at once, before the delayed upload.
        user.setPhone(JsonUtils.toJson(sosData));
        // View.postDelayed runs the task on the UI thread after 1200 ms. The inner runOnUiThread
        // then runs at once because it is already on that thread.
        totalSwitch.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success does nothing. A failure shows the error as a toast using the
                        // application context.
                        new UserRepository().updateUser(user, new ResultCallback() {
                            @Override
                            public void onSuccess(Object results) {
                            }

                            @Override
                            public void onFailure(String error) {
                                Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_LONG).show();
                            }
                        });
                        // The rows are refreshed and the dialog is dismissed right after the
                        // update starts, not when its callback arrives.
                        loadSosData(sosData);
                        waitingDialog.dismiss();
                    }
                });
            }
        }, 1200L);
    }
}
