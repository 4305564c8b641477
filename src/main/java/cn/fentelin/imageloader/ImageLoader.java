package cn.fentelin.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static cn.fentelin.imageutils.ImageLoader.decodeSampledBitmap;

/**
 * Thumbnails of local and remote images. A remote image is fetched once through its server into
 * the disk cache (under MyLocalHostServer's cache dir, keyed by RequestImageEntity.getIdentifier());
 * thumbnails are decoded from the local file at about the asked size and kept in memory. A view
 * gets the bitmap only while its tag is still the request's identifier.
 */
public class ImageLoader {
    private static volatile ImageLoader instance;
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final DiskLruCache diskCache = new DiskLruCache(new File(MyLocalHostServer.getInstance().getDiskCacheDir()), 200L * 1024 * 1024);
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public DiskLruCache getImageDiskLRUCache() {
        return diskCache;
    }

    public void bindBitmap(RequestImageEntity entity) {
        bindBitmap(entity, false);
    }

    /** big: a large thumbnail, decoded in full colour (small ones use RGB_565). */
    public void bindBitmap(final RequestImageEntity entity, final boolean big) {
        final String identifier = entity.getIdentifier();
        final String key = identifier + "@" + entity.reqWidth + "x" + entity.reqHeight;
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            entity.imageView.setImageBitmap(cached);
            return;
        }
        if (entity.loadingResId != 0) entity.imageView.setImageResource(entity.loadingResId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(entity, big);
                if (bitmap == null) return;
                memoryCache.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (identifier.equals(entity.imageView.getTag())) entity.imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** A local image is decoded on the calling thread; a remote one loads as bindBitmap does. */
    public void bindBitmapImmediately(RequestImageEntity entity) {
        if (!(entity.server instanceof LocalServer)) {
            bindBitmap(entity);
            return;
        }
        Bitmap bitmap = load(entity, false);
        if (bitmap != null) entity.imageView.setImageBitmap(bitmap);
        else if (entity.loadingResId != 0) entity.imageView.setImageResource(entity.loadingResId);
    }

    public void clearImageViewTag(ImageView imageView) {
        imageView.setTag(null);
    }

    /** The path of a local copy of the image (the file itself, or its disk cache entry), or null. */
    public String getSDKImageLocation(RequestImageEntity entity) {
        if (entity.server instanceof LocalServer) return entity.path.namePath();
        File file = diskCache.getFile(entity.getIdentifier());
        return file.exists() ? file.getPath() : null;
    }

    public long getCachedImageSize() {
        return diskCache.size();
    }

    public boolean removeAllCachedImages() {
        memoryCache.evictAll();
        try {
            DiskLruCache.deleteContents(new File(MyLocalHostServer.getInstance().getDiskCacheDir()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Bitmap load(RequestImageEntity entity, boolean big) {
        String path = entity.server instanceof LocalServer ? entity.path.namePath() : fetch(entity);
        return path == null ? null : decodeSampledBitmap(path, entity.reqWidth, entity.reqHeight,
                big ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
    }

    /** Copies a remote image into the disk cache unless it is there; its path, or null on failure. */
    private String fetch(RequestImageEntity entity) {
        String identifier = entity.getIdentifier();
        File file = diskCache.getFile(identifier);
        if (file.exists()) return file.getPath();
        File tmp = null;
        Object session = entity.server.prepareForTransmitting();
        BytesReader reader = entity.server.openFileInputStream(entity.path, 0, session);
        try {
            if (reader == null || !reader.isValid()) return null;
            tmp = File.createTempFile("img", ".tmp", new File(MyLocalHostServer.getInstance().getCacheDir()));
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = reader.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            diskCache.commit(tmp, identifier);
            return file.getPath();
        } catch (IOException e) {
            if (tmp != null) tmp.delete();
            return null;
        } finally {
            if (reader != null) reader.closeFileConnection();
            entity.server.closeConnection(session);
        }
    }
}
