/*
 * Robolectric tests that start the main screen from the launcher intent and open local files. They
 * cover the category views, search within a category and across storage, the photo slide and its
 * thumbnails, moving to the next audio track, resuming a video from the settings history, and the
 * "open with" chooser with its remembered "always" app. launch resets the MySubjects singleton and
 * registers one viewer activity for ACTION_VIEW, so view intents resolve to it. Each click or tap
 * idles the main looper so posted work runs before the next assertion, and saves is also used by
 * the photo slide test.
 */
package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.fragment.FragmentCategoryBase;
import cn.fentelin.ufile.model.ClassifiedPhoto;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static cn.fentelin.ufile.activity.LoginScreensTest.answer;
import static cn.fentelin.ufile.activity.LoginScreensTest.waitFor;
import static cn.fentelin.ufile.activity.ShareLinksTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher: open local images, audio, video and documents, search, and the categories. */
@RunWith(RobolectricTestRunner.class)
public class OpenFilesTest {
    /**
     * The only activity registered as a viewer: the chooser lists it, and "always" stores its
     * package.
     */
    static final ComponentName VIEWER = new ComponentName("com.example.viewer", "com.example.viewer.View");
    /**
     * A fresh main screen is built by launch before each test.
     */
    private ActivityMain main;

    @Before
    public void start() throws Exception {
        main = launch();
    }

    /** The launcher's screen, with a viewer app installed for every file type and the phone's DCIM folder. */
    static ActivityMain launch() throws Exception {
        // The private static instance of MySubjects is set to null before every launch.
        Field subjects = MySubjects.class.getDeclaredField("instance");
        subjects.setAccessible(true);
        subjects.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a duration of 60000 ms and a preparation delay of 0, so the
        // players prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Binding ClingUpnpService is declared to fail in the shadow application.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ClingUpnpService.class));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(VIEWER);
        // There are two filters: typed matches view intents that carry any MIME type, and untyped
        // matches content URIs that have none.
        IntentFilter typed = new IntentFilter(Intent.ACTION_VIEW);
        typed.addCategory(Intent.CATEGORY_DEFAULT);
        typed.addDataType("*/*");
        pm.addIntentFilterForActivity(VIEWER, typed);
        IntentFilter untyped = new IntentFilter(Intent.ACTION_VIEW);
        untyped.addCategory(Intent.CATEGORY_DEFAULT);
        untyped.addDataScheme("content");
        pm.addIntentFilterForActivity(VIEWER, untyped);
        // DCIM is created up front, because the photo saves below write into DCIM/Camera.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // The app's own launcher intent starts the activity the way the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup().windowFocusChanged(true).get();
    }

