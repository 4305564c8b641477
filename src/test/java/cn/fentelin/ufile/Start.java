/*
 * Launches the app's entry screen under Robolectric the way the launcher would and dumps it: the
 * launcher intent is resolved through the package manager, the first match is built and set up,
 * its decor view is measured and laid out at 1080 by 1920, its visible texts are printed depth
 * first, and it is drawn into a PNG.
 */
package cn.fentelin.ufile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.contacts.StandInContactsProvider;

import static org.junit.Assert.fail;

/**
 * The start command (see README): launches the manifest's launcher intent as Android would, prints the
 * visible texts of the screen it lands on and writes target/start.png. Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // the host's contacts provider, which Robolectric lacks (see stubs/standin/contacts)
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        // setPackage limits the query to this app, so a launcher activity of another package
        // cannot be picked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            fail("The manifest declares no launcher activity: ActivityMain does not compile yet (see README)");
        }
        // The first match is used; asSubclass throws if the declared class is not an Activity.
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        launcher.setClassName(found.get(0).activityInfo.packageName, main.getName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        // Without an explicit measure and layout the views keep width 0, so printTexts would print
        // nothing and the drawing would be blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + main.getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or zero-width view ends the walk for its whole subtree, so texts inside
        // hidden parents are not printed.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
