package cn.fentelin.ufile.preview;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.upnp.service.ClingUpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The audio player goes on to the next track and plays the track picked in its playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {

    @Test
    public void aPlaylistPickPlaysThePickedTrack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ClingUpnpService.class));
        MyLocalHostServer server = MyLocalHostServer.getInstance();
        List<LocalFileAdapter> tracks = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            File file = new File(server.getInternalRootDir().namePath(), name);
            file.getParentFile().mkdirs();
            file.createNewFile();
            LocalFileAdapter track = new LocalFileAdapter(server, file);
            tracks.add(track);
            // the player is handed the track's path as the program builds it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getFullPath().namePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(tracks);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPreview.class)
                .putExtra("name", "a.mp3").putExtra("type", 1);
        AudioPreview activity = Robolectric.buildActivity(AudioPreview.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.audio_tv_name);
        assertEquals("a.mp3", name.getText().toString());
        activity.findViewById(R.id.audio_iv_next).performClick();
        assertEquals("b.mp3", name.getText().toString());

        activity.playNew(tracks.get(2)); // what a pick in DialogControlAudio calls
        assertEquals("c.mp3", name.getText().toString());
        assertEquals(DataSource.toDataSource(tracks.get(2).getFullPath().namePath()), players.get(0).getDataSource());
    }
}
