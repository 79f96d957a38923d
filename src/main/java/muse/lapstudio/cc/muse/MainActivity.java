/*
 * Runs a mixer screen for looping ambient tracks: each MusicConfig from the cached JSON list, or a
 * default list of fifteen, becomes a row whose icon toggles the track and whose seek bar sets its
 * volume. Both controls forward to the started and bound MyService through myBinder, and changes
 * are written back with saveConfig. The play button flips isPlay, drives the service and runs a
 * Chronometer of elapsed play time that skips paused spans through mRecordTime. The floating menu
 * starts a countdown whose Timer thread posts one message a second to mTimerHandler, which counts
 * down only while playing and pauses everything at zero. myBinder is set only in
 * onServiceConnected, which registers the tracks and starts them when isPlay was restored first.
 */
package muse.lapstudio.cc.muse;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public LinearLayout musicContent;
    private ImageView saveConfig_btn;
    private ImageView TimerClean;

    private ImageView mark_img;
    private FloatingActionsMenu multiple_actions;

    private ImageView action_quarter;
    private ImageView action_half;
    private ImageView action_hour;

    private Chronometer TimerText;
    private TextView Countdown_text;


    private ImageView play_btn;
    private ImageView music_stop;

    /**
     * Whether playback is on; saved in onSaveInstanceState so a recreated activity restarts it,
     * and read by onServiceConnected and by the countdown tick.
     */
    private boolean isPlay = false;
    /**
     * True while a countdown is shown; decides whether the TimerClean button resets the countdown
     * or zeroes the elapsed-time Chronometer.
     */
    private boolean isCountdown = false;
    /**
     * Length in seconds of the chosen countdown, kept so resetCountdown can restore
     * ConntDownSecondNow, the seconds still left.
     */
    private int ConntDownSecond = 0;
    private int ConntDownSecondNow = 0;

    private AssetManager assetManager;
    private ACache mACache;
    /**
     * The same MusicConfig objects are set as tags on each row's icon and seek bar, so edits made
     * through the views change this list, which saveConfig serializes.
     */
    private List<MusicConfig> MusicList;
    private MyService.MyBinder myBinder;
    private ServiceConnection connection;
    /**
     * elapsedRealtime at the last pause; it stays zero until the first pause, which makes
     * startMusic start the Chronometer from zero.
     */
    private long mRecordTime;
    private Context mContext;

    private InterstitialAd mInterstitialAd;

    /**
     * Countdown machinery: StartCountdown builds the Timer and TimerTask lazily and stopCoiuntdown
     * drops them, while the Handler, once built, is reused.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private Handler mTimerHandler;

    /**
     * Pads a number to at least two digits, so 5 formats as 05 and 125 as 125.
     */
    private static DecimalFormat df_date = new DecimalFormat("00");

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restart playback after the activity is recreated.
        outState.putBoolean("isPlay",isPlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        musicContent = (LinearLayout) findViewById(R.id.musicContent);
        saveConfig_btn = (ImageView) findViewById(R.id.saveConfig_btn);
        TimerClean = (ImageView) findViewById(R.id.TimerClean);
        mark_img = (ImageView) findViewById(R.id.mark_img);
        multiple_actions = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        action_quarter = (ImageView) findViewById(R.id.action_quarter);
        action_half = (ImageView) findViewById(R.id.action_half);
        action_hour = (ImageView) findViewById(R.id.action_hour);

        play_btn = (ImageView) findViewById(R.id.play_btn);
        music_stop = (ImageView) findViewById(R.id.music_stop);

        Countdown_text = (TextView) findViewById(R.id.Countdown_text);
        TimerText = (Chronometer) findViewById(R.id.TimerText);
        // Under an hour the Chronometer's own text is MM:SS, so the 00: prefix makes it read as
        // 00:MM:SS; startMusic compares against the resulting 00:00:00.
        TimerText.setFormat("00:%s");

        MusicList = new ArrayList<>();

        mACache = ACache.get(this);

        // Restores the saved track list under the same key saveConfig writes; a null result means
        // nothing usable was cached, and the defaults are built instead.
        JSONArray MusicConfigJson = JSONArray.parseArray(mACache.getAsString("MusicConfig"));

        if (MusicConfigJson != null) {
            MusicList = MusicConfigJson.toJavaList(MusicConfig.class);
        } else {
            // Defaults: only the first track starts switched on and every volume is 50; the list
            // is saved at once so later launches take the cached branch.
            MusicList.add(new MusicConfig(R.mipmap.chimes, R.mipmap.chimesdisabled, R.raw.chimes, "chimes", 1, 50));
            MusicList.add(new MusicConfig(R.mipmap.day, R.mipmap.daydisabled, R.raw.day, "day", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.farm, R.mipmap.farmdisabled, R.raw.farm, "farm", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.fire, R.mipmap.firedisabled, R.raw.fire, "fire", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.night, R.mipmap.nightdisabled, R.raw.night, "night", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.rain, R.mipmap.raindisabled, R.raw.rain, "rain", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.river, R.mipmap.riverdisabled, R.raw.river, "river", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.space, R.mipmap.spacedisabled, R.raw.space, "space", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.tea, R.mipmap.teadisabled, R.raw.tea, "tea", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.thunder, R.mipmap.thunderdisabled, R.raw.thunder, "thunder", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.train, R.mipmap.traindisabled, R.raw.train, "train", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.water, R.mipmap.waterdisabled, R.raw.water, "water", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.whale, R.mipmap.whaledisabled, R.raw.whale, "whale", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.wind, R.mipmap.winddisabled, R.raw.wind, "wind", 0, 50));
            MusicList.add(new MusicConfig(R.mipmap.yacht, R.mipmap.yachtdisabled, R.raw.yacht, "yacht", 0, 50));

            saveConfig();
        }

        for (final MusicConfig mc : MusicList) {
            // Each row is inflated from the same layout, so every icon shares the id item_icon and
            // onClick tells the tracks apart by their tags.
            LinearLayout item = (LinearLayout) View.inflate(MainActivity.this, R.layout.music_layout, null);
            ImageView item_icon = (ImageView) item.findViewById(R.id.item_icon);
            item_icon.setTag(mc);
            item_icon.setOnClickListener(MainActivity.this);
            SeekBar seekbar = (SeekBar) item.findViewById(R.id.item_seek);
            seekbar.setProgress(mc.getVolume());
            seekbar.setTag(mc);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Stores the new volume in the shared MusicConfig and sends it to the service,
                    // which divides by 100, so progress 50 becomes a player volume of 0.5.
                    MusicConfig TagMc = (MusicConfig) seekBar.getTag();
                    TagMc.setVolume(progress);
                    myBinder.changeMediaValume(TagMc.getRawID(), TagMc.getVolume());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Persists only when the drag ends, not on each progress step.
                    saveConfig();
                }
            });

            // isOpen 1 shows the enabled icon and a fully opaque seek bar; any other value shows
            // the disabled icon at half opacity.
            if (mc.getIsOpen() == 1) {
                item_icon.setImageResource(mc.getItemImageID());
                changeSeekBarColor(seekbar, true);
            } else {
                item_icon.setImageResource(mc.getItemImageID2());
                changeSeekBarColor(seekbar, false);
            }
            musicContent.addView(item);
        }

        // mark_img is an overlay shown only while the menu is open; a tap on it collapses the menu
        // in onClick.
        multiple_actions.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                mark_img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                mark_img.setVisibility(View.GONE);
            }
        });

        saveConfig_btn.setOnClickListener(this);
        TimerClean.setOnClickListener(MainActivity.this);
        action_quarter.setOnClickListener(MainActivity.this);
        action_half.setOnClickListener(MainActivity.this);
        action_hour.setOnClickListener(MainActivity.this);
        mark_img.setOnClickListener(MainActivity.this);
        play_btn.setOnClickListener(MainActivity.this);
        music_stop.setOnClickListener(MainActivity.this);

        CreateService();
        if(savedInstanceState != null && savedInstanceState.getBoolean("isPlay")){
            startMusic();
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.admod_appid));
        // Create an interstitial ad and request it.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // The loaded interstitial is shown later by pauseMusic.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Serializes the whole track list to JSON and stores it in the cache under MusicConfig, the
     * key onCreate reads at start-up.
     */
    public void saveConfig() {
        String JsonString = JSON.toJSONString(MusicList);
        ACache.get(MainActivity.this).put("MusicConfig", JsonString);
    }

    /**
     * Drops the M and H marks from the given text and shows it with a Chinese suffix saying
     * playback stops after that time.
     */
    private void showTimerToast(String TimerStr) {
        Toast.makeText(MainActivity.this, TimerStr.replace("M", "").replace("H", "") + "后停止播放", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a clock string from a second count: 45 gives 00:45 and 900 gives 15:00, and minutes
     * are not padded, so 300 gives 5:00. Hours are split out only above 60 minutes, so 3600 gives
     * 60:00 while 3661 gives 01:01:01, and days are prefixed only above 24 hours.
     */
    public static String formatSeconds(long seconds) {
        String timeStr = "00:" + df_date.format(seconds);

        if (seconds >= 60) {
            long second = seconds % 60;
            long min = (seconds / 60);
            timeStr = min + ":" + df_date.format(second);
            if (min > 60) {
                min = (seconds / 60) % 60;
                long hour = (seconds / 60) / 60;
                timeStr = df_date.format(hour) + ":" + df_date.format(min) + ":" + df_date.format(second);
                if (hour > 24) {
                    hour = ((seconds / 60) / 60) % 24;
                    long day = (seconds / 60) / 60 / 24;
                    timeStr = df_date.format(day) + ":" + df_date.format(hour) + ":" + df_date.format(min) + ":" + df_date.format(second);
                }
            }
        }

        return timeStr;
    }

    @Override
    public void onClick(View v) {
        // One listener serves every button and row icon; views are told apart by id and, for row
        // icons, by their MusicConfig tag.
        switch (v.getId()) {
            case R.id.TimerClean:
                //清空计时器
                if (isCountdown) {
                    resetCountdown();
                } else {
                    // Without a countdown the button zeroes the elapsed time by moving the base to
                    // now, and restarts the Chronometer only while playing, so a paused clock
                    // stays at zero.
                    TimerText.setBase(SystemClock.elapsedRealtime());
                    if (isPlay) {
                        TimerText.start();
                    }
                }
                break;
            case R.id.mark_img:
                //悬浮菜单的遮罩层，用来收起
                multiple_actions.collapse();
                break;
            case R.id.action_quarter:
                //选择15分钟定时
                multiple_actions.collapse();
                // 15 minutes is 900 seconds; the other options pass 1800 and 3600.
                StartCountdown(60 * 15);
                break;
            case R.id.action_half:
                //选择30分钟定时
                multiple_actions.collapse();
                StartCountdown(60 * 30);
                break;
            case R.id.action_hour:
                //选择60分钟定时
                multiple_actions.collapse();
                StartCountdown(60 * 60);
                break;
            case R.id.play_btn:
                //播放/暂停音频
                if (isPlay) {
                    pauseMusic();
                } else {
                    startMusic();
                }
                break;
            case R.id.music_stop:
                // Ends the countdown first, which shows the Chronometer again, then pauses
                // playback.
                stopCoiuntdown();
                pauseMusic();
                break;
            case R.id.saveConfig_btn:
                //保存配置按钮
                saveConfig();
                // The save button hides itself after one use.
                v.setVisibility(View.GONE);
                break;
            case R.id.item_icon:
                //播放列表点击图标，改变播放状态
                MusicConfig TagMc = (MusicConfig) v.getTag();
                // Flips the track's flag, dims or restores its seek bar found through the parent
                // row, swaps the icon, tells the service, then saves the new state.
                if (TagMc.getIsOpen() == 1) {
                    TagMc.setIsOpen(0);
                    changeSeekBarColor((SeekBar) ((ViewGroup) v.getParent()).findViewById(R.id.item_seek), false);
                    ((ImageView) v).setImageResource(TagMc.getItemImageID2());
                    myBinder.pauseMediaItem(TagMc.getRawID());
                } else {
                    TagMc.setIsOpen(1);
                    changeSeekBarColor((SeekBar) ((ViewGroup) v.getParent()).findViewById(R.id.item_seek), true);
                    ((ImageView) v).setImageResource(TagMc.getItemImageID());
                    myBinder.startMediaItem(TagMc.getRawID());
                }
                saveConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Starts or restarts a countdown of s seconds and swaps the Chronometer for the countdown
     * text. The Handler, task and Timer are each built only when null, so choosing a new length
     * while one runs just resets the counts on the existing one-second Timer.
     */
    public void StartCountdown(int s) {
        isCountdown = true;
        Countdown_text.setVisibility(View.VISIBLE);
        music_stop.setVisibility(View.VISIBLE);
        TimerText.setVisibility(View.INVISIBLE);
        ConntDownSecond = s;
        ConntDownSecondNow = s;
        Countdown_text.setText(formatSeconds(ConntDownSecondNow));
        if (mTimerHandler == null) {
            // Created on the main thread, so the Timer thread's messages are handled there and may
            // update views.
            mTimerHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    // Counts down only while playing, so paused time is not spent; at zero,
                    // playback pauses and the countdown ends. A 900-second countdown thus pauses
                    // on the tick after 900 playing ticks.
                    if (ConntDownSecondNow > 0) {
                        if (isPlay) {
                            ConntDownSecondNow--;
                            Countdown_text.setText(formatSeconds(ConntDownSecondNow));
                        }
                    } else {
                        pauseMusic();
                        stopCoiuntdown();
                    }
                    super.handleMessage(msg);
                }

            };
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                public void run() {
                    mTimerHandler.sendEmptyMessage(1);
                }
            };
        }

        if (mTimer == null) {
            mTimer = new Timer();
            // The first tick comes one second after scheduling, then one each second, on the
            // Timer's own thread.
            mTimer.schedule(mTimerTask, 1000, 1000);
        }
    }

    /**
     * Restores the full chosen length; the running Timer keeps ticking.
     */
    public void resetCountdown() {
        ConntDownSecondNow = ConntDownSecond;
        Countdown_text.setText(formatSeconds(ConntDownSecondNow));
    }

    /**
     * Hides the stop button and countdown text and shows the Chronometer again. Timer and task are
     * cancelled and set to null because cancelled ones cannot be scheduled again, so the next
     * StartCountdown must build new ones.
     */
    public void stopCoiuntdown() {
        music_stop.setVisibility(View.GONE);
        isCountdown = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        Countdown_text.setVisibility(View.INVISIBLE);
        TimerText.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the Chronometer and records when, so startMusic can skip the paused span; then pauses
     * every service player and shows the interstitial if one has loaded, requesting the next.
     */
    public void pauseMusic() {
        isPlay = false;
        TimerText.stop();
        mRecordTime = SystemClock.elapsedRealtime();
        play_btn.setImageResource(R.mipmap.play);
        myBinder.pauseMedia();

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    public void startMusic() {
        isPlay = true;
        // After a pause, moving the base forward by the paused time resumes the count where it
        // stopped: base 1000, paused at 1100 and resumed at 1130, becomes 1030, still showing 100.
        // Otherwise the count starts from zero.
        if (mRecordTime != 0 && !TimerText.getText().equals("00:00:00")) {
            TimerText.setBase(TimerText.getBase() + (SystemClock.elapsedRealtime() - mRecordTime));
        } else {
            TimerText.setBase(SystemClock.elapsedRealtime());
        }
        TimerText.start();
        play_btn.setImageResource(R.mipmap.pause);
        // A recreated activity gets here before the service connects; onServiceConnected then
        // starts the players.
        if (myBinder != null) {
            myBinder.startMedia();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_AUDIO_BECOMING_NOISY arrives when audio is about to move to the loudspeaker, such
        // as when headphones are unplugged; mReceiver then pauses playback.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mReceiver, filter);

    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the countdown's Timer thread, and lets go of the receiver, registered once for each
        // resume, and of the connection. The started service keeps playing.
        stopCoiuntdown();
        unregisterReceiver(mReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Only the alpha changes: 1 when the track is on, 0.5 when it is off.
     */
    public void changeSeekBarColor(SeekBar sb, boolean isOpen) {
        if (isOpen) {
            sb.setAlpha(1);
        } else {
            sb.setAlpha((float) 0.5);
        }
    }

    //内部广播接收器。
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))//连接断开
            {
                pauseMusic();
            }
        }
    };


    /**
     * The same intent starts the service and binds to it; BIND_AUTO_CREATE creates the service if
     * absent, and onServiceConnected later receives the binder.
     */
    private void CreateService() {
        //创建服务，新建connection对象
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Registers every track with its saved volume and on/off flag. addMedia skips ids
                // already present, so a reconnect does not create extra players. A recreated
                // activity that was playing starts the players here.
                myBinder = (MyService.MyBinder) service;
                for (MusicConfig mc : MusicList) {
                    myBinder.addMedia(mc.getRawID(), mc.getVolume(), (mc.getIsOpen() == 1));

                }
                if (isPlay) {
                    myBinder.startMedia();
                }
            }
        };
        Intent startIntent = new Intent(this, MyService.class);
        startService(startIntent);
        bindService(startIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first collapses an open floating menu; otherwise it goes to the two-press exit
        // check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (multiple_actions.isExpanded()) {
                multiple_actions.collapse();
                mark_img.setVisibility(View.GONE);
            } else {
                exit();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * True during the two seconds after a first back press.
     */
    private boolean isExit;

    /**
     * Receives the delayed message from exit and ends the window for a second press.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * A first press shows a prompt and arms isExit for 2000 ms; a second press inside that time
     * finishes the activity and ends the process with System.exit.
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(),"再按一次退出程序",Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }
}
