/*
 * Small replacement for Jangod's TagLibrary (Jangod is not served by Maven Central): the tags that
 * templates may use, by name.
 */
package net.asfun.jangod.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagLibrary {
    private static final Map<String, Tag> tags = new ConcurrentHashMap<>();

    public static void addTag(Tag tag) {
        tags.put(tag.getName(), tag);
    }

    public static Tag getTag(String name) {
        return tags.get(name);
    }
}
