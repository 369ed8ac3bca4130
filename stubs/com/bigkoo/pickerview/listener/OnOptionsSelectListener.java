// Stand-in for the option picker of the Android-PickerView library (com.bigkoo.pickerview): see
// OptionsPickerBuilder. Submit reports the chosen index first; the other two are 0 here.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
