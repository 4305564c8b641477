package cn.fentelin.ufile.model;

/** The published version: its code, the message shown, and where the APK is. */
public class VersionMsg {
    private final int versionCode;
    private final String versionMsg;
    private final String apkUrl;

    public VersionMsg(int versionCode, String versionMsg, String apkUrl) {
        this.versionCode = versionCode;
        this.versionMsg = versionMsg;
        this.apkUrl = apkUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionMsg() {
        return versionMsg;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
