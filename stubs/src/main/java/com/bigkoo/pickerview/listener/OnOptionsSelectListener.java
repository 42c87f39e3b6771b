// Stand-in for Bigkoo Android-PickerView 4.x (com.bigkoo.pickerview.listener.OnOptionsSelectListener):
// the chosen positions of the up to three option wheels, reported on confirm.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
