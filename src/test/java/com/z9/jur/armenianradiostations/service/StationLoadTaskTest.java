/*
 * Tests how song titles are loaded, in two ways. First through the main screen's control bar after
 * a station starts, including a second screen opened later. Then by calling
 * StationLoadTask.readSong directly against a one-shot local HTTP server. That server answers with
 * an ICY-style stream: audio bytes, a length byte and a padded metadata block. The read helper
 * builds this body from a title, so each case can check how the title is split into artist and
 * song.
 */
package com.z9.jur.armenianradiostations.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.activity.MainActivity;
import com.z9.jur.armenianradiostations.launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationLoadTaskTest {
    /**
     * The control bar test accepts any one of these as the song shown.
     */
    private static final List<String> SONGS = Arrays.asList("Komitas - Krunk", "Sayat-Nova - Kamancha", "Arno Babajanyan - Elegy");
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.stopAll();
    }

    /**
     * Polls until the artist text is filled in, then joins artist and title with " - " to match
     * the SONGS entries.
     */
    private String song(MainActivity activity) throws InterruptedException {
        TextView artist = activity.findViewById(R.id.layout_main_control_bar_tv_song_artist_name);
        TextView title = activity.findViewById(R.id.layout_main_control_bar_tv_song_title);
        for (int i = 0; i < 100 && artist.getText().length() == 0; i++) {
            phone.pass(100);
        }
        return artist.getText() + " - " + title.getText();
    }

    @Test
    public void controlBarShowsTheStreamsSongAlsoAfterReopening() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.layout_main_control_bar_ib_forward_button).performClick();
        phone.settle();
        assertTrue(SONGS.contains(song(activity)));
        // A second screen opened while the service still runs must show the song without any
        // button press.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.settle();
        assertTrue(SONGS.contains(song(reopened)));
    }

    /** Answers one request with the given headers and body, as a stream would. */
    private String serve(String headers, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is then put into the returned address.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads and drops request lines up to the blank line that ends the HTTP headers.
                while (!request.readLine().isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                // The status line, content type and extra headers are followed by an empty line
                // that ends the header block.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                // Closing the server after the first client means each call answers exactly one
                // request.
                server.close();
            } catch (Exception ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/live";
    }

    private String[] read(String streamTitle) throws Exception {
        // The metadata is zero-padded to 48 bytes. With 15 bytes of wrapping text, titles longer
        // than 33 bytes would be cut off.
        byte[] metadata = Arrays.copyOf(("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8), 48);
        byte[] body = new byte[4 + 1 + 48];
        // With icy-metaint 4, the metadata length byte comes after 4 audio bytes. It counts
        // 16-byte blocks, so 3 means 48 bytes.
        body[4] = 3;
        System.arraycopy(metadata, 0, body, 5, 48);
        return StationLoadTask.readSong(serve("icy-metaint: 4\r\n", body));
    }

    @Test
    public void titlesAreSplitIntoArtistAndSong() throws Exception {
        // Only the first " - " splits, so the rest of the title stays in the song part.
        assertArrayEquals(new String[]{"Komitas", "Krunk - Live"}, read("Komitas - Krunk - Live"));
        // Without a separator, the artist comes back as the text "null" and the whole title
        // becomes the song.
        assertArrayEquals(new String[]{"null", "Station jingle"}, read("Station jingle"));
        assertArrayEquals(new String[]{"null", "null"}, read(""));
        // With no icy-metaint header and 64 zero bytes, no title is found, and both parts come
        // back as "null".
        assertArrayEquals(new String[]{"null", "null"}, StationLoadTask.readSong(serve("", new byte[64])));
    }
}
