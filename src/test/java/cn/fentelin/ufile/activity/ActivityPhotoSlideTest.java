/*
 * Robolectric tests for the photo slide screen, whose pictures are seeded into the static
 * thumbnailList and imageShowModels before the activity is built. The first test opens a slide,
 * goes to the thumbnail grid and picks the second cell, then checks that the first slide finishes
 * and that the new slide still pages between both pictures after the first is destroyed. The
 * second test places a file in DCIM/Camera and saves that same file through OpenFilesTest.saves.
 */
package cn.fentelin.ufile.activity;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.unetworking.transport.data.SmartPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A slide opened from the thumbnail grid closes the first one and keeps the pictures to show. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPhotoSlideTest {

    @Test
    public void slideFromThumbnailsOutlivesTheOneItClosed() {
        // The two static lists outlive each test, so they are cleared first. Both then get one
        // entry per picture in the same order, so position 1 is /p/2.png in each list.
        ActivityPhotoSlide.thumbnailList.clear();
        ActivityPhotoSlide.imageShowModels.clear();
        for (String name : new String[]{"/p/1.png", "/p/2.png"}) {
            ActivityPhotoSlide.thumbnailList.add(new PhotoThumbnail(new SmartPath(name, name, true)));
            ActivityPhotoSlide.imageShowModels.add(new ImageShowModel(name, 0));
        }
        // The second test opens its slide with this same intent and the same extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPhotoSlide.class)
                .putExtra("SERVER_STR", "LOCAL_SERVER").putExtra("SHOULE_SHOW_ICON", true);
        ActivityController<ActivityPhotoSlide> first = Robolectric.buildActivity(ActivityPhotoSlide.class, intent).setup();
        // The thumbnail click only records the started intent in the shadow, so the grid activity
        // is built by hand from getNextStartedActivity.
        first.get().findViewById(R.id.iv_thumbnail).performClick();
        ActivityPhotoThumbnail grid = Robolectric.buildActivity(ActivityPhotoThumbnail.class,
                shadowOf(first.get()).getNextStartedActivity()).setup().get();
        RecyclerView cells = grid.findViewById(R.id.rv_thumbnail);
        // A RecyclerView has no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition(1) would return null. The 1000 by 1000 box
        // has to hold the cell at position 1.
        cells.measure(0, 0);
        cells.layout(0, 0, 1000, 1000);
        cells.findViewHolderForAdapterPosition(1).itemView.performClick();

        ActivityPhotoSlide second = Robolectric.buildActivity(ActivityPhotoSlide.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        // Idling runs the work posted to the main looper before the first slide's isFinishing is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        // The first slide is torn down before the index is read, so anything its teardown does to
        // the shared static lists has already happened when the second slide is checked.
        first.pause().stop().destroy();
        TextView index = second.findViewById(R.id.tv_index);
        assertEquals("2/2", index.getText().toString());
        // Going back from picture 2 of 2 must give 1/2.
        second.findViewById(R.id.layout_previous).performClick();
        assertEquals("1/2", index.getText().toString());
    }

    /** Saving a photo that already lies in the camera folder keeps its bytes. */
    @Test
    public void savingACameraPhotoKeepsItsBytes() throws Exception {
        // Each file holds its own name as bytes, so saves can compare what it reads back from
        // DCIM/Camera with "keep.png".getBytes(). Here the source of the save and its target are
        // the same path.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/keep.png");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "keep.png".getBytes());
        ActivityPhotoSlide.thumbnailList.clear();
        ActivityPhotoSlide.imageShowModels.clear();
        ActivityPhotoSlide.thumbnailList.add(new PhotoThumbnail(new SmartPath(photo.getPath(), photo.getPath(), true)));
        ActivityPhotoSlide.imageShowModels.add(new ImageShowModel(photo.getPath(), 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPhotoSlide.class)
                .putExtra("SERVER_STR", "LOCAL_SERVER").putExtra("SHOULE_SHOW_ICON", true);
        // The static lists hold only this file, so the slide shows it and saving writes it back
        // onto itself.
        OpenFilesTest.saves(Robolectric.buildActivity(ActivityPhotoSlide.class, intent).setup().get(), "keep.png");
    }
}
