package com.z9.jur.armenianradiostations.service;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.model.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations the app offers. Each stream address is a string resource; the stored rows are
 * re-seeded from this list whenever their count differs from its size.
 */
public class StationCatalog {

    public static List<Station> getStations() {
        List<Station> stations = new ArrayList<>();
        stations.add(new Station("Public Radio of Armenia", R.drawable.ic_station_public_radio, 0, R.string.station_public_radio_url));
        stations.add(new Station("Radio Van", R.drawable.ic_station_radio_van, 0, R.string.station_radio_van_url));
        stations.add(new Station("Radio Yerevan FM", R.drawable.ic_station_radio_yerevan, 0, R.string.station_radio_yerevan_url));
        stations.add(new Station("Autoradio FM", R.drawable.ic_station_autoradio, 0, R.string.station_autoradio_url));
        stations.add(new Station("Radio Jan", R.drawable.ic_station_radio_jan, 0, R.string.station_radio_jan_url));
        stations.add(new Station("Radio Aurora", R.drawable.ic_station_radio_aurora, 0, R.string.station_radio_aurora_url));
        return stations;
    }
}
