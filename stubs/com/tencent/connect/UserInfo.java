// Stand-in for QQ's sign-in SDK, which no registry serves: QQ's servers can't be reached from
// here, so asking for the profile reports an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-2, "QQ's servers are not reachable"));
    }
}
