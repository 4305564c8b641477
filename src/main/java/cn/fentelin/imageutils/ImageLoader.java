/*
 * Binds local image files and video frames to ImageViews. bind checks the memory cache on the
 * calling thread; on a miss it decodes on one of two worker threads and posts the bitmap back to
 * the main thread. The tag, set on the view before any lookup, is what that posted bitmap is
 * checked against before it is shown. decodeSampledBitmap is static and is also used by the loader
 * in cn.fentelin.imageloader.
 */
package cn.fentelin.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows local images and video frames in ImageViews, decoded off the main thread at about the
 * asked size and kept in memory. A view's tag is the path it shows, so a recycled view never gets
 * an older request's bitmap.
 */
public class ImageLoader {
    private static volatile ImageLoader instance;
    /**
     * Capacity is counted in bytes, because sizeOf returns each bitmap's byte count: one sixteenth
     * of the heap limit, e.g. 16 MB when maxMemory is 256 MB.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Keys combine path and size, so one file asked for at 100x100 and at 200x200 makes two
     * separate entries.
     */
    public Bitmap loadBitmapFromMemCache(String path, int reqWidth, int reqHeight) {
        return memoryCache.get(path + "@" + reqWidth + "x" + reqHeight);
    }

    public void bindLocalBitmap(String path, ImageView imageView, int reqWidth, int reqHeight) {
        bind(path, imageView, reqWidth, reqHeight, false);
    }

    public void bindLocalVideoThumbnail(String path, ImageView imageView, int reqWidth, int reqHeight) {
        bind(path, imageView, reqWidth, reqHeight, true);
    }

    private void bind(final String path, final ImageView imageView, final int reqWidth, final int reqHeight, final boolean video) {
        // Tagging before the cache check means a task still running for this view's previous path
        // fails the tag check below and cannot overwrite this image.
        imageView.setTag(path);
        Bitmap cached = loadBitmapFromMemCache(path, reqWidth, reqHeight);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    bitmap = video ? ThumbnailUtils.createVideoThumbnail(new File(path), new Size(reqWidth, reqHeight), null)
                            : decodeSampledBitmap(path, reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    // A failed decode or thumbnail leaves the view as it was, and nothing is
                    // cached.
                    return;
                }
                if (bitmap == null) return;
                memoryCache.put(path + "@" + reqWidth + "x" + reqHeight, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where the view may have been rebound to another
                        // path in the meantime.
                        if (path.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Decodes the image file halving its size while it stays at least reqWidth x reqHeight (256 for
     * a size not yet known), or null when it is no image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        int w = reqWidth > 0 ? reqWidth : 256, h = reqHeight > 0 ? reqHeight : 256;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the bounds: outWidth and outHeight are filled without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: a 4000x3000 image asked for at 500x400 goes from 1 to 2 (2000x1500) to 4
        // (1000x750). A factor of 8 would give 500x375, which is under 400 high, so 4 is kept.
        while (options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }
}
