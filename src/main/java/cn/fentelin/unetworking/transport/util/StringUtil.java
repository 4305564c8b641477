package cn.fentelin.unetworking.transport.util;

import java.util.HashMap;

public class StringUtil {

    /**
     * Drops tabs and carriage returns; line feeds and spaces stay, so "a\r\n b" gives "a\n b".
     */
    public static String replaceBlank(String str) {
        return str.replaceAll("[\t\r]", "");
    }

    /**
     * "key=value" lines into a map; lines without "=" are skipped.
     */
    public static HashMap<String, String> splitIntoHash(String str) {
        HashMap<String, String> map = new HashMap<>();
        for (String line : str.split("\n")) {
            int index = line.indexOf('=');
            if (index > 0) {
                map.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
        return map;
    }
}
