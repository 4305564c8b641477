/*
 * Small replacement for Jangod (net.asfun.jangod, a Django-like template engine not served by Maven
 * Central): a tag written as {% name helpers %} in a template.
 */
package net.asfun.jangod.lib;

public interface Tag {
    String getName();

    /**
     * @param helpers the text after the tag name, trimmed
     * @return the text that replaces the tag
     */
    String interpreter(String helpers);
}
