/*
 * Shows the photos in the static thumbnailList as a four-column grid of thumbnails from one
 * server. The server comes from an intent extra string and is rebuilt with
 * AbsServer.loadFromString. Bitmaps are requested only for visible cells: once after the first
 * layout, and again each time scrolling stops. Tapping a cell copies the list into
 * ActivityPhotoSlide's static list and opens that page at the tapped position.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterPhotoThumbnail;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;

public class ActivityPhotoThumbnail extends BaseActivity {
    private final static String TAG = "PHOTO_THUMBNAIL";
    public final static String SERVER_STR = "SERVER_STR";
    public final static String THUMBNAIL_LIST = "THUMBNAIL_LIST";

    private AbsServer curServer;
    private RecyclerView recyclerView;

    /**
     * Grid columns; it also divides the screen width to size each cell's image request.
     */
    private static final int COLUMN_COUNT = 4;
    /**
     * Spacing in dp added on every side of each grid cell.
     */
    private static final int BOLDER = 2;
    /**
     * Screen width divided by COLUMN_COUNT, in pixels, set in initData.
     */
    int thumbnail_width;

    /**
     * Shared static list that the caller fills before starting this page; the adapter and
     * loadImages both read it.
     */
    public static ArrayList<PhotoThumbnail> thumbnailList = new ArrayList<>();
    private AdapterPhotoThumbnail adapterPhotoThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_thumbnail);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        initData();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            // Enable custom title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            // Title setup
            ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.image_thumbnails);
            ImageView back = view.findViewById(R.id.iv_action);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initData() {
        String li = getIntent().getStringExtra(SERVER_STR);
        // Rebuilds the server from the saved string passed in SERVER_STR.
        curServer = AbsServer.loadFromString(this, li);
        adapterPhotoThumbnail = new AdapterPhotoThumbnail(this, curServer, thumbnailList) {
        };
        adapterPhotoThumbnail.setOnItemClickListener(new ThumbnailClickListener());
        // For example, a 1080 px wide screen gives 1080 / 4 = 270 px per cell.
        thumbnail_width = ScreenUtil.getScreenWidth(this) / COLUMN_COUNT;
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_thumbnail);
        GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMN_COUNT);
        // set layout manager
        recyclerView.setLayoutManager(layoutManager);
        // set adapter
        recyclerView.setAdapter(adapterPhotoThumbnail);
        // set grid divider
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(DensityUtil.dip2px(this, BOLDER));
        // The spacing is added on all four sides, so neighbouring cells are twice the space apart.
        recyclerView.addItemDecoration(spacesItemDecoration);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Images are loaded only when scrolling stops, not while the list moves.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    loadImages();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapterPhotoThumbnail.notifyDataSetChanged();
        // Posted so it runs after the first layout, when the first and last visible positions are
        // known.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadImages();
            }
        });
    }

    protected void loadImages() {
        // Before layout these return -1, and the bounds check below then skips every index.
        int start = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int end = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        for (int i = start; i <= end; i++) {
            if (i >= 0 && i < thumbnailList.size()) {
                PhotoThumbnail thumbnail = thumbnailList.get(i);
                // Only paths for which FileUtil.getFileExtension returns 11 get a thumbnail
                // request.
                if (FileUtil.getFileExtension(thumbnail.getPath().getLastName()) == 11) {
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.server = curServer;
                    entity.path = thumbnail.getPath();
                    // There may be null value, when passing through fastScroll.
                    ImageView view = (ImageView) recyclerView.findViewWithTag(entity.getIdentifier());
                    if (view != null) {
                        entity.imageView = view;
                        // Requests twice the cell width, for example 540 px for a 270 px cell.
                        entity.reqHeight = thumbnail_width * 2;
                        entity.reqWidth = thumbnail_width * 2;
                        entity.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(entity);
                    }
                }
            }
        }
    }

    class ThumbnailClickListener implements AdapterPhotoThumbnail.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Hands the whole list to the slide page through its static list, and the intent
            // carries only the server string and the index.
            ActivityPhotoSlide.thumbnailList.clear();
            ActivityPhotoSlide.thumbnailList.addAll(thumbnailList);
            Intent intent = new Intent(ActivityPhotoThumbnail.this, ActivityPhotoSlide.class);
            intent.putExtra(ActivityPhotoSlide.SERVER_STR, curServer.saveToString());
            intent.putExtra(ActivityPhotoSlide.THUMBNAIL_INDEX, position);
            intent.putExtra(ActivityPhotoSlide.SHOULD_SHOW_ICON, false);
            startActivity(intent);
        }
    }

    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Sets the same spacing on all four sides of every item, regardless of its column.
            outRect.left = space;
            outRect.right = space;
            outRect.top = space;
            outRect.bottom = space;
        }
    }
}
