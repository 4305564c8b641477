/*
 * Builds grid cells for a list of thumbnails from one server. Binding loads no picture: it sets a
 * placeholder and tags the image view with the identifier of a RequestImageEntity built from the
 * server and the thumbnail path. Taps go to the listener the caller set.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.util.List;

/**
 * Thumbnail grid cells. Each image view is tagged with its image's identifier, which
 * ActivityPhotoThumbnail.loadImages looks up to load the picture; a tap reports the position.
 */
public class AdapterPhotoThumbnail extends RecyclerView.Adapter<AdapterPhotoThumbnail.ViewHolder> {
    private Context context;
    private AbsServer server;
    /**
     * Held as given; changes to it show only after notifyDataSetChanged.
     */
    private List<PhotoThumbnail> thumbnails;
    private OnItemClickListener onItemClickListener;

    public AdapterPhotoThumbnail(Context context, AbsServer server, List<PhotoThumbnail> thumbnails) {
        this.context = context;
        this.server = server;
        this.thumbnails = thumbnails;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photo_thumbnail, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        RequestImageEntity entity = new RequestImageEntity();
        entity.server = server;
        entity.path = thumbnails.get(position).getPath();
        // Resets to the placeholder because holders are reused and may still show the picture of a
        // previous cell.
        holder.iv_thumbnail.setImageResource(R.drawable.list_file_photo);
        // The tag is replaced on every bind, so it always names the image of the position now
        // bound.
        holder.iv_thumbnail.setTag(entity.getIdentifier());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing; the position passed is the one captured
                // at bind time.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            iv_thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        }
    }
}
