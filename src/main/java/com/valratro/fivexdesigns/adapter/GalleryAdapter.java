/*
 * Shows remote images, one row per ImageData item, and loads each one asynchronously through the
 * supplied Universal Image Loader instance with a progress bar over it while it loads. Items live
 * in the adapter's own list, which setImages replaces as a whole and clear empties, and every
 * change redraws all rows. Each bind builds the image URL from the item. A tap on the image hands
 * the row's adapter position and the tapped view to the listener set through
 * setOnItemClickListener.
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

import com.android.objects.ImageData;
import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;
import com.valratro.fivexdesigns.common.AppLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    final private ArrayList<ImageData> images = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnItemClickListener listener;

    public GalleryAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    @NonNull
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    public void clear() {
        images.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the given items rather than keeping the caller's list, and clears the old items
     * first, so a null argument throws with the list already empty.
     */
    public void setImages(ArrayList<ImageData> images) {
        this.images.clear();
        this.images.addAll(images);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final GalleryViewHolder holder, int position) {
        try {
            // The ImageData item itself is stored as the image view's tag, which lets code that
            // receives the view read the item back from it.
            holder.imageView.setTag(images.get(position));
            // The old picture is wiped before loading, so a recycled row shows nothing instead of
            // the previous item's image while the new one arrives.
            holder.imageView.setImageResource(0);
            holder.imageView.setImageBitmap(null);
            holder.progressBar.setVisibility(View.VISIBLE);
            // The URL comes from ImageUrlBuilder, given the item and 720. The loader callbacks
            // below then hide the progress bar whether the load ends in success, failure or
            // cancellation, and show it again when a load starts.
            String url = ImageUrlBuilder.build(images.get(position), 720);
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
            // Any exception while binding, including one thrown while building the URL, is only
            // logged. The row then stays blank with its progress bar showing.
            AppLogger.logException(e);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot in the list, not a particular image, and
        // after setImages the same id can stand for a different item.
        return position;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private ProgressBar progressBar;

        GalleryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            progressBar = itemView.findViewById(R.id.pg_bar_image_view);
            imageView.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // A row that the list no longer holds (replaced, not yet laid out) has no item.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, view);
                }
            }
        };
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
