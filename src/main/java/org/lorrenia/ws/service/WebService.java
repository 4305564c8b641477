package org.lorrenia.ws.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.lorrenia.ws.Constants;
import org.lorrenia.ws.serv.WebServer;

/**
 * Runs the web server while bound. It is also the service of the action "org.lorrenia.service.WS",
 * which HttpServiceControl starts ahead and stops on stop(); the server stops when the service is
 * destroyed.
 */
public class WebService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private WebServer webServer;

    public class LocalBinder extends Binder {
        public WebService getService() {
            return WebService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * (Re)starts the server on Config.PORT with Config.SERV_ROOT_DIR as root. It starts here, once
     * the listener is known, so that a port that can't be bound reaches the listener as onError.
     */
    public void setOnWebServListener(WebServer.OnWebServListener listener) {
        if (webServer != null) {
            webServer.close();
        }
        webServer = new WebServer(Constants.Config.PORT, Constants.Config.SERV_ROOT_DIR, listener);
        webServer.start();
    }

    @Override
    public void onDestroy() {
        if (webServer != null) {
            webServer.close();
        }
        super.onDestroy();
    }
}
