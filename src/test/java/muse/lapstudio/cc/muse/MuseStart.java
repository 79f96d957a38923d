package muse.lapstudio.cc.muse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric, its host: {@code mvn -B test -Dtest=MuseStart}. Not a test, so
 * surefire's default includes leave it out; the tests use its host setup.
 */
@RunWith(RobolectricTestRunner.class)
public class MuseStart {

    /**
     * The host's part that Robolectric leaves to the caller: media info for the players, and the
     * real MyService started, with its binder handed to bindService.
     */
    static MyService startService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MyService service = Robolectric.setupService(MyService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyService.class), service.onBind(null));
        return service;
    }

    /** Builds MainActivity from the manifest through its whole start, then lets the service connect. */
    static ActivityController<MainActivity> launch(Bundle savedInstanceState) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        if (savedInstanceState == null) {
            controller.setup();
        } else {
            controller.setup(savedInstanceState);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        startService();
        for (int start = 1; start <= 2; start++) {
            ActivityController<MainActivity> controller = launch(null);
            MainActivity activity = controller.get();
            System.out.println("Start " + start + ": clock "
                    + ((TextView) activity.findViewById(R.id.TimerText)).getText());
            LinearLayout rows = activity.musicContent;
            for (int i = 0; i < rows.getChildCount(); i++) {
                MusicConfig mc = (MusicConfig) rows.getChildAt(i).findViewById(R.id.item_icon).getTag();
                SeekBar bar = rows.getChildAt(i).findViewById(R.id.item_seek);
                System.out.println("  " + mc.getKey() + (mc.getIsOpen() == 1 ? " on " : " off ")
                        + bar.getProgress());
            }
            controller.pause().stop().destroy();
        }
    }
}
