package org.lorrenia.ws.serv;

import net.asfun.jangod.template.TemplateEngine;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders the server's page templates. A template named in addCacheTemps is rendered once and its
 * page kept, so it must not depend on the bindings (the error pages).
 */
public class TempCacheFilter {
    private static final Set<String> cacheTemps = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Map<String, String> pages = new ConcurrentHashMap<>();

    public static void addCacheTemps(String... temps) {
        Collections.addAll(cacheTemps, temps);
    }

    static String render(File temp, Map<String, Object> bindings) throws IOException {
        String page = pages.get(temp.getName());
        if (page == null) {
            page = new TemplateEngine().process(temp.getPath(), bindings);
            if (cacheTemps.contains(temp.getName())) {
                pages.put(temp.getName(), page);
            }
        }
        return page;
    }
}
