// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no package registry reachable
// here serves. Written from the app's callers: the three results of a share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object o);

    void onCancel();

    void onError(UiError e);
}
