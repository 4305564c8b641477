/*
 * Small replacement for Jangod's TemplateEngine (Jangod is not served by Maven Central). It knows only
 * what the web server's pages use: {{ name }} and {{ name.key }} (keys of a Map), one level of
 * {% for item in list %}...{% endfor %}, and the tags added to TagLibrary ({% name helpers %}).
 */
package net.asfun.jangod.template;

import net.asfun.jangod.lib.TagLibrary;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateEngine {
    private static final Pattern TOKEN = Pattern.compile(
            "\\{%\\s*for\\s+(\\w+)\\s+in\\s+(\\w+)\\s*%\\}(.*?)\\{%\\s*endfor\\s*%\\}"
                    + "|\\{%\\s*(\\w+)\\s*(.*?)\\s*%\\}"
                    + "|\\{\\{\\s*([\\w.]+)\\s*\\}\\}", Pattern.DOTALL);

    /**
     * @param templateFile path of a UTF-8 template
     */
    public String process(String templateFile, Map<String, Object> bindings) throws IOException {
        File file = new File(templateFile);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return render(new String(data, "UTF-8"), bindings);
    }

    // One pass over the text, so values put in are never read as template text.
    private static String render(String text, Map<String, Object> bindings) {
        StringBuffer sb = new StringBuffer();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String out;
            if (m.group(1) != null) {
                StringBuilder loop = new StringBuilder();
                for (Object item : (Iterable<?>) bindings.get(m.group(2))) {
                    Map<String, Object> scope = new HashMap<>(bindings);
                    scope.put(m.group(1), item);
                    loop.append(render(m.group(3), scope));
                }
                out = loop.toString();
            } else if (m.group(4) != null) {
                out = TagLibrary.getTag(m.group(4)).interpreter(m.group(5));
            } else {
                Object value = bindings;
                for (String key : m.group(6).split("\\.")) {
                    value = value == null ? null : ((Map<?, ?>) value).get(key);
                }
                out = value == null ? "" : value.toString();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(out));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
