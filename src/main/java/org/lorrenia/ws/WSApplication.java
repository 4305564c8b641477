package org.lorrenia.ws;

import android.app.Application;

/**
 * Holds the application for the web server's code that has no Context of its own (preferences,
 * template tags). BaseApplication sets it in onCreate.
 */
public class WSApplication {
    public static Application self;
}
