/*
 * Callback for a press on a row's star, with the station and its adapter position.
 */
package com.z9.jur.armenianradiostations.adapter;

import com.z9.jur.armenianradiostations.model.Station;

public interface StationTouchListener {
    void onStationTouch(Station station, int position);
}
