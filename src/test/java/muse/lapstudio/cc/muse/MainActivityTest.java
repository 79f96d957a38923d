/*
 * Drives MainActivity and MyService under Robolectric and checks the app through its views, the
 * shadowed MediaPlayers and the list saved in ACache under the key MusicConfig. Before each test
 * the service is started first and the activity second, so the activity's bindService gets that
 * service's binder; tests read players back through the same binder. Time moves two ways: the main
 * looper's fake clock drives the elapsed-time clock, while waitFor sleeps for real and idles the
 * looper so the countdown's timer thread can tick.
 */
package muse.lapstudio.cc.muse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The fifteen sound keys in the order the rows and the saved entries are expected, so KEYS[i]
     * belongs to row i.
     */
    private static final String[] KEYS =
            "chimes day farm fire night rain river space tea thunder train water whale wind yacht".split(" ");

    private MyService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The service must exist before the activity, because MuseStart.startService registers the
        // binder that the activity's bind will receive.
        service = MuseStart.startService();
        controller = MuseStart.launch(null);
        activity = controller.get();
    }

    @Test
    public void openListsDefaultSoundsThenReadsTheSavedList() {
        List<MusicConfig> saved = saved();
        // A fresh start shows 15 rows, each at volume 50; only row 0 (chimes) is on, and rows that
        // are off are drawn at half alpha.
        assertEquals(15, activity.musicContent.getChildCount());
        for (int i = 0; i < 15; i++) {
            assertEquals(KEYS[i], saved.get(i).getKey());
            assertEquals(i == 0 ? 1 : 0, saved.get(i).getIsOpen());
            assertEquals(50, bar(activity, i).getProgress());
            assertEquals(i == 0 ? 1f : 0.5f, bar(activity, i).getAlpha(), 0);
        }
        assertImage(R.mipmap.daydisabled, icon(activity, 1));

        // Edits the saved list directly and launches a second activity, so its rows must come from
        // ACache and not the defaults: chimes off, day on at volume 20.
        saved.get(0).setIsOpen(0);
        saved.get(1).setIsOpen(1);
        saved.get(1).setVolume(20);
        ACache.get(activity).put("MusicConfig", JSON.toJSONString(saved));
        MainActivity second = MuseStart.launch(null).get();
        assertImage(R.mipmap.chimesdisabled, icon(second, 0));
        assertEquals(0.5f, bar(second, 0).getAlpha(), 0);
        assertImage(R.mipmap.day, icon(second, 1));
        assertEquals(20, bar(second, 1).getProgress());
        assertEquals(1f, bar(second, 1).getAlpha(), 0);
    }

    @Test
    public void playStartsEnabledPlayersAndTheClockPauseHoldsBoth() {
        // The clock's window visibility is dispatched by hand before play, and every clock
        // assertion below runs with it visible.
        TextView clock = (TextView) activity.findViewById(R.id.TimerText);
        clock.dispatchWindowVisibilityChanged(View.VISIBLE);
        click(R.id.play_btn);
        assertTrue(player(R.raw.chimes).isPlaying());
        assertTrue(player(R.raw.chimes).isLooping());
        // Volume 50 reaches the player as 0.5, the progress over 100.
        assertEquals(0.5f, shadowOf(player(R.raw.chimes)).getLeftVolume(), 0);
        assertFalse(player(R.raw.day).isPlaying());
        assertImage(R.mipmap.pause, activity.findViewById(R.id.play_btn));
        // Each tick lands a little after the full second, as on a device.
        looper().idleFor(Duration.ofMillis(5500));
        // 5.5 s of looper time holds five whole ticks, so the clock reads five seconds.
        assertEquals("00:00:05", clock.getText().toString());

        // Pausing stops the player and the clock alike: the 10 s idle adds nothing, and 1.2 s
        // after resuming the clock is one tick past 5, at 6.
        click(R.id.play_btn);
        assertFalse(player(R.raw.chimes).isPlaying());
        assertImage(R.mipmap.play, activity.findViewById(R.id.play_btn));
        looper().idleFor(Duration.ofSeconds(10));
        click(R.id.play_btn);
        looper().idleFor(Duration.ofMillis(1200));
        assertEquals("00:00:06", clock.getText().toString());

        // Destroying the service takes its players to the END state.
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.chimes)).getState());
    }

    @Test
    public void iconSwitchesSoundAtOnceWhilePlayingAndOnNextPlayWhilePaused() {
        // While paused, toggling icons changes only the saved isOpen flags and each row's look; no
        // player starts until play is pressed, which then plays day and not chimes.
        icon(activity, 0).performClick();
        icon(activity, 1).performClick();
        assertFalse(player(R.raw.day).isPlaying());
        assertImage(R.mipmap.day, icon(activity, 1));
        assertEquals(1f, bar(activity, 1).getAlpha(), 0);
        assertEquals(1, saved().get(1).getIsOpen());

        click(R.id.play_btn);
        assertFalse(player(R.raw.chimes).isPlaying());
        assertTrue(player(R.raw.day).isPlaying());
        // While playing, toggling an icon stops or starts that row's sound at once.
        icon(activity, 1).performClick();
        assertFalse(player(R.raw.day).isPlaying());
        assertImage(R.mipmap.daydisabled, icon(activity, 1));
        assertEquals(0.5f, bar(activity, 1).getAlpha(), 0);
        assertEquals(0, saved().get(1).getIsOpen());
        icon(activity, 0).performClick();
        assertTrue(player(R.raw.chimes).isPlaying());
    }

    @Test
    public void dragSetsVolumeAtOnceAndSavesWhenReleased() {
        SeekBar bar = bar(activity, 0);
        // The player volume follows the progress at once (80 gives 0.8), but nothing is saved
        // until onStopTrackingTouch, called here by hand since setProgress raises no touch
        // callbacks.
        bar.setProgress(80);
        assertEquals(0.8f, shadowOf(player(R.raw.chimes)).getLeftVolume(), 1e-6);
        assertEquals(50, saved().get(0).getVolume());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(80, saved().get(0).getVolume());
    }

    @Test
    public void sleepTimerMenuStartsAndRestartsTheCountdown() {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.multiple_actions);
        View mask = activity.findViewById(R.id.mark_img);
        // Expanding the menu shows the mask view, and tapping the mask collapses the menu and
        // hides the mask.
        menu.expand();
        assertEquals(View.VISIBLE, mask.getVisibility());
        click(R.id.mark_img);
        assertFalse(menu.isExpanded());
        assertEquals(View.GONE, mask.getVisibility());

        menu.expand();
        // Picking a duration collapses the menu, swaps the elapsed clock for the countdown and
        // shows the stop button; each later pick restarts from its own length: 60, 30, then 15
        // minutes.
        click(R.id.action_hour);
        assertFalse(menu.isExpanded());
        assertEquals("60:00", countdown().getText().toString());
        assertEquals(View.VISIBLE, countdown().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_stop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.TimerText).getVisibility());
        click(R.id.action_half);
        assertEquals("30:00", countdown().getText().toString());
        click(R.id.action_quarter);
        assertEquals("15:00", countdown().getText().toString());
        click(R.id.play_btn);
        // The countdown holds at 15:00 until play is pressed, and its first tick gives 14:59.
        waitFor(() -> !countdown().getText().toString().equals("15:00"));
        assertEquals("14:59", countdown().getText().toString());
    }

    @Test
    public void resetRestoresTheCountdownOrZeroesTheRunningClock() {
        TextView clock = (TextView) activity.findViewById(R.id.TimerText);
        clock.dispatchWindowVisibilityChanged(View.VISIBLE);
        click(R.id.play_btn);
        looper().idleFor(Duration.ofMillis(5500));
        // On the running elapsed clock, reset sets the text back to zero.
        click(R.id.TimerClean);
        assertEquals("00:00:00", clock.getText().toString());
        // The ticks keep their schedule, so 2.1 s later the clock shows 1 or 2 s, not 7.
        looper().idleFor(Duration.ofMillis(2100));
        assertTrue(clock.getText().toString().matches("00:00:0[12]"));

        // Play is still on from above, so the countdown ticks; reset then restores its full 15:00
        // instead of zeroing.
        click(R.id.action_quarter);
        waitFor(() -> countdown().getText().toString().equals("14:59"));
        click(R.id.TimerClean);
        assertEquals("15:00", countdown().getText().toString());
    }

    @Test
    public void stopEndsTheCountdownAndPauses() {
        // Stop ends the countdown: the stop button and countdown hide, the elapsed clock returns
        // and the music pauses.
        click(R.id.play_btn);
        click(R.id.action_quarter);
        click(R.id.music_stop);
        assertEquals(View.GONE, activity.findViewById(R.id.music_stop).getVisibility());
        assertEquals(View.INVISIBLE, countdown().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TimerText).getVisibility());
        assertFalse(player(R.raw.chimes).isPlaying());
        assertImage(R.mipmap.play, activity.findViewById(R.id.play_btn));
    }

    @Test
    public void saveButtonSavesTheListAndHides() {
        // setProgress alone saves nothing, so the saved 70 can only come from the save button.
        bar(activity, 2).setProgress(70);
        click(R.id.saveConfig_btn);
        assertEquals(70, saved().get(2).getVolume());
        assertEquals(View.GONE, activity.findViewById(R.id.saveConfig_btn).getVisibility());
    }

    @Test
    public void headphonesUnpluggedPausesPlayback() {
        click(R.id.play_btn);
        // Unplugged headphones arrive as the ACTION_AUDIO_BECOMING_NOISY broadcast, and idling the
        // looper lets its receiver run.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        looper().idle();
        assertFalse(player(R.raw.chimes).isPlaying());
        assertImage(R.mipmap.play, activity.findViewById(R.id.play_btn));
    }

    @Test
    public void backClosesTheMenuThenForgetsAFirstPressAfterTwoSeconds() {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.multiple_actions);
        menu.expand();
        // With the menu open, a back press only closes it, hides the mask and shows no toast.
        back();
        assertFalse(menu.isExpanded());
        assertEquals(View.GONE, activity.findViewById(R.id.mark_img).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // A back press with the menu closed shows the exit toast; after 2 s of looper time the
        // next press counts as a first press again, so a second toast appears and the activity
        // stays open.
        back();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        looper().idleFor(Duration.ofSeconds(2));
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedWhilePlayingResumesPlayback() {
        click(R.id.play_btn);
        // recreate keeps the same service, so the new activity reconnects, shows pause and chimes
        // keeps playing.
        controller.recreate();
        looper().idle();
        assertImage(R.mipmap.pause, controller.get().findViewById(R.id.play_btn));
        assertTrue(player(R.raw.chimes).isPlaying());

        // The process brought back: a new service, and the state the activity saved.
        Bundle state = new Bundle();
        // The state is saved from the recreated activity and a new service started, so restoring
        // from that state must start playback again on the new service's players: chimes on, day
        // still off.
        controller.saveInstanceState(state);
        service = MuseStart.startService();
        MainActivity restored = MuseStart.launch(state).get();
        assertImage(R.mipmap.pause, restored.findViewById(R.id.play_btn));
        assertTrue(player(R.raw.chimes).isPlaying());
        assertFalse(player(R.raw.day).isPlaying());
    }

    @Test
    public void formatSecondsGivesItsFourForms() {
        // Worked cases: 125 s gives 2:05 with an unpadded minute, 3600 gives 60:00 and not an
        // hours form, 4000 is 1 h 6 min 40 s, and 90005 is 1 day, 1 h, 0 min and 5 s.
        assertEquals("00:45", MainActivity.formatSeconds(45));
        assertEquals("2:05", MainActivity.formatSeconds(125));
        assertEquals("60:00", MainActivity.formatSeconds(3600));
        assertEquals("01:06:40", MainActivity.formatSeconds(4000));
        assertEquals("24:00:00", MainActivity.formatSeconds(86400));
        assertEquals("01:01:00:05", MainActivity.formatSeconds(90005));
    }

    @Test
    public void countdownHoldsWhilePausedAndTheTickAfterZeroPausesTheMusic() throws Exception {
        // A one-second countdown started directly while paused still reads 00:01 after 1.3 s of
        // real time.
        activity.StartCountdown(1);
        Thread.sleep(1300);
        looper().idle();
        assertEquals("00:01", countdown().getText().toString());

        // Once playing, the countdown reaches 00:00, and the tick after that ends it, brings back
        // the elapsed clock and pauses the music.
        click(R.id.play_btn);
        waitFor(() -> activity.findViewById(R.id.music_stop).getVisibility() == View.GONE);
        assertEquals("00:00", countdown().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TimerText).getVisibility());
        assertFalse(player(R.raw.chimes).isPlaying());
        assertImage(R.mipmap.play, activity.findViewById(R.id.play_btn));
    }

    private MediaPlayer player(int rawID) {
        // Binds again on each call to fetch the player the service keeps for that raw resource,
        // always from the current service field.
        return ((MyService.MyBinder) service.onBind(null)).getMediaPlayer(rawID).mediaPlayer;
    }

    private List<MusicConfig> saved() {
        // Reads back the JSON list the app saved under MusicConfig as MusicConfig objects.
        return JSONArray.parseArray(ACache.get(activity).getAsString("MusicConfig")).toJavaList(MusicConfig.class);
    }

    private static ImageView icon(MainActivity a, int row) {
        return a.musicContent.getChildAt(row).findViewById(R.id.item_icon);
    }

    private static SeekBar bar(MainActivity a, int row) {
        return a.musicContent.getChildAt(row).findViewById(R.id.item_seek);
    }

    private static void assertImage(int resId, View view) {
        // Compares the resource id that Robolectric's drawable shadow records as the drawable's
        // source.
        assertEquals(resId, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }

    private TextView countdown() {
        return (TextView) activity.findViewById(R.id.Countdown_text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void back() {
        // Calls onKeyDown directly with a back key-down event rather than dispatching it through
        // the window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    /** Lets the countdown's timer thread tick in real time, for at most 5 s. */
    private static void waitFor(BooleanSupplier done) {
        // At most 50 rounds of a 100 ms real sleep then a main-looper idle, so work posted from
        // the timer thread runs; the final assert fails the test if done never holds within about
        // 5 s.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            looper().idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
