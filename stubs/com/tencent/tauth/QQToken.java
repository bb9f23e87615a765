// Stand-in for QQ's sign-in SDK, which no registry serves: the session's token.
package com.tencent.tauth;

public class QQToken {

    String accessToken;
    String openId;
    long expiresAt;
}