    @Test
    public void localFilesOpenAreFoundAndListedByCategory() throws Exception {
        // A nanoTime suffix gives each run its own folder, so files left by earlier runs in the
        // same storage stay out of the listing.
        File dir = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "open" + System.nanoTime());
        new File(dir, "sub").mkdirs();
        // Each file holds its own name as bytes, which saves later compares against. sub/nail.zip
        // is placed one level down for the global search.
        for (String name : new String[]{"a.png", "b.png", "x.mp3", "y.mp3", "v.mp4", "d.pdf", "o.zip", "sub/nail.zip"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        click(main, R.id.ll_internal_storage);
        View local = main.getSupportFragmentManager().findFragmentByTag("LOCAL").getView();
        ListView files = local.findViewById(R.id.lv_files);
        // Tapping the folder's row opens it in the LOCAL list.
        tap(files, dir.getName());

        // categories of this folder (subfolders are walked from a storage root only); a search among the
        // photos; a photo opens in the viewer, then its thumbnails
        String[] shown = {"Photos [a.png, b.png]", "Videos [v.mp4]", "Music [x.mp3, y.mp3]", "Documents [d.pdf]",
                "Others [o.zip]"};
        // Rows 0 to 4 of the categories popup are checked in the order of shown. iv_action is
        // clicked after each row, so every category is opened from the folder's view.
        for (int row = 0; row < 5; row++) {
            assertEquals(shown[row], category(main, local, row));
            click(main, R.id.iv_action);
        }
        // Photos is opened again without a check, so the search icon searches within photos.
        category(main, local, 0);
        click(main.getActionBar().getCustomView(), R.id.iv_search);
        Intent inPhotos = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(ActivitySearchCategory.class, inPhotos).setup().get();
        ((EditText) search.findViewById(R.id.et_keyword)).setText("B.");
        click(search, R.id.tv_search);
        ListView results = search.findViewById(R.id.lv_result);
        assertEquals(1, results.getAdapter().getCount());
        // Clicking the result finishes the search, and its result is then handed back to main.
        shadowOf(results).performItemClick(0);
        answer(main, inPhotos, search);
        StickyGridHeadersGridView grid = main.getSupportFragmentManager().findFragmentByTag("PHOTOS").getView()
                .findViewById(R.id.gv_photos);
        // The sticky grid mixes header positions in with the items. translatePosition maps a grid
        // position to its item, and the loop finds the grid position of item 0.
        int first = 0;
        while (grid.translatePosition(first).mPosition != 0) {
            first++;
        }
        grid.performItemClick(null, first, 0);
        Activity slide = next(main, ActivityPhotoSlide.class);
        // The thumbnail icon on the slide starts the thumbnail grid.
        click(slide, R.id.iv_thumbnail);
        RecyclerView cells = next(slide, ActivityPhotoThumbnail.class).findViewById(R.id.rv_thumbnail);
        // The same measure and layout as in the photo slide test makes view holders exist for the
        // click.
        cells.measure(0, 0);
        cells.layout(0, 0, 1000, 1000);
        cells.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The grid started the new slide, so the grid's context is the activity whose started
        // intent is read.
        slide = next((Activity) cells.getContext(), ActivityPhotoSlide.class);
        // Item 1 of the two photos must show 2/2.
        assertEquals("2/2", ((TextView) slide.findViewById(R.id.tv_index)).getText().toString());
        click(main, R.id.iv_action);

        // an image from the list: next, save to DCIM/Camera, share
        tap(files, "a.png");
        slide = next(main, ActivityPhotoSlide.class);
        // Next moves from a.png to b.png, so the save below writes b.png.
        click(slide, R.id.layout_next);
        saves(slide, "b.png");
        click(slide, R.id.layout_share);
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent share = shadowOf(slide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // audio goes on to the next track
        tap(files, "x.mp3");
        Activity audio = next(main, AudioPreview.class);
        // Next after x.mp3 plays y.mp3, the next audio file of the folder.
        click(audio, R.id.audio_iv_next);
        assertEquals("y.mp3", ((TextView) audio.findViewById(R.id.audio_tv_name)).getText().toString());

        // video: the position left is kept, and the history screen of the settings plays it from there
        tap(files, "v.mp4");
        ActivityController<VideoPreview> player = Robolectric.buildActivity(VideoPreview.class,
                shadowOf(main).getNextStartedActivity()).setup();
        VideoView view = player.get().findViewById(R.id.video_view);
        // The duration of 100000 ms puts the 42000 ms seek inside the video.
        shadowOf(view).setDuration(100000);
        view.seekTo(42000);
        // The position is checked only after the player is torn down; the video reopened from
        // history must start at 42000.
        player.pause().stop().destroy();
        click(main, R.id.rb_setting);
        click(main, R.id.item_video_history);
        Activity history = next(main, ActivityVideoHistory.class);
        shadowOf((ListView) history.findViewById(R.id.lv_history)).performItemClick(0);
        Intent reopen = shadowOf(history).getNextStartedActivity();
        assertEquals(42000, ((VideoView) Robolectric.buildActivity(VideoPreview.class, reopen).setup().get()
                .findViewById(R.id.video_view)).getCurrentPosition());
        // Going back to the rb_mobile tab shows the file list again for the next taps.
        click(main, R.id.rb_mobile);

        // a document: chooser, "always"; the next open goes straight to that app
        tap(files, "d.pdf");
        Dialog chooser = ShadowDialog.getLatestDialog();
        pick(chooser.getWindow().getDecorView());
        assertEquals(VIEWER, shadowOf(main).getNextStartedActivity().getComponent());
        // hasAlways returns the remembered entry for an extension. Index 0 is the package, and
        // index 2 is compared with the label shown further down.
        assertEquals(VIEWER.getPackageName(), FileUtil.hasAlways(".pdf", main)[0]);
        tap(files, "d.pdf");
        // No new dialog is shown: the latest is still the first chooser, and the viewer is started
        // directly.
        assertSame(chooser, ShadowDialog.getLatestDialog());
        assertEquals(VIEWER, shadowOf(main).getNextStartedActivity().getComponent());
        // the details of another type: their "open with" row remembers the app too and shows its label
        files.getOnItemLongClickListener().onItemLongClick(files, null, find(files, "o.zip"), 0);
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(detail, R.id.tv_open_select);
        pick(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        TextView label = detail.findViewById(R.id.tv_open);
        // The details dialog's tv_open row shows the label stored for .zip.
        assertEquals(FileUtil.hasAlways(".zip", main)[2], label.getText().toString());

        // the global search finds the file in sub; picking it shows sub
        click(local, R.id.iv_search_global);
        Intent request = shadowOf(main).getNextStartedActivity();
        search = Robolectric.buildActivity(ActivitySearchResult.class, request).setup().get();
        ((EditText) search.findViewById(R.id.et_keyword)).setText("nail");
        click(search, R.id.tv_search);
        ListView everywhere = search.findViewById(R.id.lv_result);
        // The global search fills its results in the background, so the wait polls until there is
        // exactly one match.
        waitFor(() -> everywhere.getAdapter().getCount() == 1);
        shadowOf(everywhere).performItemClick(0);
        answer(main, request, search);
        // Idling lets main handle the result and list the folder that holds the match.
        idle();
        // Only sub's contents are listed after the result is picked.
        assertEquals("[nail.zip]", names(files));
    }

    /** A photo with no place is grouped under "Others". */
    @Test
    public void aPhotoWithoutAPlaceIsGroupedUnderOthers() {
        AbsFile photo = new LocalFileAdapter(MyLocalHostServer.getInstance(), new File("p.jpg"));
        // An empty place string gives the admin area "Others".
        assertEquals("Others", new ClassifiedPhoto(photo, "").getAdminArea());
    }

    /** The app remembered for a type is gone since: the next open offers the chooser again. */
    @Test
    public void aRememberedAppThatIsGoneGivesTheChooserAgain() throws Exception {
        File dir = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "gone" + System.nanoTime());
        dir.mkdirs();
        Files.write(new File(dir, "d.pdf").toPath(), "pdf".getBytes());
        // The remembered component is never registered in the package manager.
        FileUtil.setAlways(".pdf", "com.example.gone", "com.example.gone.View", "Gone", main);
        // With checkActivities on, starting an activity that does not resolve throws, so the open
        // must offer the chooser instead of starting the gone app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(main, R.id.ll_internal_storage);
        ListView files = main.getSupportFragmentManager().findFragmentByTag("LOCAL").getView().findViewById(R.id.lv_files);
        tap(files, dir.getName());
        tap(files, "d.pdf");
        pick(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(VIEWER, shadowOf(main).getNextStartedActivity().getComponent());
        // Picking "always" again replaces the stale entry with the viewer's package.
        assertEquals(VIEWER.getPackageName(), FileUtil.hasAlways(".pdf", main)[0]);
    }

    /** Save on the viewer: the picture's bytes in DCIM/Camera. */
    static void saves(Activity slide, String name) throws Exception {
        // The save completes asynchronously. Once the save_success toast has been shown, the file
        // must exist under DCIM/Camera with the same name.
        click(slide, R.id.layout_save);
        waitFor(() -> ShadowToast.showedToast(slide.getString(R.string.image_display_save_success)));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        // The bytes read back must equal the name's bytes, which is what each test photo holds.
        assertArrayEquals(name.getBytes(), Files.readAllBytes(saved.toPath()));
    }

    /** Picks the first app of the "open with" chooser, then "always". */
    static void pick(View chooser) {
        // The app list is a RecyclerView, so it is measured and laid out before row 0 is looked
        // up.
        RecyclerView apps = chooser.findViewById(R.id.rv_apps);
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 1000);
        apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.adapter_open_file).performClick();
        // tv_always must be visible once an app has been picked.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.tv_always).getVisibility());
        click(chooser, R.id.tv_always);
    }

    /** Opens the category of this row of the popup from the tab's view: its title and the names it lists. */
    static String category(ActivityMain main, View tab, int row) throws Exception {
        click(tab, R.id.iv_classify);
        ViewGroup rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_categories);
        rows.getChildAt(row).performClick();
        // Row 0 is shown in the PHOTOS fragment and every other row in OTHERS.
        FragmentCategoryBase shown = (FragmentCategoryBase) main.getSupportFragmentManager()
                .findFragmentByTag(row == 0 ? "PHOTOS" : "OTHERS");
        String last = "";
        // Polls every 50 ms until the sorted names stay the same and non-empty for 20 rounds,
        // about one second, or until 600 rounds (30 s) have passed. A list that is still being
        // filled is therefore not returned, and on timeout the last reading is returned for the
        // caller's assertion to reject.
        for (int i = 0, same = 0; same < 20 && i < 600; i++) {
            Thread.sleep(50);
            idle();
            String now = sorted(shown.getCurrentFiles());
            same = now.equals(last) && !now.equals("[]") ? same + 1 : 0;
            last = now;
        }
        // The result is the action bar title followed by the names, for example "Photos [a.png,
        // b.png]".
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.tv_title)).getText() + " " + last;
    }

    static String sorted(List<AbsFile> files) {
        // The TreeSet sorts the names and drops duplicates, so the string does not depend on the
        // order of the list.
        TreeSet<String> names = new TreeSet<>();
        for (AbsFile file : files) {
            names.add(file.getFileName());
        }
        return names.toString();
    }

    static String names(ListView list) {
        List<AbsFile> files = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // Rows that are not AbsFile are left out.
            if (list.getAdapter().getItem(p) instanceof AbsFile) {
                files.add((AbsFile) list.getAdapter().getItem(p));
            }
        }
        return sorted(files);
    }

    static void tap(ListView list, String name) throws Exception {
        // find comes from ShareLinksTest, and the position it returns is passed as both position
        // and id.
        int p = find(list, name);
        list.performItemClick(list, p, p);
        idle();
    }

    /** The screen of this class that the activity just started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // The started intent must name this class before the screen is built from it.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static void click(Object where, int id) {
        // An activity is searched from its decor view and anything else is treated as the view to
        // search; the looper is idled after the click.
        View root = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
        root.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
