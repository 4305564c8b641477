package cn.fentelin.unetworking.transport.model.writer;

/**
 * Description: file output stream for samba (outputStream from ShareFile.getOutputStream)
 */
public class SambaBytesWriter extends LocalBytesWriter {
}
