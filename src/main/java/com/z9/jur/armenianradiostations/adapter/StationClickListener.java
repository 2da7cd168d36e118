package com.z9.jur.armenianradiostations.adapter;

import com.z9.jur.armenianradiostations.model.Station;

public interface StationClickListener {
    /**
     * Row tap callback. position is the adapter position that bind stores as the row view's id.
     */
    void onStationClick(Station station, int position);
}
