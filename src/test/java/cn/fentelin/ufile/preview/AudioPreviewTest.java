/*
 * Opens AudioPreview on tracks in the shared selection and watches track changes through the name
 * label and Robolectric's MediaPlayer shadows. In the first test, three empty local files are
 * registered as 60-second media under the paths the program builds for them; deleting the playing
 * track in the playlist dialog moves on to the next, "next" cycles through the rest, and playNew
 * switches to the given track. In the second test, a server file's path lookup is blocked on
 * background threads until the screen is closed, and players are set to fail on any call in an
 * invalid state, so posting work to a released player would fail the test. lateServerFile builds
 * that blocking file.
 */
package cn.fentelin.ufile.preview;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ImageItemFile;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest;
import cn.fentelin.upnp.service.ClingUpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The audio player goes on to the next track, drops a deleted one and plays the track picked in its playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {

    @Test
    public void aPlaylistPickPlaysThePickedTrack() throws Exception {
        // Declaring the UPnP service unbindable makes binding to it fail in the test, since the
        // screen tries to bind to it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ClingUpnpService.class));
        MyLocalHostServer server = MyLocalHostServer.getInstance();
        List<LocalFileAdapter> tracks = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            // Empty files are enough, since the shadow player is handed the registered media info,
            // not the file contents.
            File file = new File(server.getInternalRootDir().namePath(), name);
            file.getParentFile().mkdirs();
            file.createNewFile();
            LocalFileAdapter track = new LocalFileAdapter(server, file);
            tracks.add(track);
            // the player is handed the track's path as the program builds it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getFullPath().namePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in the order the players are created, so entry 0 is the first
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the player leaves the track it played selected
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        // The selected files act as the playlist.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(tracks);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPreview.class)
                .putExtra("name", "a.mp3").putExtra("type", 1);
        AudioPreview activity = Robolectric.buildActivity(AudioPreview.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.audio_tv_name);
        assertEquals("a.mp3", name.getText().toString());
        // deleting the playing track in the playlist goes on to the next, and "next" to the one after it
        activity.findViewById(R.id.audio_iv_menu).performClick();
        // Idling lets the playlist dialog appear before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView playlist = ShadowDialog.getLatestDialog().findViewById(R.id.recycle);
        // Row 0 is a.mp3, the track playing, so deleting it moves play on to b.mp3.
        playlist.getChildAt(0).findViewById(R.id.item_delete).performClick();
        assertEquals("b.mp3", name.getText().toString());
        // Worked order with a removed: b, then next to c, then next wraps round to b.
        activity.findViewById(R.id.audio_iv_next).performClick();
        assertEquals("c.mp3", name.getText().toString());
        activity.findViewById(R.id.audio_iv_next).performClick();
        assertEquals("b.mp3", name.getText().toString());

        activity.playNew(tracks.get(2)); // what a pick in DialogControlAudio calls
        assertEquals("c.mp3", name.getText().toString());
        // The first player created must end up holding c's path.
        assertEquals(DataSource.toDataSource(tracks.get(2).getFullPath().namePath()), players.get(0).getDataSource());
    }

    /** A server track's address that comes after the screen closed plays nothing. */
    @Test
    public void closingBeforeAServerTrackIsFoundPlaysNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ClingUpnpService.class));
        // A WebDAV server is made current, so the track counts as a server file.
        MySubjects.getInstance().getServerSubject().setCurrentServer(WebdavProtocolTest.server("ufile-pass"));
        CountDownLatch closed = new CountDownLatch(1);
        // The file's getFullPath() blocks on background threads until closed is counted down.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(lateServerFile("s.mp3", closed));
        // a released player refuses every call, as on a phone
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        ActivityController<AudioPreview> screen = Robolectric.buildActivity(AudioPreview.class,
                new Intent().putExtra("name", "s.mp3")).setup();
        // The screen is destroyed while the path lookup is still blocked.
        screen.pause().stop().destroy();
        closed.countDown();
        // Polls for up to 500 × 10 ms for the released lookup to post work to the main looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Something must have been posted; idling then runs it, and the ASSERT behaviour fails the
        // test if it touches the released player.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file at the server's root whose address is looked up only once released. */
    public static AbsFile lateServerFile(String name, CountDownLatch released) {
        // An ImageItemFile at the server root, "/" + name, whose getFullPath() is overridden.
        return new ImageItemFile(new SmartPath("/" + name, "/" + name, true)) {
            @Override
            public SmartPath getFullPath() {
                try {
                    // The main thread never waits here, so UI code that reads the path does not
                    // deadlock against the test thread.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        released.await();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown unchecked, since getFullPath()
                    // declares no checked exception.
                    throw new RuntimeException(e);
                }
                return super.getFullPath();
            }
        };
    }
}
