// Stand-in for QQ's sign-in SDK, which no registry serves: the answers of a request.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
