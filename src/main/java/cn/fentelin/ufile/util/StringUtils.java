/*
 * Copies plain text to the system clipboard, caching the ClipboardManager obtained from the first
 * Context passed in; any failure is printed and swallowed, so callers get no signal.
 */
package cn.fentelin.ufile.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class StringUtils {
	private static ClipboardManager clipboardManager = null;
    public static void copy(Context context, String text) {
    	try {
			if (clipboardManager == null) {
				clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			}
			ClipData clipData = ClipData.newPlainText(null, text);
			clipboardManager.setPrimaryClip(clipData);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
