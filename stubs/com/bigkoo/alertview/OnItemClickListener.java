// Stand-in for the AlertView library (com.bigkoo.alertview), which no package registry reachable
// here serves. Written from the app's callers: the listener gets the AlertView and the position of
// the pressed button (-1 for the cancel button).
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
