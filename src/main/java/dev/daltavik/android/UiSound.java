package dev.daltavik.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface sounds: a short tick when the focus moves and a select blip on a press, both
 * made in code as soft sine tones. A sound the user picked replaces the select blip. Nothing
 * plays while Settings › UI sounds is off. Playback runs on its own "nx-sound" thread.
 */
final class UiSound {

    private UiSound() {}

    private static final int RATE = 44100;
    /** Picked sounds longer than this are refused: they would drag on every press. */
    private static final long MAX_US = 3_000_000L;
    /** Picked files larger than this are refused. */
    private static final long MAX_BYTES = 4L << 20;

    private static Handler worker;
    private static AudioTrack tickTone, selectTone;
    private static SoundPool pool;
    /** The loaded picked sound: its SoundPool id and the file stamp it was loaded from. */
    private static int ownId;
    private static String ownStamp;
    private static boolean ownReady;
    private static volatile boolean broken;
    private static long lastTick;

    /** The focus tick. */
    static void tick(Context c) {
        long now = SystemClock.uptimeMillis();
        // Holding a direction moves the focus fast; one tick per 35 ms is enough.
        if (now - lastTick < 35) return;
        lastTick = now;
        play(c, false);
    }

    /** The select sound: the user's own when one is set, else the built-in blip. */
    static void select(Context c) {
        play(c, true);
    }

    /** The file holding the user's sound (it exists only while one is set). */
    static File custom(Context c) {
        return new File(c.getApplicationContext().getFilesDir(), "ui_sound");
    }

    /**
     * Copies the sound at {@code uri} into the app as the user's select sound. Returns false,
     * keeping the sound before, when it cannot be read, is not audio, or is too long or large.
     */
    static boolean pick(Context c, Uri uri) {
        File target = custom(c);
        File temp = new File(target.getPath() + ".new");
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temp)) {
            if (in == null) return false;
            byte[] buf = new byte[16384];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > MAX_BYTES) throw new IOException("sound larger than " + MAX_BYTES + " bytes");
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("daltavik", "UI sound: cannot copy " + uri + ": " + e);
            temp.delete();
            return false;
        }
        if (!audio(temp) || !temp.renameTo(target)) {
            temp.delete();
            return false;
        }
        return true;
    }

    /** Back to the built-in sounds. */
    static void clearCustom(Context c) {
        custom(c).delete();
    }

    /** Whether {@code f} holds one short audio track. */
    private static boolean audio(File f) {
        MediaExtractor x = new MediaExtractor();
        try {
            x.setDataSource(f.getPath());
            for (int i = 0; i < x.getTrackCount(); i++) {
                MediaFormat m = x.getTrackFormat(i);
                String mime = m.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) continue;
                if (m.containsKey(MediaFormat.KEY_DURATION) && m.getLong(MediaFormat.KEY_DURATION) > MAX_US) {
                    Log.w("daltavik", "UI sound: " + f.getName() + " is longer than 3 s");
                    return false;
                }
                return true;
            }
            Log.w("daltavik", "UI sound: no audio track in the picked file");
            return false;
        } catch (IOException | RuntimeException e) {
            Log.w("daltavik", "UI sound: cannot read the picked file: " + e);
            return false;
        } finally {
            x.release();
        }
    }

    private static synchronized Handler worker() {
        if (worker == null) {
            HandlerThread t = new HandlerThread("nx-sound");
            t.start();
            worker = new Handler(t.getLooper());
        }
        return worker;
    }

    private static void play(Context c, boolean select) {
        if (!Prefs.uiSounds(c)) return;
        File own = select ? custom(c) : null;
        worker().post(() -> {
            try {
                if (own != null && own.isFile() && playOwn(own)) return;
            } catch (RuntimeException e) {
                Log.w("daltavik", "UI sound: the picked sound does not play: " + e);
            }
            if (!broken) try {
                builtIn(select);
            } catch (RuntimeException e) {
                // Without a working tone output the built-in sounds stay off for this run; the
                // user's own sound plays through its own player still.
                broken = true;
                Log.w("daltavik", "UI sound off: " + e);
            }
        });
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }

    /**
     * Plays the picked sound; false when it cannot (the built-in blip plays instead). A newly
     * picked file is loaded first and plays once loaded. Runs on the sound thread, which also
     * receives the pool's load callbacks.
     */
    private static boolean playOwn(File f) {
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes()).build();
            pool.setOnLoadCompleteListener((p, id, status) -> {
                if (id != ownId) return;
                ownReady = status == 0;
                if (ownReady) p.play(id, 0.8f, 0.8f, 1, 0, 1f);
                else builtIn(true);
            });
        }
        String stamp = f.length() + ":" + f.lastModified();
        if (!stamp.equals(ownStamp)) {
            if (ownId != 0) pool.unload(ownId);
            ownStamp = stamp;
            ownReady = false;
            ownId = pool.load(f.getPath(), 1);
            return ownId != 0;
        }
        return ownReady && pool.play(ownId, 0.8f, 0.8f, 1, 0, 1f) != 0;
    }

    private static void builtIn(boolean select) {
        AudioTrack t = select ? selectTone() : tickTone();
        if (t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) t.pause();
        t.stop();
        t.reloadStaticData();
        t.play();
    }

    private static AudioTrack tickTone() {
        if (tickTone == null) tickTone = tone(new float[]{2100f}, 0.018f, 0.16f, 170f);
        return tickTone;
    }

    private static AudioTrack selectTone() {
        // Two quick rising notes.
        if (selectTone == null) selectTone = tone(new float[]{880f, 1320f}, 0.075f, 0.22f, 38f);
        return selectTone;
    }

    /**
     * A static track of sine notes played one after the other over {@code seconds}, at
     * {@code level} of full scale, fading out at {@code decay} per second.
     */
    private static AudioTrack tone(float[] notes, float seconds, float level, float decay) {
        int n = Math.round(RATE * seconds);
        short[] pcm = new short[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            float freq = notes[Math.min(notes.length - 1, i * notes.length / n)];
            // The phase carries over between notes, so the change of pitch does not click.
            phase += 2 * Math.PI * freq / RATE;
            double attack = Math.min(1.0, i / (RATE * 0.002));
            double release = Math.min(1.0, (n - i) / (RATE * 0.004));
            double env = Math.exp(-t * decay) * attack * release;
            pcm[i] = (short) Math.round(Math.sin(phase) * env * level * Short.MAX_VALUE);
        }
        AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(attributes())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(n * 2)
                .build();
        t.write(pcm, 0, n);
        return t;
    }
}
