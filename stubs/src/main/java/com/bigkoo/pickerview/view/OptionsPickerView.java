// Stand-in for Bigkoo Android-PickerView 4.x (com.bigkoo.pickerview.view.OptionsPickerView): an options
// picker built from its settings.
package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.configure.PickerOptions;

public class OptionsPickerView<T> {
    private final PickerOptions mPickerOptions;

    public OptionsPickerView(PickerOptions pickerOptions) {
        this.mPickerOptions = pickerOptions;
    }
}
