package cn.fentelin.ufile.util;

import android.icu.text.Transliterator;

import java.util.Locale;

/** Chinese text to pinyin, and pinyin to digits (for grouping by place name). */
public class Cn2Spell {
    /** Lower-case toneless pinyin without spaces; other characters pass through. */
    public static String getPinYin(String chinese) {
        return Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(chinese)
                .replaceAll("\\s", "").toLowerCase(Locale.ROOT);
    }

    /** Each letter becomes its place in the alphabet (a=1 ... z=26), digits stay, the rest is dropped. */
    public static String letterToNum(String letters) {
        StringBuilder sb = new StringBuilder();
        for (char c : letters.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c >= 'a' && c <= 'z') sb.append(c - 'a' + 1);
            else if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }
}
