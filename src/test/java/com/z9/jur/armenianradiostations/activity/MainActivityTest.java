package com.z9.jur.armenianradiostations.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.z9.jur.armenianradiostations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithEveryStation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_main_rv_radio_stations_list);
        assertEquals(6, list.getAdapter().getItemCount());
        android.view.View row = list.getChildAt(1);
        assertEquals("Radio Van", ((TextView) row.findViewById(R.id.row_station_tv_station_name)).getText().toString());
        assertEquals(R.drawable.ic_station_radio_van, shadowOf(((ImageView) row.findViewById(R.id.row_station_iv_radio_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(0f, ((RatingBar) row.findViewById(R.id.row_station_rb_favourite_star)).getRating(), 0);
    }
}
