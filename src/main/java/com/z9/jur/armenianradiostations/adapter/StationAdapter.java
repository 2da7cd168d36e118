/*
 * Feeds the station list to a RecyclerView and sends row taps and star presses to two callbacks.
 * Each row's click and touch handlers are attached once, when its holder is created, and read the
 * station and position back from the row view's tag and id. StationViewHolder.bind sets that tag
 * and id, so the handlers always report whatever was bound to the row most recently. setStations
 * replaces the whole list and redraws every row.
 */
package com.z9.jur.armenianradiostations.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.model.Station;

import java.util.ArrayList;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationViewHolder> {
    private Activity activity;
    private StationClickListener clickListener;
    private LayoutInflater inflater;
    private List<Station> stations;
    private StationTouchListener touchListener;

    public StationAdapter(Activity activity, StationClickListener clickListener, StationTouchListener touchListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.inflater = activity.getLayoutInflater();
        this.stations = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return this.stations.size();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = this.inflater.inflate(R.layout.row_station, viewGroup, false);
        final StationViewHolder holder = new StationViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The tag and id come from the last bind call, so a recycled row reports its
                // current station and position.
                Station station = (Station) holder.itemView.getTag();
                clickListener.onStationClick(station, holder.itemView.getId());
            }
        });
        holder.getRatingBar().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A press notifies the listener, and other non-release actions are consumed so
                // dragging does not change the star.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Station station = (Station) holder.itemView.getTag();
                    touchListener.onStationTouch(station, holder.itemView.getId());
                    return true;
                } else if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                } else {
                    // On release, flip the star between empty and full
                    holder.setRating(holder.getRatingBar().getRating() == 0.0f ? 1.0f : 0.0f);
                    // Returning false on release lets the rating bar's own handling see the up
                    // event.
                    return false;
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        holder.bind(this.stations.get(position), position);
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not affect it; the Station objects themselves are shared.
     */
    public void setStations(List<Station> stations) {
        this.stations.clear();
        this.stations.addAll(stations);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy.
     */
    public List<Station> getStations() {
        return this.stations;
    }
}
