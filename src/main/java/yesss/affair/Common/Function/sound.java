/*
 * Plays the app's short feedback sounds and its alarm bells. An instance preloads five raw clips
 * into a SoundPool keyed 1 to 5 and plays them by key; the error sound also vibrates the device
 * for 100 ms through the activity. The static PlayRing builds a MediaPlayer for a bell type and
 * replays it from its completion listener, vibrating on each play. Its repeat counter and context
 * are static fields shared by every call, so a newer call overwrites the values that an earlier
 * player's listener reads.
 */
package yesss.affair.Common.Function;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.IOException;
import java.util.HashMap;

import yesss.affair.R;

public class sound {
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundmap;
    private Activity currentActivity;

    public sound(Activity currentAct) {
        currentActivity = currentAct;
        // At most three clips sound at once; the last argument is the sample-rate quality, left at
        // the default 0.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundmap = new HashMap<Integer, Integer>();
        // load returns a sound ID at once while decoding goes on in the background, so a play
        // right after construction may be silent.
        soundmap.put(1, soundPool.load(currentAct, R.raw.beep, 1));
        soundmap.put(2, soundPool.load(currentAct, R.raw.success, 1));
        soundmap.put(3, soundPool.load(currentAct, R.raw.yes, 1));
        soundmap.put(4, soundPool.load(currentAct, R.raw.abnormal, 1));
        soundmap.put(5, soundPool.load(currentAct, R.raw.error, 1));
    }

    /**
     * 播放自定义的4种声音
     */
    public void playAlertSound() {
        // Arguments are full left and right volume, lowest priority, no loop and normal rate.
        soundPool.play(soundmap.get(4), 1, 1, 0, 0, 1);
    }

    public void playErrorSound() {
        soundPool.play(soundmap.get(5), 1, 1, 0, 0, 1);
        Vibrate(currentActivity, 100);
    }

    public void playSuccessSound() {
        soundPool.play(soundmap.get(2), 1, 1, 0, 0, 1);
    }

    public void playtest(int index) {
        // Only keys 1 to 5 exist; any other index makes get return null, and unboxing that throws
        // NullPointerException.
        soundPool.play(soundmap.get(index), 1, 1, 0, 0, 1);
    }

    private static int soundCount;
    private static Context currentContext;

    /**
     * 按铃声类型播放应用内的铃声，每次响起时震动
     *
     * @param bellTypeIndex 铃声类型
     */
    public static void PlayRing(Context currContext, int bellTypeIndex) {
        try {
            currentContext = currContext;
            final MediaPlayer mp;
            // Each type sets how many times its clip plays in total, e.g. type 1 plays bell_0
            // three times; unknown types play the yes clip once.
            switch (bellTypeIndex) {
                case 1:
                    soundCount = 3;
                    mp = MediaPlayer.create(currContext, R.raw.bell_0);
                    break;
                case 2:
                    soundCount = 2;
                    mp = MediaPlayer.create(currContext, R.raw.bell_1);
                    break;
                case 3:
                    soundCount = 1;
                    mp = MediaPlayer.create(currContext, R.raw.bell_2);
                    break;
                case 4:
                    soundCount = 3;
                    mp = MediaPlayer.create(currContext, R.raw.bell_justhour);
                    break;
                default:
                    soundCount = 1;
                    mp = MediaPlayer.create(currContext, R.raw.yes);
                    break;
            }
            // create hands back an already prepared player; after stop, prepare must run before
            // start, as it does below.
            mp.stop();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // For a count of 3, the first completion leaves 2 and replays, the second
                    // leaves 1 and replays, and the third reaches 0 and releases, giving three
                    // plays and three vibrations.
                    soundCount--;
                    if (soundCount <= 0) {
                        mediaPlayer.release();
                    } else {
                        mediaPlayer.start();

                        ((Vibrator) currentContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                    }
                }
            });
            mp.prepare();
            mp.start();

            ((Vibrator) currContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        } catch (IOException ex) {

        }
    }

    /**
     * 震动时长
     *
     * @param act          所位于的activity
     * @param milliseconds 震动时长
     */
    public static void Vibrate(Activity act, long milliseconds) {
        Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
}
