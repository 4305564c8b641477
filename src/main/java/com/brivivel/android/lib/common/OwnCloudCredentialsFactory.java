/*
 * A public way to make Basic credentials, whose constructor is package-private.
 */
package com.brivivel.android.lib.common;

public class OwnCloudCredentialsFactory {

    public static OwnCloudCredentials newBasicCredentials(String user, String password) {
        return new OwnCloudCredentials(user, password);
    }
}
