/*
 * Receives either a list of names or a plain failure signal.
 */
package cn.fentelin.unetworking.transport.callback;

public interface ListStringCallback {
    void onSuccess(String[] names);

    void onFailed();
}
