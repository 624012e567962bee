/*
 * Displays the icons of other apps, one row per MoreAppData entry. Each icon is fetched from the
 * entry's app_icon_url through the supplied image loader while a progress bar spins. The adapter
 * owns its list, which setApps swaps as a whole and clear empties, with a full redraw after each.
 * A tap on an icon looks up the entry by the row's adapter position and hands the MoreAppData
 * object itself, not the position, to the listener set through setListener.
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

import com.android.objects.MoreAppData;
import com.fivex.sunset.photo.editor.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.MoreAppViewHolder> {

    final private ArrayList<MoreAppData> apps = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnMoreAppClickListener listener;

    public MoreAppsAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    @NonNull
    public MoreAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_apps, parent, false);
        return new MoreAppViewHolder(view);
    }

    public void clear() {
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the entries into the adapter's own list after clearing the old ones, so the caller's
     * list can change freely afterwards.
     */
    public void setApps(ArrayList<MoreAppData> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MoreAppViewHolder holder, int position) {
        // Clearing the old icon first keeps a recycled row from showing another app's icon during
        // the load. No exception handler wraps this bind, so anything thrown here reaches the
        // RecyclerView instead of being logged.
        holder.imageView.setImageResource(0);
        holder.imageView.setImageBitmap(null);
        holder.progressBar.setVisibility(View.VISIBLE);
        // Each of the four loader callbacks sets the bar's visibility: it is shown when loading
        // starts and hidden when loading fails, completes or is cancelled.
        imageLoader.displayImage(apps.get(position).app_icon_url, holder.imageView, new ImageLoadingListener() {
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
    }

    public void setListener(OnMoreAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot in the list rather than a particular app.
        return position;
    }

    class MoreAppViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private ProgressBar progressBar;

        private MoreAppViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_more_apps);
            imageView.setOnClickListener(clickListener);
            progressBar = itemView.findViewById(R.id.pg_bar_more_apps);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // Taps that arrive before a listener is set, or on a row that the list no longer
                // holds (cleared or replaced, not yet laid out), are ignored.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    // The entry is read from the list at tap time, so it is whatever item now sits
                    // at that position.
                    listener.onItemClick(apps.get(position));
                }
            }
        };
    }

    public interface OnMoreAppClickListener {
        void onItemClick(MoreAppData appData);
    }
}
