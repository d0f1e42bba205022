/*
 * Exercises VoiceCallHandler the way Dart would, through the voice_call method channel and the
 * voice_call_events stream of a freshly started MainActivity. Device supplies a microphone that
 * delivers numbered bytes at the real rate and a player that lasts a fixed time. A create listener
 * keeps every MediaPlayer shadow, and the event list mixes byte-array chunks with status strings.
 * Recording tests check the WAV header fields and compare every data byte against Device.sample at
 * its stream position. This proves nothing was dropped, repeated or restarted across a second
 * start, a quick re-record or disposal.
 */
package de.valrevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallHandlerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Everything sent on voice_call_events, in arrival order: byte-array chunks and status strings
     * mixed.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Every MediaPlayer shadow created during the test; index 0 is the first player the handler
     * made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> app;
    private DartExecutor dart;

    @Before
    public void startApp() {
        Device.install();
        // Registered before setup, so no player the handler creates is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = app.get().getFlutterEngine().getDartExecutor();
        dart.listen("voice_call_events", null, events::add);
    }

    @After
    public void endApp() {
        // Skipped when a test has already destroyed the activity itself, as the ending test does.
        if (!app.get().isDestroyed()) {
            app.pause().stop().destroy();
        }
    }

    private Answer call(String method, Object arguments) {
        Answer answer = new Answer();
        dart.invokeMethod("voice_call", method, arguments, answer);
        return answer;
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * chunks posted there arrive. On timeout it returns quietly and leaves the caller's assertions
     * to fail.
     */
    private void awaitChunks(int count) throws InterruptedException {
        for (int i = 0; i < 500 && chunks().size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only the byte-array events; status strings are skipped.
     */
    private List<byte[]> chunks() {
        List<byte[]> chunks = new ArrayList<>();
        for (Object event : events) {
            if (event instanceof byte[]) {
                chunks.add((byte[]) event);
            }
        }
        return chunks;
    }

    /**
     * Waits for two chunks beyond those already seen, then answers the path that stopRecording
     * returns.
     */
    private String record() throws InterruptedException {
        call("startRecording", null);
        awaitChunks(chunks().size() + 2);
        return (String) call("stopRecording", null).value;
    }

    /**
     * Sixty-four zero bytes, not a real WAV; the shadow player takes its length from Device rather
     * than from the file.
     */
    private File givenWav() throws Exception {
        File wav = new File(application.getCacheDir(), "given.wav");
        Files.write(wav.toPath(), new byte[64]);
        return wav;
    }

    /**
     * Advances the main looper's clock by the playback length, so the player's completion fires.
     */
    private void finishPlayback() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.PLAYBACK_MILLIS));
    }

    @Test
    public void checkPermissionAnswersGrantedOrDenied() {
        assertEquals("granted", call("checkPermission", null).value);
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The answer follows the current permission on every call, not a value cached from the
        // first check.
        assertEquals("denied", call("checkPermission", null).value);
    }

    @Test
    public void startRecordingWithoutThePermissionIsDenied() {
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("permission_denied", call("startRecording", null).errorCode);
    }

    @Test
    public void recordingStreamsChunksAndStopsIntoAWav() throws Exception {
        // Before any recording, the handler has no path to give.
        assertNull(call("getRecordingFilePath", null).value);
        assertNull(call("startRecording", null).errorCode);
        awaitChunks(1);
        // A second start while recording still answers success, and the byte checks below show the
        // recording continued unbroken.
        Answer second = call("startRecording", null);
        assertNull(second.errorCode);
        awaitChunks(3);
        String path = (String) call("stopRecording", null).value;
        // Delivers chunks still queued on the main looper at stop.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] wav = Files.readAllBytes(new File(path).toPath());
        // The WAV header is 44 bytes; everything after it is the PCM data.
        byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size counts everything after its own field: 36 header bytes plus the data. For
        // example, 16000 data bytes give 16036.
        assertEquals(pcm.length + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offset 22 is the channel count: mono.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate is 16000 samples per second times 2 bytes per mono sample, which gives 32000.
        assertEquals(32000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(pcm.length, header.getInt(40));
        // The read that the stop came in is written too.
        assertEquals(Device.delivered(), pcm.length);

        // One recording from the microphone's first sample on, across the second start.
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (byte[] chunk : chunks()) {
            streamed.write(chunk);
        }
        // Chunks still in flight at stop may not have arrived, so the streamed total can fall
        // short of the file but never exceed it.
        assertTrue(streamed.size() > 0 && streamed.size() <= pcm.length);
        // Each byte equals Device.sample at its index from 0, so the file begins at the
        // microphone's first byte. It also shows the second start neither restarted nor skipped
        // anything.
        for (int i = 0; i < pcm.length; i++) {
            assertEquals(Device.sample(i), pcm[i]);
        }
        // The streamed chunks, joined in order, are exactly the start of the file.
        assertArrayEquals(streamed.toByteArray(), Arrays.copyOf(pcm, streamed.size()));

        // No file of the same name ending in .pcm is left beside the WAV.
        assertFalse(new File(path.replace(".wav", ".pcm")).exists());
        assertEquals(path, call("getRecordingFilePath", null).value);
    }

    @Test
    public void recordingAgainRightAfterAStopKeepsTheNewRecordingWhole() throws Exception {
        // Data length of the first recording: file length minus the 44-byte header.
        long first = new File(record()).length() - 44;
        byte[] wav = Files.readAllBytes(new File(record()).toPath());
        // The second file holds exactly the bytes delivered after the first recording. For
        // example, with 20000 delivered in all and 8000 in the first, the second holds 12000.
        assertEquals(Device.delivered() - first, wav.length - 44);
        for (int i = 44; i < wav.length; i++) {
            // File byte i carries microphone position first + (i - 44), so the new recording
            // starts right where the first ended.
            assertEquals(Device.sample(first + i - 44), wav[i]);
        }
    }

    @Test
    public void stopRecordingAnswersNullWhenNotRecordingAndErrorWhenNothingWasRecorded() {
        // With no recording running, stop answers success with null rather than an error.
        assertNull(call("stopRecording", null).value);

        // Every read fails with ERROR_DEAD_OBJECT, so nothing is recorded and stop answers
        // recording_error.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        call("startRecording", null);
        assertEquals("recording_error", call("stopRecording", null).errorCode);
    }

    @Test
    public void playRecordingPlaysTheLastWavAndTellsItsEnd() throws Exception {
        // Before any recording there is nothing to play.
        assertEquals("no_recording", call("playRecording", null).errorCode);

        record();
        Answer answer = call("playRecording", null);
        assertNull(answer.errorCode);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        finishPlayback();
        // The end of playback arrives as the string event playback_completed, after any chunks.
        assertEquals("playback_completed", events.get(events.size() - 1));
    }

    @Test
    public void startPlaybackPlaysAGivenFileAndChecksItsArguments() throws Exception {
        // A bare string instead of a map is refused, and so is a map without filePath.
        assertEquals("invalid_arguments", call("startPlayback", "given.wav").errorCode);
        assertEquals("invalid_arguments", call("startPlayback", Collections.emptyMap()).errorCode);
        // A missing file is refused before any player is created, as the next check confirms.
        assertEquals("file_not_found", call("startPlayback", Collections.singletonMap("filePath", "/no/such.wav")).errorCode);
        assertTrue(players.isEmpty());

        assertNull(call("startPlayback", Collections.singletonMap("filePath", givenWav().getPath())).errorCode);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void stopPlaybackStopsThePlayer() throws Exception {
        call("startPlayback", Collections.singletonMap("filePath", givenWav().getPath()));
        call("stopPlayback", null);
        // END is the state after release, so stopping also releases the player rather than only
        // halting it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void setVolumeClampsAndTakesOnlyADouble() throws Exception {
        call("startPlayback", Collections.singletonMap("filePath", givenWav().getPath()));
        // 1.5 is clamped to 1.0.
        call("setVolume", Collections.singletonMap("volume", 1.5));
        assertEquals(1.0f, players.get(0).getLeftVolume(), 0f);
        // An Integer volume is refused; only a Double is taken.
        assertEquals("invalid_arguments", call("setVolume", Collections.singletonMap("volume", 1)).errorCode);
    }

    @Test
    public void cancelledSinkGetsNoMoreEvents() throws Exception {
        // After the cancel, the completion of this playback must not reach the old sink.
        dart.cancel("voice_call_events", null);
        call("startPlayback", Collections.singletonMap("filePath", givenWav().getPath()));
        finishPlayback();
        assertTrue(events.isEmpty());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // hangUp is not handled on voice_call.
        assertTrue(call("hangUp", null).notImplemented);
    }

    @Test
    public void endingTheActivityReleasesPlayerAndMicrophoneAndRestoresTheAudioMode() throws Exception {
        AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        call("startPlayback", Collections.singletonMap("filePath", givenWav().getPath()));
        call("startRecording", null);
        // Recording switches the audio mode to MODE_IN_COMMUNICATION; ending the activity must
        // restore MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        awaitChunks(1);

        // Runs MainActivity.onDestroy, which disposes the handler while both the player and the
        // microphone are busy.
        app.pause().stop().destroy();

        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        // Device keeps the last AudioRecord opened, so this checks that the handler's microphone
        // was stopped.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, Device.microphoneUser.getRecordingState());
        File[] recorded = new File(application.getCacheDir(), "voice_recordings").listFiles();
        // The first file listed holds as many bytes as the microphone delivered, so the read in
        // progress at disposal was kept.
        assertEquals(Device.delivered(), recorded[0].length());
    }
}
