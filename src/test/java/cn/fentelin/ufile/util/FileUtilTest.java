/*
 * Checks FileUtil's helpers: file type codes and extensions, which ignore case, size and speed
 * formatting with 1024-based units, folder-name checks and name extraction from paths, and the
 * per-extension app choice stored for the application.
 */
package cn.fentelin.ufile.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilTest {

    @Test
    public void classifiesByExtensionIgnoringCase() {
        assertEquals(11, FileUtil.getFileExtension("a.JPG"));
        assertEquals(12, FileUtil.getFileExtension("b.mp3"));
        // Only the last extension counts, and its case is ignored, so "c.d.Mp4" is read as mp4.
        assertEquals(13, FileUtil.getFileExtension("c.d.Mp4"));
        assertEquals(14, FileUtil.getFileExtension("e.pdf"));
        assertEquals(10, FileUtil.getFileExtension("noext"));
        assertTrue(FileUtil.checkVideoName("x.mkv"));
        assertFalse(FileUtil.checkImageName("x.mkv"));
        assertEquals(".gif", FileUtil.getFileExtensionChar("A.GIF"));
        // A name with no dot gives an empty extension.
        assertEquals("", FileUtil.getFileExtensionChar("README"));
    }

    @Test
    public void formatsSizesAndSpeeds() {
        assertEquals("512 B", FileUtil.getSizeFormat(512));
        // Worked value: 1536 / 1024 = 1.5, printed with two decimals as "1.50 KB".
        assertEquals("1.50 KB", FileUtil.getSizeFormat(1536));
        // 3 << 30 is 3 × 1024³ bytes, so exactly "3.00 GB".
        assertEquals("3.00 GB", FileUtil.getSizeFormat(3L << 30));
        // 2048 bytes per ms is 2000 KB per second.
        assertEquals("1.95 MB/s", FileUtil.getSpeedFormat(2048));
    }

    @Test
    public void namesAndPaths() {
        assertTrue(FileUtil.isFolderLegal("new folder"));
        // A slash or a question mark makes a folder name invalid.
        assertFalse(FileUtil.isFolderLegal("a/b"));
        assertFalse(FileUtil.isFolderLegal("a?"));
        // A trailing slash is ignored, so the last folder name is returned.
        assertEquals("Camera", FileUtil.getFolderName("/sdcard/DCIM/Camera/"));
        assertEquals("x.txt", FileUtil.getFileNameFromPath("/a/x.txt"));
    }

    @Test
    public void remembersTheAppPerExtension() {
        Application app = RuntimeEnvironment.getApplication();
        // Before anything is stored for ".doc", no choice is returned.
        assertNull(FileUtil.hasAlways(".doc", app));
        // Stores a package, a class and a label for ".doc"; hasAlways then gives them back in that
        // order, while ".pdf" still has none.
        FileUtil.setAlways(".doc", "cn.wps.moffice_eng", "cn.wps.Main", "WPS", app);
        assertArrayEquals(new String[]{"cn.wps.moffice_eng", "cn.wps.Main", "WPS"}, FileUtil.hasAlways(".doc", app));
        assertNull(FileUtil.hasAlways(".pdf", app));
        // selectApp returns 1 for the stored package and 0 for any other package.
        assertEquals(1, FileUtil.selectApp("cn.wps.moffice_eng"));
        assertEquals(0, FileUtil.selectApp("com.other"));
    }
}
