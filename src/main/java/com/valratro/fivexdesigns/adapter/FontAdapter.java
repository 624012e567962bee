/*
 * Supplies a RecyclerView with one row per font file name, each row showing the same sample label
 * drawn in that font. The adapter owns its list, which setFonts replaces as a whole and clear
 * empties, and every row is redrawn after either call. A tap on a row's layout sends the row's
 * adapter position and that layout to the listener set through setOnItemClickListener, which must
 * be set before the first tap.
 */
package com.valratro.fivexdesigns.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.AppLogger;

import java.util.ArrayList;

public final class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    final private ArrayList<String> fonts = new ArrayList<>();
    private OnFontClickListener listener;
    private Activity activity;

    public FontAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
        return new FontViewHolder(view);
    }

    public void clear() {
        fonts.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the names into the adapter's own list, so later edits to the caller's list have no
     * effect. A null argument throws after the old names have already been cleared.
     */
    public void setFonts(ArrayList<String> fonts) {
        this.fonts.clear();
        this.fonts.addAll(fonts);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
        try {
            holder.layout.setTag(fonts.get(position));
            // Every row gets the same label text and differs only in typeface. A file name "A.ttf"
            // is read from the asset path "Fonts/A.ttf", and it is read again on each bind.
            holder.label.setText(activity.getString(R.string.lbl_abc));
            String path = "Fonts/" + fonts.get(position);
            Typeface typeface = Typeface.createFromAsset(activity.getAssets(), path);
            holder.label.setTypeface(typeface);
        } catch (Exception e) {
            // A failure such as a missing asset is only logged, and the recycled row keeps the
            // typeface it had before.
            AppLogger.logException(e);
        }
    }

    public void setOnItemClickListener(OnFontClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class FontViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private TextView label;

        FontViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.lay_font_face);
            label = itemView.findViewById(R.id.txt_font_face);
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

    public interface OnFontClickListener {
        void onItemClick(int position, View view);
    }
}
