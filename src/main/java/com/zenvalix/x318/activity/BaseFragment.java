package com.zenvalix.x318.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.zenvalix.x318.R;

/** Base of the main screen's tab fragments. */
public class BaseFragment extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /** A message with a confirm button that runs the listener, if any. */
    public void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.confirm, listener)
                .show();
    }
}
