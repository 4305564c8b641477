/*
 * Plain JUnit checks of SmartPath: slash normalising, appending, relative paths, depth, and
 * equality used as a hash key.
 */
package cn.fentelin.unetworking.transport.data;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class SmartPathTest {
    @Test
    public void segmentsAndPaths() {
        SmartPath root = new SmartPath("/storage/emulated/0", "/storage/emulated/0", false);
        assertEquals("//storage/emulated/0", root.namePath());
        SmartPath parsed = new SmartPath("/share//dir/", "/s1/d1", true);
        // Doubled and trailing slashes are collapsed away, while the id path stays as given.
        assertEquals("/share/dir", parsed.namePath());
        assertEquals("/s1/d1", parsed.idPath());
        assertEquals("", new SmartPath().namePath());
        assertEquals("/share/dir/a.txt", parsed.appendPath("a.txt"));
        // The parent is given without a leading slash and still yields dir as the remainder.
        assertEquals("dir", parsed.getRelativePath(new SmartPath("share", "s1", true)));
        // Depth 2 counts share and dir; appending an empty name leaves it unchanged.
        assertEquals(2, parsed.appendBy("", "", false).getDepth()); // an empty name adds nothing
    }

    @Test
    public void appendByLeavesTheReceiverAndEqualPathsShareAKey() {
        SmartPath dir = new SmartPath("/a", "/1", true);
        SmartPath child = dir.appendBy("b", "2", false);
        assertEquals("/a", dir.namePath());
        Map<SmartPath, String> map = new HashMap<>();
        map.put(child, "x");
        // A path built separately with equal parts finds the entry, so equals and hashCode agree.
        assertEquals("x", map.get(new SmartPath("/a/b", "/1/2", true)));
        // removeLast returns a pair whose first item is the removed name and shortens child
        // itself, after which it equals dir.
        assertEquals("b", child.removeLast().first);
        assertEquals(dir, child);
        assertNull(new SmartPath().removeLast());
    }
}
