/*
 * Plays several looping tracks at once, one MediaPlayer per raw audio id, all driven through
 * MyBinder. Each entry's isOpen decides whether it joins playback, while the service-wide
 * isPlaying decides whether playback is on. startMedia starts only open, stopped players, and the
 * per-item calls start or pause a player right away only while isPlaying is true. Volumes of 0 to
 * 100 are scaled to 0.0 to 1.0, and onDestroy releases every player.
 */
package muse.lapstudio.cc.muse;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;

public class MyService extends Service {
    /**
     * Keyed by raw audio id; null until the first addMedia, and getMediaPlayer returns null until
     * then.
     */
    private HashMap<Integer, MediaConfig> mediaList;
    private MyBinder mBinder;
    /**
     * Application context set in onCreate, which MediaConfig uses to create players.
     */
    private Context mContext;

    public boolean isPlaying = false;

    /**
     * One binder for the service's lifetime, so every client gets the same instance from onBind.
     */
    public MyService() {
        mBinder = new MyBinder();
    }

    public class MediaConfig {
        public MediaPlayer mediaPlayer;
        public boolean isOpen;
        private boolean isFristMedia = true;

        public MediaConfig(boolean _isPlay, Integer rawID, Integer volume) {
            isOpen = _isPlay;
            // MediaPlayer.create returns a prepared player, so start can be called without a
            // separate prepare step.
            mediaPlayer = MediaPlayer.create(mContext, rawID);
            mediaPlayer.setLooping(true);
            setVolume(volume);
        }

        public void ChangeOpen(boolean state) {
            isOpen = state;
        }

        public void pause() {
            mediaPlayer.pause();
        }

        public void start() {
            if (isFristMedia) {
                mediaPlayer.start();
            } else {
                mediaPlayer.start();
            }
        }

        public void setVolume(Integer volume) {
            // Scales 0 to 100 down to a gain: 50 gives 0.5 on both channels.
            float mediaVolume = Float.valueOf(volume) / 100;
            mediaPlayer.setVolume(mediaVolume, mediaVolume);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Releasing a player also stops it, so no track keeps playing once the service is gone.
        if (mediaList != null) {
            for (MediaConfig mediaConfig : mediaList.values()) {
                mediaConfig.mediaPlayer.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    class MyBinder extends Binder {
        /**
         * Leaves each isOpen flag as it is, so a later startMedia resumes the same set of tracks.
         */
        public void pauseMedia() {
            isPlaying = false;
            for (Integer rawID : mediaList.keySet()) {
                MediaConfig mediaConfig = getMediaPlayer(rawID);
                if (mediaConfig.mediaPlayer.isPlaying()) {
                    mediaConfig.pause();
                }
            }
        }

        public void startMedia() {
            isPlaying = true;
            for (Integer rawID : mediaList.keySet()) {
                MediaConfig mediaConfig = getMediaPlayer(rawID);
                if (!mediaConfig.mediaPlayer.isPlaying() && mediaConfig.isOpen) {
                    mediaConfig.start();
                }
            }
        }

        public void pauseMediaItem(Integer rawID) {
            MediaConfig mediaConfig = getMediaPlayer(rawID);
            mediaConfig.isOpen = false;

            // Clearing isOpen alone keeps the track out of the next startMedia; the pause is
            // needed only while playback is on.
            if (mediaConfig.mediaPlayer.isPlaying() && isPlaying) {
                mediaConfig.pause();
            }
        }

        public void startMediaItem(Integer rawID) {
            MediaConfig mediaConfig = getMediaPlayer(rawID);
            mediaConfig.isOpen = true;
            if (!mediaConfig.mediaPlayer.isPlaying() && isPlaying) {
                mediaConfig.start();
            }
        }

        /**
         * For an id already present, the given volume and flag are ignored and the existing player
         * is kept.
         */
        public void addMedia(Integer rawID, Integer volume, boolean isPlay) {
            if (mediaList == null) {
                mediaList = new HashMap<Integer, MediaConfig>();
            }
            if (mediaList.get(rawID) == null) {
                mediaList.put(rawID, new MediaConfig(isPlay, rawID, volume));
            }
        }

        public void changeMediaValume(Integer rawID, Integer volume) {
            MediaConfig mediaConfig = getMediaPlayer(rawID);
            if (mediaConfig != null) {
                mediaConfig.setVolume(volume);
            }
        }

        public MediaConfig getMediaPlayer(Integer rawID) {
            return mediaList == null ? null : mediaList.get(rawID);
        }

    }
}
