/*
 * Holds the icon, name and star views of one station row, looked up once when the holder is built.
 * bind fills those views from a Station. It also stores the station as the row view's tag and the
 * position as its id, which the adapter's click and touch handlers read back.
 */
package com.z9.jur.armenianradiostations.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.model.Station;

public class StationViewHolder extends RecyclerView.ViewHolder {
    private ImageView iconView;
    private TextView nameView;
    private RatingBar ratingBar;

    public StationViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        this.iconView = (ImageView) itemView.findViewById(R.id.row_station_iv_radio_icon);
        this.nameView = (TextView) itemView.findViewById(R.id.row_station_tv_station_name);
        this.ratingBar = (RatingBar) itemView.findViewById(R.id.row_station_rb_favourite_star);
    }

    public void setRating(float rating) {
        this.ratingBar.setRating(rating);
    }

    public void bind(Station station, int position) {
        this.itemView.setTag(station);
        // The adapter position is stored as the view id, overwriting the id from the layout.
        this.itemView.setId(position);
        this.iconView.setImageResource(station.getIconId());
        this.nameView.setText(station.getName());
        // Any nonzero rating shows a full star; for example 0.5 becomes 1.0.
        float starRating = station.getRating() == 0.0f ? 0.0f : 1.0f;
        this.ratingBar.setRating(starRating);
    }

    public RatingBar getRatingBar() {
        return this.ratingBar;
    }
}
