/*
 * Checks the SystemSound plugin against Robolectric's MediaPlayer shadow. A create listener
 * records, in order, the shadow of every player the plugin makes, and each test's media info
 * provider decides per data source whether preparing succeeds (delay 0), never completes (-1) or
 * finds no media (null). The tests then read player states and page answers to see which sound
 * played, that the earlier player was released, and how a pending call is answered.
 */
package com.brarelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The device's audio is Robolectric's MediaPlayer shadow. */
@RunWith(RobolectricTestRunner.class)
public class SystemSoundPluginTest {
    private static final String URL = "https://pos.test/sounds/bell.mp3";
    private static final String PLAYED = "{\"played\":true}";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Page page;

    @Before
    public void start() throws Exception {
        // Registered before Page.start, so no player the plugin creates goes unrecorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        page = Page.start();
    }

    private ShadowMediaPlayer last() {
        // The newest player; this throws if the plugin has made none yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void playsTheBundledSoundOrTheGivenUrlAndReleasesThePlayerBefore() throws Exception {
        // Every source prepares at once with a 100 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));

        assertEquals(PLAYED, page.call("SystemSound", "play", null).toString());
        ShadowMediaPlayer bundled = last();
        assertEquals(State.STARTED, bundled.getState());
        // With no url the bundled sound plays instead of the URL.
        assertNotEquals(DataSource.toDataSource(URL), bundled.getDataSource());

        assertEquals(PLAYED, page.call("SystemSound", "playNotification", "{\"url\":\"" + URL + "\"}").toString());
        // The new request released the earlier player, which the shadow reports as END.
        assertEquals(State.END, bundled.getState());
        assertEquals(DataSource.toDataSource(URL), last().getDataSource());
        assertEquals(State.STARTED, last().getState());
    }

    @Test
    public void aUrlThatFailsToPrepareFallsBackToTheBundledSound() throws Exception {
        MediaInfo neverPrepares = new MediaInfo(100, -1);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
            source.equals(DataSource.toDataSource(URL)) ? neverPrepares : new MediaInfo(100, 0));

        String call = page.post("SystemSound", "play", "{\"url\":\"" + URL + "\"}");
        // The URL source never finishes preparing, so the call has no answer yet.
        assertTrue(page.answers(call).isEmpty());
        ShadowMediaPlayer remote = last();
        // An error from the remote player makes the plugin release it and start the bundled sound,
        // and only then does it answer played true.
        remote.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        page.pump();

        assertEquals(PLAYED, page.answers(call).get(0).getJSONObject("data").toString());
        assertEquals(State.END, remote.getState());
        assertEquals(State.STARTED, last().getState());
    }

    @Test
    public void aNewRequestAnswersTheUrlStillPreparingWithPlayedFalse() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source ->
            source.equals(DataSource.toDataSource(URL)) ? new MediaInfo(100, -1) : new MediaInfo(100, 0));

        String first = page.post("SystemSound", "play", "{\"url\":\"" + URL + "\"}");
        // A new request while the URL is still preparing answers the earlier call with played
        // false.
        assertEquals(PLAYED, page.call("SystemSound", "play", null).toString());
        assertEquals("{\"played\":false}", page.answers(first).get(0).getJSONObject("data").toString());
    }

    @Test
    public void nothingPlayableAnswersPlayedFalse() throws Exception {
        // No media info for any source, so neither the URL nor the bundled sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals("{\"played\":false}", page.call("SystemSound", "play", "{\"url\":\"" + URL + "\"}").toString());
        assertEquals("{\"played\":false}", page.call("SystemSound", "playNotification", null).toString());
    }
}
