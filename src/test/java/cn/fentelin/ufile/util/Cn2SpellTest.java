/*
 * Checks Cn2Spell: Chinese characters become lowercase pinyin, and letters become their alphabet
 * positions joined as digits.
 */
package cn.fentelin.ufile.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Cn2SpellTest {
    @Test
    public void placeNamesBecomeDigits() {
        assertEquals("guangdong", Cn2Spell.getPinYin("广东"));
        // Worked value: a is 1, b is 2 and z is 26, joined to give "1226".
        assertEquals("1226", Cn2Spell.letterToNum("abz"));
    }
}
