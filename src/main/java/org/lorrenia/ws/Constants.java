package org.lorrenia.ws;

import android.os.Environment;

public class Constants {
    /**
     * The web server's own folder, holding its pages. HttpServiceControl clears it and copies the
     * "ws" asset tree into the served root, whose UFile/ws/ part lands here.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/UFile/ws";

    public static class Config {
        public static int PORT = 8080;
        /** The folder served as "/": the phone's storage. */
        public static String SERV_ROOT_DIR = Environment.getExternalStorageDirectory().getPath();
    }
}
