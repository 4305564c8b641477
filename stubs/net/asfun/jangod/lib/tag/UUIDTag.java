/*
 * Small replacement for a Jangod tag (Jangod is not served by Maven Central):
 * {% uuid %} gives a new random UUID.
 */
package net.asfun.jangod.lib.tag;

import net.asfun.jangod.lib.Tag;

import java.util.UUID;

public class UUIDTag implements Tag {
    @Override
    public String getName() {
        return "uuid";
    }

    @Override
    public String interpreter(String helpers) {
        return UUID.randomUUID().toString();
    }
}
