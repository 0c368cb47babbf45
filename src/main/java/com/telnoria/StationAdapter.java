/*
 * Binds a mixed list of stations and native ads to a RecyclerView, picking one of four layouts
 * from the item kind and layoutMode. The list is the caller's own ArrayList, kept by reference and
 * returned by getItems, so the caller edits it and then notifies. The playing row is found by
 * comparing each station url with the station_url preference. That preference is read at
 * construction and again in resetPlayingState. Logo loads carry the adapter as their Picasso tag,
 * so release can cancel them all at once.
 */
package com.telnoria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telnoria.radio.R;

import java.util.ArrayList;

import unnamed.RadioStation;

/**
 * Shows the stations, and the native ads of either network mixed in among them, as grid cells
 * (layoutMode 0) or list rows (layoutMode 1), in day (themeMode 0) or night (themeMode 1) colours.
 * The station that is playing (pref station_url) stands out.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ItemHolder> {
    /**
     * Any item that is not a RadioStation counts as an ad, and binding then casts it to one of the
     * two NativeAd classes.
     */
    private static final int TYPE_STATION = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    private final ArrayList<Object> items;
    private final int layoutMode;
    private final int themeMode;
    /**
     * Null when no station is saved, and then no row matches.
     */
    private String playingUrl;

    public StationAdapter(Context context, ArrayList<Object> items, int layoutMode, int themeMode) {
        this.context = context;
        this.items = items;
        this.layoutMode = layoutMode;
        this.themeMode = themeMode;
        this.playingUrl = Prefs.getString(context, "station_url");
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    /** Marks the station now saved as playing. */
    public void resetPlayingState() {
        playingUrl = Prefs.getString(context, "station_url");
        // Rebinds every row, because the old and new playing positions are not tracked.
        notifyDataSetChanged();
    }

    /** Cancels the logo loads still running for this adapter. */
    public void release() {
        Picasso.get().cancelTag(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof RadioStation ? TYPE_STATION : TYPE_AD;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // layoutMode 0 picks the grid layouts and any other value picks the list ones.
        int layout = viewType == TYPE_STATION
                ? (layoutMode == 0 ? R.layout.item_station_grid : R.layout.item_station_list)
                : (layoutMode == 0 ? R.layout.item_ad_grid : R.layout.item_ad_list);
        return new ItemHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Object item = items.get(position);
        boolean night = themeMode == 1;
        holder.nameText.setTextColor(ContextCompat.getColor(context, night ? R.color.text_night : R.color.text_day));
        if (item instanceof RadioStation) {
            RadioStation station = (RadioStation) item;
            holder.nameText.setText(station.name);
            // Exact string match with the saved url; a station with a null url never highlights.
            boolean playing = station.url != null && station.url.equals(playingUrl);
            // The background is set for every item kind because holders are recycled; otherwise a
            // row could keep the playing colour after scrolling.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, playing ? R.color.item_playing
                    : night ? R.color.item_night : R.color.item_day));
            if (station.logo == null || station.logo.trim().equals(""))
                holder.logoImage.setImageResource(R.drawable.ic_radio);
            else
                Picasso.get().load(station.logo).placeholder(R.drawable.ic_radio).error(R.drawable.ic_radio)
                        .tag(this).into(holder.logoImage);
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, night ? R.color.ad_night : R.color.ad_day));
            // items may hold only stations and the two NativeAd kinds; any other object throws
            // ClassCastException here.
            holder.nameText.setText(item instanceof com.facebook.ads.NativeAd
                    ? ((com.facebook.ads.NativeAd) item).getAdHeadline()
                    : ((com.google.android.gms.ads.nativead.NativeAd) item).getHeadline());
        }
    }

    /**
     * Caches the two child views once per holder; ad binding uses only nameText.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageView logoImage;

        ItemHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.txt_name);
            logoImage = view.findViewById(R.id.img_logo);
        }
    }
}
