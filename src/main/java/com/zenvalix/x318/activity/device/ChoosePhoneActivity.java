/*
 * Lets the user type or pick a contact name and phone number, checks them and returns them to the
 * caller. Extras key_name and key_phone prefill the fields, and the same keys carry the
 * space-stripped values back with result code RESULT_CONTACT_PICKED. The contact-book icon opens
 * the system contact picker, guarded by READ_CONTACTS through the generated
 * ChoosePhoneActivityPermissionsDispatcher, which calls the annotated methods. The picked
 * contact's name and first phone number are read by readContactNameAndPhone and fill the fields
 * for confirmation.
 */
package com.zenvalix.x318.activity.device;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ChoosePhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to setResult instead of RESULT_OK (which is -1), so the caller has to compare
     * resultCode with 1.
     */
    public static final int RESULT_CONTACT_PICKED = 1;

    private TextView tvConfirm;
    private EditText etPhone;
    private EditText etName;
    private ImageView ivContactBookIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_phone);
        bindViews();
    }

    private void bindViews() {
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etName = (EditText) findViewById(R.id.et_name);
        ivContactBookIcon = (ImageView) findViewById(R.id.iv_contact_book_icon);
        tvConfirm.setOnClickListener(this);
        ivContactBookIcon.setOnClickListener(this);
        // Prefill uses the same keys the result returns, so an entry can be passed in again for
        // editing; the cursor is put after the name.
        if(getIntent()!=null){
            String name = getIntent().getStringExtra("key_name");
            String phone = getIntent().getStringExtra("key_phone");
            etName.setText(name);
            etName.setSelection(etName.getText().toString().length());
            etPhone.setText(phone);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                String name = etName.getText().toString();
                // Only the phone is trimmed for the checks; the name's length counts any spaces,
                // though both values are returned with every space removed.
                String phone = etPhone.getText().toString().trim();

                // Checks run in order and the first failure shows its toast: both fields filled,
                // name passing StringUtils.isChinese, name at most 5 characters, phone exactly 11
                // characters after trimming.
                if (!name.equals("") && !phone.equals("")) {
                    if(StringUtils.isChinese(name)){
                        if(name.length()<=5){
                            if(phone.length()==11){
                                Intent intent = new Intent();
                                intent.putExtra("key_name", etName.getText().toString().replaceAll(" ", ""));
                                intent.putExtra("key_phone", etPhone.getText().toString().replaceAll(" ", ""));
                                setResult(RESULT_CONTACT_PICKED, intent);
                                finish();
                            }else {
                                ToastUtils.show(R.string.input_valid_phone);
                            }

                        }else {
                            ToastUtils.show(R.string.length_short_to);
                        }
                    }else {
                        ToastUtils.show(R.string.only_contain_chinese);
                    }


                } else {
                    ToastUtils.show(R.string.contact_phone_not_null);
                }
                break;
            case R.id.iv_contact_book_icon:
                // Until the grant callback sets permissionGranted, taps go through the dispatcher,
                // which calls onContactPermissionGranted, shows the rationale or reports a denial;
                // afterwards the picker opens directly. The flag lives only as long as this
                // activity instance.
                if(!permissionGranted){
                    ChoosePhoneActivityPermissionsDispatcher.pickContactWithPermissionCheck(ChoosePhoneActivity.this);
                }else {
                    pickContact();
                }

                break;
        }
    }

    private void pickContact() {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        // Request code 0 is the one onActivityResult handles; the picked contact's URI comes back
        // in the result data.
        startActivityForResult(intent, 0);
    }

    boolean permissionGranted = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // A cancelled pick returns no data and leaves the fields as they were; the result code
            // itself is not checked.
            if (data == null) {
                return;
            }
            Uri url = data. getData();
            // Either value may be null on its own, so name and phone are filled independently,
            // each with spaces removed.
            String[] result = readContactNameAndPhone(url);
            if (result != null && result[0] != null) {
                etName.setText(result[0].replaceAll(" ", ""));
                etName.setSelection(etName.getText().toString().length());
            }
            if (result != null && result[1] != null)
                etPhone.setText(result[1].replaceAll(" ", ""));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns {name, phone} from the first row of the picked contact and the first phone row whose
     * CONTACT_ID equals its _ID; null only when the contact query gives no cursor, and phone stays
     * null when the contact has no number.
     */
    private String[] readContactNameAndPhone(Uri uri) {

        String[] result = new String[2];
        ContentResolver cr = getContentResolver();

        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();

            int fieldNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);//获取联系人姓名
            String name = cursor.getString(fieldNameIndex);
            result[0] = name;

            String fieldKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // The contact ID from the first query becomes the selection on the phone table, so
            // only that contact's numbers are read.
            Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID+"="+fieldKey, null, null);

            if (phone != null) {
                if (phone.moveToFirst()) {
                int fieldPhoneIndex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                String phoneNumber = phone.getString(fieldPhoneIndex);

                result[1] = phoneNumber;
                }
                phone.close();
            }
            cursor.close();
            return result;
        }
        return null;

    }

    @NeedsPermission(value = android. Manifest.permission.READ_CONTACTS)
    void onContactPermissionGranted() {
        pickContact();
        // Set after the picker is launched, so later taps skip the permission check.
        permissionGranted = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to the generated dispatcher, which routes them to the
        // annotated methods below.
        ChoosePhoneActivityPermissionsDispatcher.onRequestPermissionsResult(ChoosePhoneActivity.this, requestCode, grantResults);
    }

    /**
     * Reached when the user has chosen not to be asked again; the dialog's click listener sets
     * permissionGranted back to false.
     */
    @OnNeverAskAgain(value = android. Manifest.permission.READ_CONTACTS)
    void showContactPermissionDialog() {
        showPermissionDialog(getString(R.string.need_read_contact_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionGranted = false;
            }
        });
    }

    @OnPermissionDenied(value = android. Manifest.permission.READ_CONTACTS)
    void onContactPermissionDenied() {
        ToastUtils.show(R.string.refuse_read_contact_permission);
    }

    /**
     * Called before the system prompt when an explanation should be shown; the request is handed
     * to showRationaleDialog, which can proceed with it or cancel it.
     */
    @OnShowRationale(value = android. Manifest.permission.READ_CONTACTS)
    void requestContactPermissionWithRationale(PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_read_contact_permission), request);
    }


}
