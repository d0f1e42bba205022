package de.valrevan.app;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's part that Robolectric leaves out: a microphone whose 16 kHz 16-bit mono samples come
 * at the real rate, and a media player that knows how long each file plays.
 */
public final class Device {
    public static final int PLAYBACK_MILLIS = 500;
    private static final int BYTES_PER_SECOND = 16000 * 2;
    private static final AtomicLong position = new AtomicLong();
    /** The AudioRecord that last opened the microphone. */
    public static volatile AudioRecord microphoneUser;

    /** The byte at the given position of the microphone's stream. */
    public static byte sample(long position) {
        return (byte) (position * 7 + 3);
    }

    /** How many bytes the microphone has handed out, a read counting from its start. */
    public static long delivered() {
        return position.get();
    }

    public static void install() {
        position.set(0);
        ShadowAudioRecord.setSourceProvider(record -> {
            microphoneUser = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    long start = position.getAndAdd(sizeInBytes);
                    try {
                        Thread.sleep(sizeInBytes * 1000L / BYTES_PER_SECOND);
                    } catch (InterruptedException e) {
                        return AudioRecord.ERROR_DEAD_OBJECT;
                    }
                    for (int i = 0; i < sizeInBytes; i++) {
                        audioData[offsetInBytes + i] = sample(start + i);
                    }
                    return sizeInBytes;
                }
            };
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(PLAYBACK_MILLIS, 0));
    }
}
