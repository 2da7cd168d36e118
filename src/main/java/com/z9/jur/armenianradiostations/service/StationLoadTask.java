package com.z9.jur.armenianradiostations.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.z9.jur.armenianradiostations.util.ServiceUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * While the music service runs, reads the now-playing title from the current station's stream
 * (ICY metadata) every few seconds and broadcasts its artist and song to MainActivity. Both extras
 * are always sent; "null" stands for unknown.
 */
public class StationLoadTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public StationLoadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        while (ServiceUtils.isServiceRunning(ForegroundMusicService.class, context)) {
            int urlAddressId = context.getSharedPreferences("ArmenianRadioOnline", Context.MODE_PRIVATE)
                    .getInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", 0);
            String[] song = {"null", "null"};
            if (urlAddressId != 0) {
                try {
                    song = readSong(context.getString(urlAddressId));
                } catch (IOException e) {
                    // the stream is unreachable for now: the song stays unknown
                }
            }
            Intent intent = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA");
            intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_ARTIST_NAME", song[0]);
            intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_TITLE_NAME", song[1]);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Asks the stream for its metadata and returns {artist, title}. The metadata block follows the
     * first icy-metaint bytes of audio: one length byte (times 16), then StreamTitle='Artist - Title';
     */
    static String[] readSong(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                return new String[]{"null", "null"};
            }
            in.readFully(new byte[metaInt]);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            return parseStreamTitle(new String(block, "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static String[] parseStreamTitle(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return new String[]{"null", "null"};
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        String streamTitle = (end < 0 ? metadata.substring(start) : metadata.substring(start, end)).trim();
        if (streamTitle.isEmpty()) {
            return new String[]{"null", "null"};
        }
        int separator = streamTitle.indexOf(" - ");
        if (separator < 0) {
            return new String[]{"null", streamTitle};
        }
        return new String[]{streamTitle.substring(0, separator), streamTitle.substring(separator + 3)};
    }
}
