/*
 * Lists images stored as local file paths and loads each one through the supplied image loader
 * from a file URL, with a progress bar shown until the load ends. The adapter keeps its own copy
 * of the paths, which setPaths replaces and clear empties, and both redraw every row. Taps and
 * long presses on the image are both reported. Each passes the row's adapter position and the view
 * to the OnImageActionListener set through setListener, which has to be in place before the user
 * touches a row.
 */
package com.valratro.fivexdesigns.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.AppLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ImagePathAdapter extends RecyclerView.Adapter<ImagePathAdapter.ImageViewHolder> {

    final private ArrayList<String> paths = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnImageActionListener listener;
    /**
     * Holds the runtime class's simple name, so a subclass logs under its own name.
     */
    private String logTag;

    public ImagePathAdapter(ImageLoader imageLoader) {
        logTag = this.getClass().getSimpleName();
        this.imageLoader = imageLoader;
    }

    @Override
    @NonNull
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new ImageViewHolder(view);
    }

    public void clear() {
        paths.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the paths into the adapter's own list after clearing the old ones, so the caller may
     * keep changing its list without affecting the rows.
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
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {
        try {
            // The path string becomes the view's tag. The image is cleared first so a recycled row
            // does not show the previous path's picture while the new one loads.
            holder.imageView.setTag(paths.get(position));
            holder.imageView.setImageResource(0);
            holder.imageView.setImageBitmap(null);
            holder.progressBar.setVisibility(View.VISIBLE);
            // Each bind writes one debug line with the path, so scrolling logs every row as it
            // appears.
            AppLogger.logDebug(logTag, "file_path:" + paths.get(position));
            String url = "file:///" + paths.get(position);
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
            // Failures while binding are only logged, and the row then stays blank with its
            // progress bar visible.
            AppLogger.logException(e);
        }
    }

    public void setListener(OnImageActionListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so after setPaths the same id can name a different path.
        return position;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private ProgressBar progressBar;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            progressBar = itemView.findViewById(R.id.pg_bar_image_view);
            imageView.setOnClickListener(clickListener);
            imageView.setOnLongClickListener(longClickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press is reported through onItemLongClick with the same position and view
                // arguments that a tap would send.
                int position = getAdapterPosition();
                listener.onItemLongClick(position, view);
                // Consumed, so the release that ends the long press is not also a tap.
                return true;
            }
        };
    }

    public interface OnImageActionListener {
        void onItemClick(int position, View view);
        void onItemLongClick(int position, View view);
    }
}
