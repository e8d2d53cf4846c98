// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no package registry
// reachable here serves. Written from the app's caller: reports the chosen index of the one list.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
