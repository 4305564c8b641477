package com.brivivel.android.lib.common;

/** A user name and password for HTTP Basic authentication. */
public class OwnCloudCredentials {
    final String mUser;
    final String mPassword;

    OwnCloudCredentials(String user, String password) {
        mUser = user;
        mPassword = password;
    }
}
