/*
 * Prepares and controls a local web server service. The constructor wipes and re-copies the served
 * files, registers template tags and cached error pages, and picks a random port. It then restores
 * preferences and starts the service named by an action intent limited to the given package. start
 * binds WebService, and the connection callback stores the service and hands it the listener. stop
 * unbinds, then stops the action-intent service, and getaddress builds the server URL from the
 * local IP and port.
 */
package org.lorrenia.ws.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import net.asfun.jangod.lib.TagLibrary;
import net.asfun.jangod.lib.tag.ResColorTag;
import net.asfun.jangod.lib.tag.ResStrTag;
import net.asfun.jangod.lib.tag.UUIDTag;

import org.lorrenia.ws.Constants;
import org.lorrenia.ws.serv.TempCacheFilter;
import org.lorrenia.ws.serv.WebServer;
import org.lorrenia.ws.service.WebService;
import org.lorrenia.ws.ui.PreferActivity;

public class HttpServiceControl {
    protected WebService webService;
    ServiceConnection servConnection;
    Intent wsServIntent;
    protected Intent webServIntent;
    WebServer.OnWebServListener OnWebServListener;
    Boolean started = false;
    Context context;
    private CommonUtil mCommonUtil;

    public HttpServiceControl(String path, Context context, WebServer.OnWebServListener onWebServListener) {
        this.context = context;
        OnWebServListener = onWebServListener;
        webServIntent = new Intent(context, WebService.class);
        // Setup runs before the service is started, so files, tags and port exist when it comes
        // up.
        initService(path, context);
        startWsService();

    }

    private void initService(String path, Context context) {
        wsServIntent = new Intent("org.lorrenia.service.WS");
        // The action alone gives an implicit intent; setPackage restricts it to the package passed
        // in as path.
        wsServIntent.setPackage(path);
        initAppDir();
        initJangod();
        initAppFilter();
        // A new port from 1024 to 8887 is picked on each construction.
        Constants.Config.PORT = 1024 + new Random().nextInt(8888 - 1024);
        PreferActivity.restoreAll();
    }

    private void startWsService() {
        context.startService(wsServIntent);
    }

    private void stopWsService() {
        context.stopService(wsServIntent);
    }

    public Boolean start() {
        started = false;
        doBindService();
        return started;
    }

    /**
     * 绑定Service
     */
    private void doBindService() {
        // The connection is created once and reused, so unbindService later receives the same
        // object that bindService registered.
        if (servConnection == null) {
            servConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    webService = ((WebService.LocalBinder) service).getService();
                    webService.setOnWebServListener(OnWebServListener);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    webService = null;
                }
            };
        }

        PreferActivity.restore("serv_port", "serv_root");
        PreferActivity.restoreAll();

        // BIND_AUTO_CREATE creates WebService if it is not running; webService stays null until
        // onServiceConnected arrives asynchronously.
        context.bindService(webServIntent, servConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * stop service
     */
    public Boolean stop() {
        started = false;
        doUnbindService();
        stopWsService();
        return started;
    }

    private void doUnbindService() {
        // Needs a prior start, since it unbinds the connection that doBindService registered.
        context.unbindService(servConnection);
    }

    private void initAppDir() {
        CopyUtil cp = new CopyUtil(context);
        // The app directory is deleted before the ws asset tree is copied into the server root. A
        // copy failure is only printed, so construction goes on with whatever was copied.
        cp.deleteFile(new File(Constants.APP_DIR));

        try {
            cp.assetsCopy("ws", Constants.Config.SERV_ROOT_DIR, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initJangod() {
        TagLibrary.addTag(new ResStrTag());
        TagLibrary.addTag(new ResColorTag());
        TagLibrary.addTag(new UUIDTag());
    }

    private void initAppFilter() {
        TempCacheFilter.addCacheTemps("403.html", "404.html", "503.html");
    }

    public String getaddress() {
        return "http://" + CommonUtil.getLocalIpAddress(context) + ":" + Constants.Config.PORT;
    }
}
