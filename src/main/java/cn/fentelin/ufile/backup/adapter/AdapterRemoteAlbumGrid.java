/*
 * Fills a grid with remote albums from a map of album name to photo paths, showing each album's
 * name, photo count and a cover made from its first photo. A cover comes from an in-memory LRU
 * cache, or is downloaded on a shared two-thread pool, down-sampled, cached and posted back to the
 * main thread. The ImageView's tag holds the key the cell currently wants, so late downloads for
 * recycled cells are dropped. setGridViewIdle gates new downloads, and notifyDataSetChanged
 * re-reads and sorts the names from the map.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.ufile.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One cell per remote album: its first photo as cover (fetched through the downloader while the
 * grid is idle), its name and its photo count. An item is the album (folder) name.
 */
public class AdapterRemoteAlbumGrid extends BaseAdapter {
    private static final int COVER_SIZE = 256;

    private Context context;
    private StreamDownloader downloader;
    private Map<String, List<String>> album;
    private List<String> names = new ArrayList<>();
    private boolean isGridViewIdle = true;
    /**
     * The cache counts entries, not bytes, so at most 64 cover bitmaps are held whatever their
     * size.
     */
    private final LruCache<String, Bitmap> covers = new LruCache<>(64);
    /**
     * This pool is static, so every instance of the adapter shares the same two download threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdapterRemoteAlbumGrid(Context context, StreamDownloader downloader, Map<String, List<String>> album) {
        this.context = context;
        this.downloader = downloader;
        this.album = album;
        // Here the names keep the map's own iteration order; they are sorted only once
        // notifyDataSetChanged runs.
        names.addAll(album.keySet());
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_remote_album, parent, false);
        }
        String name = names.get(position);
        List<String> photos = album.get(name);
        ((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.tv_count)).setText(String.valueOf(photos.size()));
        ImageView iv_cover = convertView.findViewById(R.id.iv_thumbnail);
        if (photos.isEmpty()) {
            iv_cover.setTag(null);
            iv_cover.setImageBitmap(null);
        } else {
            bindCover(iv_cover, downloader.getURLString(photos.get(0)));
        }
        return convertView;
    }

    /**
     * A cached cover is shown at once; otherwise it is fetched only while the grid is idle, and set
     * only if the view still shows the same photo.
     */
    private void bindCover(final ImageView imageView, final String key) {
        Bitmap cached = covers.get(key);
        imageView.setTag(key);
        // Setting the cached bitmap, or null on a miss, clears what a recycled view showed before,
        // so an old cover never lingers while a new one loads.
        imageView.setImageBitmap(cached);
        if (cached != null || !isGridViewIdle) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A failed download leaves the cell blank. Nothing is retried until getView binds
                // this key again.
                if (!downloader.downloadToStream(key, out)) return;
                final Bitmap bitmap = decode(out.toByteArray());
                if (bitmap == null) return;
                covers.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only reads the dimensions. Bytes that are not an image leave outWidth at
        // -1, so the loop does not run, and the second pass returns null, which run() treats as no
        // cover.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // The sample size doubles while both sides would still be at least 256 after halving once
        // more. For a 3000x2000 photo: 1500 and 1000 give 2; 750 and 500 give 4; at /8, 250 is
        // under 256, so it stops at 4 and the cover decodes at about 750x500.
        while (options.outWidth / (options.inSampleSize * 2) >= COVER_SIZE && options.outHeight / (options.inSampleSize * 2) >= COVER_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public void setGridViewIdle(boolean isGridViewIdle) {
        // While this is false, bindCover shows only cached covers and starts no downloads. Cells
        // bound in that time stay blank until they are bound again.
        this.isGridViewIdle = isGridViewIdle;
    }

    /**
     * Albums are shown by name; the list is rebuilt from the map, which the screen refills in place.
     */
    @Override
    public void notifyDataSetChanged() {
        names.clear();
        names.addAll(album.keySet());
        // Sorting makes positions independent of the map's hash order.
        Collections.sort(names);
        super.notifyDataSetChanged();
    }
}
