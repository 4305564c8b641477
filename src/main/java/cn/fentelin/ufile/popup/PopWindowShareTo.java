package cn.fentelin.ufile.popup;

/**
 * Share targets of the main screen. Only its callback is in use: ActivityMain answers the codes
 * 100000 (QQ), 100001 (WeChat) and 100002 (WeChat moments).
 */
public class PopWindowShareTo {

    public interface ShareToCallback {
        void shareTo(int type);
    }
}
