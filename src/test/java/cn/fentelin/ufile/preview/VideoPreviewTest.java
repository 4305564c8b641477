package cn.fentelin.ufile.preview;

import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityVideoHistory;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.VideoHistoryItem;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J10/J20: the position a video is left at is kept, and the history screen plays it from there. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest {

    @Test
    public void positionIsKeptAndTheHistoryReopensThere() throws Exception {
        File video = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        AbsFile file = new LocalFileAdapter(MyLocalHostServer.getInstance(), video);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreview.class)
                .putExtra("name", "clip.mp4").putExtra("type", 1);
        ActivityController<VideoPreview> player = Robolectric.buildActivity(VideoPreview.class, intent).setup();
        VideoView view = player.get().findViewById(R.id.video_view);
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());

        shadowOf(view).setDuration(100000);
        view.seekTo(42000);
        player.pause().stop().destroy();
        String url = file.getFullPath().nameString();
        assertEquals(42000, VideoHistoryContainer.getInstance().findhistory(url).getCurrPosition());
        String saved = Configurations.getSP(RuntimeEnvironment.getApplication()).getStringSet("VIDEO_HISTORY", null)
                .stream().filter(s -> s.startsWith(url)).findFirst().get();
        assertEquals(42000, VideoHistoryItem.loadFromString(RuntimeEnvironment.getApplication(), saved).getCurrPosition());

        ActivityVideoHistory history = Robolectric.buildActivity(ActivityVideoHistory.class).setup().get();
        shadowOf((ListView) history.findViewById(R.id.lv_history)).performItemClick(0);
        Intent reopen = shadowOf(history).getNextStartedActivity();
        assertEquals(42000, reopen.getIntExtra("tag_position", 0));
        VideoView again = Robolectric.buildActivity(VideoPreview.class, reopen).setup().get().findViewById(R.id.video_view);
        assertEquals(42000, again.getCurrentPosition());
    }
}
