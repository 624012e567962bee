/*
 * Lists outline images named by path strings. Each path is turned into a URL by ImageUrlBuilder
 * and loaded through the supplied image loader under a progress bar. The adapter owns its list,
 * which setPaths replaces as a whole and clear empties, and it redraws every row after either. The
 * clickable part of each row is its outer layout, which carries the path as its tag. A tap reports
 * the adapter position and that layout to the listener set through setListener, which must be set
 * before the first tap.
 */
package com.valratro.fivexdesigns.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;
import com.valratro.fivexdesigns.common.AppLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class OutlineAdapter extends RecyclerView.Adapter<OutlineAdapter.OutlineViewHolder> {

    final private ArrayList<String> paths = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnOutlineClickListener listener;
    /**
     * Holds the runtime class's simple name, so a subclass logs under its own name.
     */
    private String logTag;

    public OutlineAdapter(ImageLoader imageLoader) {
        logTag = this.getClass().getSimpleName();
        this.imageLoader = imageLoader;
    }

    @Override
    @NonNull
    public OutlineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outline, parent, false);
        return new OutlineViewHolder(view);
    }

    public void clear() {
        paths.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the paths into the adapter's own list after clearing the old ones, so the caller's
     * list is not kept.
     */
    public void setPaths(ArrayList<String> paths) {
        this.paths.clear();
        this.paths.addAll(paths);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final OutlineViewHolder holder, int position) {
        try {
            // The path goes on the layout, which is the view passed to the click listener, so the
            // listener can read the path back from the tag. The image is cleared so a recycled row
            // shows nothing old while the new image loads.
            holder.layout.setTag(paths.get(position));
            holder.imageView.setImageResource(0);
            holder.imageView.setImageBitmap(null);
            holder.progressBar.setVisibility(View.VISIBLE);
            AppLogger.logDebug(logTag, "outline_path:" + paths.get(position));
            // The URL is built from the path alone, with no second argument. The callbacks below
            // hide the bar once the load fails, completes or is cancelled.
            String url = ImageUrlBuilder.build(paths.get(position));
            imageLoader.displayImage(url, holder.imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Any exception is only logged, and the row is left blank with its progress bar
            // showing.
            AppLogger.logException(e);
        }
    }

    public void setListener(OnOutlineClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so after setPaths the same id can name a different outline.
        return position;
    }

    class OutlineViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView imageView;
        private ProgressBar progressBar;

        OutlineViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.lay_outline);
            imageView = itemView.findViewById(R.id.img_outline);
            progressBar = itemView.findViewById(R.id.progress_bar_outline);
            layout.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    public interface OnOutlineClickListener {
        void onItemClick(int position, View view);
    }
}
