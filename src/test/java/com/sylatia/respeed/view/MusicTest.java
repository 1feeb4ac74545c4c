/*
 * Checks the music player of the main screen against a media store that each test fills anew. Five
 * tracks go in before the activity starts, and the player is expected to list only three of them.
 * Each test drives the screen by clicks, touches and system events, then reads back four things:
 * the track name shown, the play icon, the toggles and the "favo" shared preferences, whose keys
 * are track ids as strings.
 */
package com.sylatia.respeed.view;

import static com.sylatia.respeed.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.sylatia.respeed.AppHost;
import com.sylatia.respeed.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * 1,048,576 bytes, so the "Small" track is 2,097,151 bytes, one byte under two of these.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Kept so a test can pause, stop and destroy the activity and then start a fresh one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View screen;
    /**
     * Row ids that addTrack returns, compared against the keys saved in the "favo" preferences.
     */
    private long alphaId;
    private long betaId;
    private long gammaId;

    /** A track in the media store; onDisk makes its file where the store says it is. */
    private static long addTrack(String title, long size, boolean onDisk) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_display_name", title + ".mp3");
        values.put("duration", 200000);
        values.put("_size", size);
        // The store assigns the row, and its id is the last segment of the returned uri.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Reads back the file path that the store reports for the new row, so that the file made
        // below is the one the player will open.
        Cursor cursor = resolver.query(uri, new String[] {"_data"}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The "Gone" track skips this step, so it stays in the store with no file behind it.
        if (onDisk) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // The shadow player only prepares sources it knows about; this entry gives a 200,000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        return ContentUris.parseId(uri);
    }

    /**
     * The tracks must be in the store before the activity starts so it sees them. The expected
     * playlist holds Alpha, Beta and Gamma in that order: Small is one byte short of 2 MB and Gone
     * has no file.
     */
    @Before
    public void start() throws IOException {
        alphaId = addTrack("Alpha", 3 * MB, true);
        betaId = addTrack("Beta", 2 * MB, true);
        gammaId = addTrack("Gamma", 5 * MB, true);
        addTrack("Small", 2 * MB - 1, true);
        addTrack("Gone", 3 * MB, false);
        controller = AppHost.startMain();
        activity = controller.get();
        screen = activity.getWindow().getDecorView();
    }

    /**
     * Returns the track name shown once the click's work has run, so each skip can be checked in
     * one line.
     */
    private String click(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle(0);
        return text(screen, R.id.music_name);
    }

    /**
     * The play button shows the pause drawable (named pasue_music) exactly while a track plays.
     */
    private boolean playing() {
        ImageView play = activity.findViewById(R.id.music_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pasue_music;
    }

    /**
     * The menu button shows the playlist as a popup window; the newest popup's content is
     * returned.
     */
    private View openPlaylist() {
        activity.findViewById(R.id.btn_menu).performClick();
        AppHost.idle(0);
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void tracksPlayPauseSkipAndSeek() {
        // Records every player the app creates, so replaced players can be checked afterwards.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        assertEquals("Alpha", click(R.id.music_play));
        assertTrue(playing());
        click(R.id.music_play);
        assertFalse(playing());
        assertEquals("Beta", click(R.id.music_foward));
        // Each player except the newest must have been released once Beta took over.
        for (MediaPlayer old : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        }
        // Skipping wraps both ways: back from Beta gives Alpha, back from Alpha gives Gamma, and
        // forward from Gamma gives Alpha.
        assertEquals("Alpha", click(R.id.music_rewind));
        assertEquals("Gamma", click(R.id.music_rewind));
        assertEquals("Alpha", click(R.id.music_foward));
        // 200,000 ms is 3 minutes 20 seconds.
        assertEquals(" 03:20 ", text(screen, R.id.total_Time));

        click(R.id.music_play);
        SeekBar bar = activity.findViewById(R.id.play_SeekBar);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // A tap at half the bar's width should seek to about half of 200,000 ms; the 80,000 to
        // 120,000 window allows for the bar's padding.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        int progress = bar.getProgress();
        assertTrue(progress > 80000 && progress < 120000);
        AppHost.idle(1000);
        // For example, a progress of 100,000 ms reads " 01:40 " after a second of play.
        assertEquals(String.format(" %02d:%02d ", progress / 60000, progress / 1000 % 60),
                text(screen, R.id.current_Time));
    }

    @Test
    public void rewindBeforeAnyTrackHasPlayedPlaysTheLast() {
        // With nothing played yet there is no current track, and rewinding wraps to the last of
        // the three.
        assertEquals("Gamma", click(R.id.music_rewind));
    }

    @Test
    public void repeatKeepsTheTrackShuffleDrawsEachOnceAndBothAreKept() {
        ToggleButton shuffle = activity.findViewById(R.id.random);
        ToggleButton repeat = activity.findViewById(R.id.circle);
        // With repeat on, skipping forward stays on Alpha twice.
        repeat.performClick();
        assertEquals("Alpha", click(R.id.music_foward));
        assertEquals("Alpha", click(R.id.music_foward));
        repeat.performClick();
        shuffle.performClick();
        // Shuffle over three tracks must give three different names in three skips, so none
        // repeats within a round.
        Set<String> round = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            round.add(click(R.id.music_foward));
        }
        assertEquals(3, round.size());

        // Repeat was switched off above, so this click turns it back on before the restart checks
        // that both toggles were saved.
        repeat.performClick();
        controller.pause().stop().destroy();
        screen = AppHost.startMain().get().getWindow().getDecorView();
        assertTrue(((ToggleButton) screen.findViewById(R.id.random)).isChecked());
        assertTrue(((ToggleButton) screen.findViewById(R.id.circle)).isChecked());
    }

    @Test
    public void favouritesAndThePlaylist() {
        click(R.id.music_play);
        // Marks Alpha, which is now playing, as a favourite.
        screen.findViewById(R.id.love).performClick();
        View playlist = openPlaylist();
        ListView all = playlist.findViewById(R.id.lv_all_music);
        assertEquals(3, all.getAdapter().getCount());
        // Row 1 of the full list is Beta.
        all.performItemClick(null, 1, 1);
        assertEquals("Beta", text(screen, R.id.music_name));
        // The heart on row 2 (Gamma) adds Gamma without playing it.
        all.getAdapter().getView(2, null, all).findViewById(R.id.favorite).performClick();
        assertTrue(favourites().contains(String.valueOf(gammaId)));

        // The favourites tab chosen here must still be shown after the popup is closed and opened
        // again.
        playlist.findViewById(R.id.tb_favo_music).performClick();
        playlist.findViewById(R.id.iv_close_window).performClick();
        playlist = openPlaylist();
        ListView favourites = playlist.findViewById(R.id.lv_favo_music);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(View.GONE, playlist.findViewById(R.id.lv_all_music).getVisibility());
        // Alpha and Gamma, in that order, so row 1 plays Gamma and its love toggle shows checked.
        assertEquals(2, favourites.getAdapter().getCount());
        favourites.performItemClick(null, 1, 1);
        assertEquals("Gamma", text(screen, R.id.music_name));
        assertTrue(((ToggleButton) screen.findViewById(R.id.love)).isChecked());
        assertEquals(Set.of(String.valueOf(alphaId), String.valueOf(gammaId)), favourites());
        // Unloving the playing track removes only its own key.
        screen.findViewById(R.id.love).performClick();
        assertEquals(Set.of(String.valueOf(alphaId)), favourites());
    }

    @Test
    public void aFavouritePlayedFirstIsTheOneTheToggleMarks() {
        // Beta is marked before anything has played, so the first track started comes from the
        // favourites list.
        activity.getSharedPreferences("favo", Context.MODE_PRIVATE).edit()
                .putBoolean(String.valueOf(betaId), true).commit();
        View playlist = openPlaylist();
        playlist.findViewById(R.id.tb_favo_music).performClick();
        ((ListView) playlist.findViewById(R.id.lv_favo_music)).performItemClick(null, 0, 0);
        assertEquals("Beta", text(screen, R.id.music_name));
        ToggleButton love = screen.findViewById(R.id.love);
        assertTrue(love.isChecked());
        // No toast may be shown when the love toggle is set for that track.
        assertEquals(0, ShadowToast.shownToastCount());
        love.performClick();
        assertTrue(favourites().isEmpty());
        // Beta is playing, so the play button pauses it.
        click(R.id.music_play);
        assertFalse(playing());
    }

    private Set<String> favourites() {
        return activity.getSharedPreferences("favo", Context.MODE_PRIVATE).getAll().keySet();
    }

    @Test
    public void aCallOrALastingLossOfFocusPausesAndTheCallsEndResumes() {
        click(R.id.music_play);
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        // A ringing call pauses playback, and the return to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(playing());
        // Sends a lasting focus loss straight to the listener of the app's latest focus request.
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
    }
}
