/*
 * Builds an OwnCloudClient bound to a base URI, passing on whether GET requests follow redirects.
 */
package com.brivivel.android.lib.common;

import android.content.Context;
import android.net.Uri;

public class OwnCloudClientFactory {

    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        return new OwnCloudClient(uri, followRedirects);
    }
}
