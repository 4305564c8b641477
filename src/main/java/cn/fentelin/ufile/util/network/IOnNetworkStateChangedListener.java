/*
 * Callbacks for the network turning to Wi-Fi, to mobile, or off.
 */
package cn.fentelin.ufile.util.network;

public interface IOnNetworkStateChangedListener {
    void onDisconnected();

    void onChangeToMobile();

    void onChangeToWifi();
}
