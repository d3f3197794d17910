// Stand-in for the Tencent QQ open SDK, which no registry serves (what it does: see Tencent).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
