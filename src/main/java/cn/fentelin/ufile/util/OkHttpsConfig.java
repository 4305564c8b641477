package cn.fentelin.ufile.util;

import android.os.Handler;
import android.os.Looper;

import com.ejlchina.okhttps.Config;
import com.ejlchina.okhttps.HTTP;

/**
 * OkHttps setup, loaded through META-INF/services: callbacks run on the main thread, as they touch views.
 * They read the NAS API's JSON, so only successful responses reach them: a server that is no U-NAS
 * answers the API's paths with an HTTP error (a WebDAV server asks for its login).
 */
public class OkHttpsConfig implements Config {

    @Override
    public void with(HTTP.Builder builder) {
        builder.callbackExecutor(run -> new Handler(Looper.getMainLooper()).post(run))
                .responseListener((task, result) -> result.isSuccessful());
    }
}
