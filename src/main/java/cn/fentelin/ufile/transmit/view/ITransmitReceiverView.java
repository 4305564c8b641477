/*
 * Declares callbacks for a receiver view on registering, unregistering and each client transfer
 * stage, plus accessors for its context and model name.
 */
package cn.fentelin.ufile.transmit.view;

import android.content.Context;

public interface ITransmitReceiverView extends IView {
    void onRegistered();

    void onRegisterFailed();

    void onUnregistered();

    void onUnregisterFailed();


    void onClientConnected();

    void onClientUpdateProgress();

    void onClientSendFile();

    void onClientFinishSend();

    Context getContext();
    String getModelName();
}
