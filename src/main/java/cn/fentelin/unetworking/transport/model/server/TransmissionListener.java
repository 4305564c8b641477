package cn.fentelin.unetworking.transport.model.server;

/**
 * Progress of one stream copy in AbsServer.
 */
public interface TransmissionListener {
    void onBegin(long skippedBytes);

    void onTransmit(long skippedBytes, long numRead);

    boolean onShouldPause();

    void onFinish(long skippedBytes);
}
