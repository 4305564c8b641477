/*
 * Small replacement for a Jangod tag (Jangod is not served by Maven Central):
 * {% rcolor name %} gives the app's color resource R.color.name as #RRGGBB.
 */
package net.asfun.jangod.lib.tag;

import android.content.Context;

import net.asfun.jangod.lib.Tag;

import org.lorrenia.ws.WSApplication;

public class ResColorTag implements Tag {
    @Override
    public String getName() {
        return "rcolor";
    }

    @Override
    public String interpreter(String helpers) {
        Context context = WSApplication.self;
        int color = context.getResources().getColor(
                context.getResources().getIdentifier(helpers, "color", context.getPackageName()));
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
