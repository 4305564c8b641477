/*
 * Small stand-in for ijkplayer's IMediaDataSource (tv.danmaku.ijk.media:ijkplayer, not served by
 * Maven Central): a source of media bytes read at a position (SmbMediaDataSource implements it).
 */
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
