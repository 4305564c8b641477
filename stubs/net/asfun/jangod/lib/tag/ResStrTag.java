/*
 * Small replacement for a Jangod tag (Jangod is not served by Maven Central):
 * {% rstr name %} gives the app's string resource R.string.name.
 */
package net.asfun.jangod.lib.tag;

import android.content.Context;

import net.asfun.jangod.lib.Tag;

import org.lorrenia.ws.WSApplication;

public class ResStrTag implements Tag {
    @Override
    public String getName() {
        return "rstr";
    }

    @Override
    public String interpreter(String helpers) {
        Context context = WSApplication.self;
        return context.getString(context.getResources().getIdentifier(helpers, "string", context.getPackageName()));
    }
}
