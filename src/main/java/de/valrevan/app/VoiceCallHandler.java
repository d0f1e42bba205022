package de.valrevan.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Handles native voice call functionality including recording and playback.
 */
public class VoiceCallHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private static final String TAG = "VoiceCallHandler";

    // Audio recording parameters
    private static final int SAMPLE_RATE = 16000; // 16kHz
    private static final int CHANNELS = 1;        // Mono
    private static final int AUDIO_FORMAT =
            AudioFormat.ENCODING_PCM_16BIT;     // 16-bit PCM
    /**
     * This minimum size is used for the AudioRecord buffer, for each read and for the copy buffer
     * in the WAV conversion.
     */
    private static final int BUFFER_SIZE =
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AUDIO_FORMAT);

    // Android context
    private final Context context;

    // Recording related
    private MediaRecorder mediaRecorder;
    private File recordingFile;
    /**
     * The flag is written on the platform thread and read by the executor's stream loop.
     */
    private volatile boolean isRecording = false;

    // Playback related
    private MediaPlayer mediaPlayer;
    private File playbackFile;
    private boolean isPlaying = false;

    // Raw audio recording
    private AudioRecord audioRecord;
    private FileOutputStream audioOutputStream;
    private byte[] audioBuffer;

    // Executor for background tasks
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // The running stream loop, which stopRecording and dispose wait for
    private Future<?> recordingTask;

    // Handler for posting to main thread
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // EventChannel sink for sending audio data to Flutter
    private EventChannel.EventSink eventSink;

    // Audio enhancement effects
    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;
    private NoiseSuppressor noiseSuppressor;

    // Audio session ID for consistent effect source
    private int sharedAudioSessionId = 0;

    public VoiceCallHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every branch completes result exactly once, including unknown methods, which get
        // notImplemented.
        switch (call.method) {
            case "startPlayback":
                if (call.arguments instanceof Map) {
                    Map<?, ?> args = (Map<?, ?>) call.arguments;
                    String filePath = (String) args.get("filePath");
                    // A missing or null filePath is rejected before any playback state is touched.
                    if (filePath != null) {
                        playFileFromPath(filePath, result);
                    } else {
                        result.error("invalid_arguments", "Missing filePath argument", null);
                    }
                } else {
                    result.error("invalid_arguments", "Arguments must be a Map", null);
                }
                break;

            case "setVolume":
                if (call.arguments instanceof Map) {
                    Object volume = ((Map<?, ?>) call.arguments).get("volume");
                    // Only a Double is accepted, so an integer volume such as 1 sent from Dart is
                    // rejected.
                    if (volume instanceof Double) {
                        setVolume((Double) volume, result);
                    } else {
                        result.error("invalid_arguments", "Volume must be a number", null);
                    }
                } else {
                    result.error("invalid_arguments", "Arguments must be a Map", null);
                }
                break;

            case "startRecording":
                startRecording(result);
                break;

            case "stopRecording":
                stopRecording(result);
                break;

            case "playRecording":
                playRecording(result);
                break;

            case "stopPlayback":
                stopPlayback();
                result.success(null);
                break;

            case "getRecordingFilePath":
                result.success(getRecordingFilePath());
                break;

            case "checkPermission":
                result.success(checkPermission());
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * EventChannel.StreamHandler for real-time audio data streaming
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // One sink carries both raw audio byte arrays from recording and playback completion
        // strings.
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    /**
     * Start raw audio recording for real-time streaming.
     */
    private void startRecording(MethodChannel.Result result) {
        // A second start while recording reports success and leaves the running recording
        // untouched.
        if (isRecording) {
            Log.d(TAG, "Already recording");
            result.success(null);
            return;
        }

        // Check permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            result.error("permission_denied", "Recording permission not granted", null);
            return;
        }

        try {
            // Prepare directory and file
            File directory = new File(context.getCacheDir(), "voice_recordings");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // A timestamp in the name gives each recording its own file in the cache directory.
            recordingFile = new File(directory, "recording_" + System.currentTimeMillis() + ".pcm");
            Log.d(TAG, "Recording to file: " + recordingFile.getAbsolutePath());

            // Create output streams
            try {
                audioOutputStream = new FileOutputStream(recordingFile);
            } catch (IOException e) {
                Log.e(TAG, "Failed to create output stream", e);
                result.error("io_error", "Failed to create output file: " + e.getMessage(), null);
                return;
            }

            // Setup audio recording
            setupAudioForRecording();

            // Construction can fail without throwing, so the state is checked before recording
            // starts.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
                releaseAudioEnhancements();
                audioOutputStream.close();
                audioOutputStream = null;
                result.error("audio_error", "Failed to initialize AudioRecord", null);
                return;
            }

            // Start recording
            audioRecord.startRecording();
            // The flag is set before the worker is queued because the worker loop exits at once
            // when it is false.
            isRecording = true;

            // Start background thread for processing
            recordingTask = executor.submit(this::processAudioStreamAndWriteToFile);

            result.success(null);

        } catch (Exception e) {
            Log.e(TAG, "Error starting recording", e);
            result.error("recording_error", "Failed to start recording: " + e.getMessage(), null);
        }
    }

    /**
     * Setup audio recording with audio enhancements
     */
    private void setupAudioForRecording() {
        // Set audio mode for voice processing
        setAudioModeForVoiceProcessing();

        // Create AudioRecord with optimized configuration
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AUDIO_FORMAT)
                        .build();

                audioRecord = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(BUFFER_SIZE)
                        .build();

                // Get session ID for audio effects
                sharedAudioSessionId = audioRecord.getAudioSessionId();
                Log.d(TAG, "Created AudioRecord with session ID: " + sharedAudioSessionId);

                // Set up audio effects based on available processing on the device
                applyAudioEnhancements(sharedAudioSessionId);
            } else {
                audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AUDIO_FORMAT,
                    BUFFER_SIZE
                );

                // Get session ID for audio effects
                sharedAudioSessionId = audioRecord.getAudioSessionId();
                Log.d(TAG, "Created AudioRecord with session ID: " + sharedAudioSessionId);

                // Set up audio effects based on available processing on the device
                applyAudioEnhancements(sharedAudioSessionId);
            }
        } catch (Exception e) {
            // Any exception in the builder path falls back to the plain constructor with the same
            // parameters.
            Log.e(TAG, "Error setting up AudioRecord", e);

            // Fallback to basic AudioRecord
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AUDIO_FORMAT,
                BUFFER_SIZE
            );

            // Get session ID for audio effects
            sharedAudioSessionId = audioRecord.getAudioSessionId();
            Log.d(TAG, "Created AudioRecord with fallback session ID: " + sharedAudioSessionId);

            // Set up audio effects based on available processing on the device
            applyAudioEnhancements(sharedAudioSessionId);
        }
    }

    /**
     * Apply audio enhancements to the recording session.
     */
    private void applyAudioEnhancements(int audioSessionId) {
        // Release any existing effects first
        releaseAudioEnhancements();

        // Apply echo canceler if available
        if (AcousticEchoCanceler.isAvailable()) {
            // create may return null even when isAvailable() is true, so every effect is
            // null-checked before it is enabled.
            echoCanceler = AcousticEchoCanceler.create(audioSessionId);
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
                Log.d(TAG, "Acoustic Echo Canceler enabled for session: " + audioSessionId);
            }
        }

        // Apply automatic gain control if available
        if (AutomaticGainControl.isAvailable()) {
            gainControl = AutomaticGainControl.create(audioSessionId);
            if (gainControl != null) {
                gainControl.setEnabled(true);
                Log.d(TAG, "Automatic Gain Control enabled for session: " + audioSessionId);
            }
        }

        // Apply noise suppressor if available
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
                Log.d(TAG, "Noise Suppressor enabled for session: " + audioSessionId);
            }
        }
    }

    /**
     * Writes a WAV file header to the output stream.
     * 
     * File Header Structure:
     * - "RIFF" chunk descriptor (4 bytes, ASCII)
     * - Chunk size (4 bytes, little-endian, RIFF size)
     * - "WAVE" format (4 bytes, ASCII)
     * - "fmt " subchunk (4 bytes, ASCII, ends with a space)
     * - Subchunk size (4 bytes, little-endian)
     * - Audio format (2 bytes, little-endian, 1 = PCM)
     * - Number of channels (2 bytes, little-endian)
     * - Sample rate (4 bytes, little-endian)
     * - Byte rate (4 bytes, little-endian)
     * - Block align (2 bytes, little-endian)
     * - Bits per sample (2 bytes, little-endian)
     * - "data" subchunk (4 bytes, ASCII)
     * - Data size (4 bytes, little-endian)
     */
    private void writeWavHeader(FileOutputStream out, long chunkSize, long byteRate, File pcmFile) throws IOException {
        // The data size field is filled from pcmFile.length() further down.
        
        // Create header byte array
        byte[] header = new byte[44]; // WAV header is 44 bytes
        
        // RIFF chunk descriptor
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        
        // File size (minus 8 bytes)
        header[4] = (byte)(chunkSize & 0xff);
        header[5] = (byte)((chunkSize >> 8) & 0xff);
        header[6] = (byte)((chunkSize >> 16) & 0xff);
        header[7] = (byte)((chunkSize >> 24) & 0xff);
        
        // WAVE format
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        
        // "fmt " sub-chunk
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        
        // Subchunk1Size (16 for PCM)
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        
        // AudioFormat (1 for PCM)
        header[20] = 1;
        header[21] = 0;
        
        // NumChannels (1 for mono)
        header[22] = CHANNELS;
        header[23] = 0;
        
        // SampleRate
        header[24] = (byte)(SAMPLE_RATE & 0xff);
        header[25] = (byte)((SAMPLE_RATE >> 8) & 0xff);
        header[26] = (byte)((SAMPLE_RATE >> 16) & 0xff);
        header[27] = (byte)((SAMPLE_RATE >> 24) & 0xff);
        
        // ByteRate = SampleRate * NumChannels * BitsPerSample/8
        header[28] = (byte)(byteRate & 0xff);
        header[29] = (byte)((byteRate >> 8) & 0xff);
        header[30] = (byte)((byteRate >> 16) & 0xff);
        header[31] = (byte)((byteRate >> 24) & 0xff);
        
        // BlockAlign = NumChannels * BitsPerSample/8
        header[32] = CHANNELS * 16 / 8;
        header[33] = 0;
        
        // BitsPerSample
        header[34] = 16; // 16-bit
        header[35] = 0;
        
        // Data sub-chunk
        header[36] = 'd'; // 'data'
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        
        // Data size
        header[40] = (byte)(pcmFile.length() & 0xff);
        header[41] = (byte)((pcmFile.length() >> 8) & 0xff);
        header[42] = (byte)((pcmFile.length() >> 16) & 0xff);
        header[43] = (byte)((pcmFile.length() >> 24) & 0xff);
        
        // Write header
        out.write(header);
    }

    /**
     * Converts PCM file to WAV file format for playback.
     * 
     *  - RIFF: ASCII "RIFF" chunk descriptor (4 bytes)
     *  - Size: 4-byte little-endian size of rest of chunk
     *  - WAVE: ASCII "WAVE" chunk descriptor
     *  - fmt : "fmt " sub-chunk with format info
     *  - data: "data" sub-chunk with audio data
     */
    private File convertPcmToWav(File pcmFile) {
        try {
            // The WAV file goes in the same directory as the PCM file. Files named by
            // startRecording contain ".pcm" only as their extension.
            File wavFile = new File(pcmFile.getParent(), pcmFile.getName().replace(".pcm", ".wav"));
            long dataSize = pcmFile.length();
            
            Log.d(TAG, "Converting PCM to WAV - PCM file length: " + dataSize + " bytes");
            
            long totalBytesWritten = 0;
            try (FileOutputStream out = new FileOutputStream(wavFile)) {
                // Write WAV header; RIFF chunk size is the data size plus the remaining 36 header bytes
                writeWavHeader(out, dataSize + 36, SAMPLE_RATE * CHANNELS * 16 / 8, pcmFile);

                // Copy PCM data
                try (FileInputStream in = new FileInputStream(pcmFile)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;

                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        totalBytesWritten += read;
                    }
                }
            }

            Log.d(TAG, "Successfully converted PCM to WAV: " + wavFile.getAbsolutePath() + ", Total bytes written: " + totalBytesWritten + ", WAV file size: " + wavFile.length());
            return wavFile;
        } catch (IOException e) {
            Log.e(TAG, "Error converting PCM to WAV", e);
            // A null return makes stopRecording report conversion_error and keep the PCM file.
            return null;
        }
    }

    /**
     * Processes PCM audio data during recording and writes it to a file.
     * Also sends audio data to Flutter via EventChannel.
     */
    private void processAudioStreamAndWriteToFile() {
        try {
            if (audioBuffer == null) {
                audioBuffer = new byte[BUFFER_SIZE];
            }

            // The loop exits when stopRecording clears isRecording or when one of the three listed
            // error codes is returned. A read of zero bytes writes nothing and the loop reads
            // again.
            while (isRecording) {
                int readBytes = audioRecord.read(audioBuffer, 0, BUFFER_SIZE);

                if (readBytes > 0) {
                    // Write to file
                    audioOutputStream.write(audioBuffer, 0, readBytes);

                    // Send to Flutter if we have a listener
                    if (eventSink != null) {
                        // Create a copy to avoid buffer reuse issues
                        final byte[] audioData = new byte[readBytes];
                        System.arraycopy(audioBuffer, 0, audioData, 0, readBytes);

                        // Send to main thread
                        mainHandler.post(() -> {
                            // The sink is read again on the main thread because onCancel may have
                            // cleared it after the check on the worker thread.
                            EventChannel.EventSink sink = eventSink;
                            if (sink != null) {
                                sink.success(audioData);
                            }
                        });
                    }
                } else if (readBytes == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e(TAG, "Error reading audio data: ERROR_INVALID_OPERATION");
                    break;
                } else if (readBytes == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "Error reading audio data: ERROR_BAD_VALUE");
                    break;
                } else if (readBytes == AudioRecord.ERROR_DEAD_OBJECT) {
                    Log.e(TAG, "Error reading audio data: ERROR_DEAD_OBJECT");
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing audio stream", e);
        } finally {
            try {
                if (audioOutputStream != null) {
                    audioOutputStream.close();
                    audioOutputStream = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing output stream", e);
            }
        }
    }

    /**
     * Stop recording and return the path to the recorded file.
     */
    private void stopRecording(MethodChannel.Result result) {
        if (!isRecording) {
            Log.d(TAG, "Not recording");
            result.success(null);
            return;
        }

        try {
            // This is cleared first so the worker loop stops reading, and the worker is waited for
            // so its last read is written and its stream closed before the AudioRecord is stopped
            // and released.
            isRecording = false;
            recordingTask.get();

            // Stop audio recording
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping AudioRecord", e);
                } finally {
                    // The release sits in finally so the recorder is freed even when stop()
                    // throws.
                    audioRecord.release();
                    audioRecord = null;
                }
            }

            // Close file stream
            if (audioOutputStream != null) {
                try {
                    audioOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing output stream", e);
                } finally {
                    audioOutputStream = null;
                }
            }

            // Release audio enhancements
            releaseAudioEnhancements();

            // Convert PCM to WAV data
            if (recordingFile != null && recordingFile.exists() && recordingFile.length() > 0) {
                File wavFile = convertPcmToWav(recordingFile);
                if (wavFile != null) {
                    // Replace the PCM file with the WAV version
                    recordingFile.delete(); // Delete the PCM file
                    recordingFile = wavFile; // Use the WAV file
                    playbackFile = wavFile;

                    // Return the path to Flutter
                    result.success(wavFile.getAbsolutePath());
                } else {
                    result.error("conversion_error", "Failed to convert PCM to WAV", null);
                }
            } else {
                Log.w(TAG, "Recording file is empty or doesn't exist");
                result.error("recording_error", "Recording file is empty or doesn't exist", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping recording", e);
            result.error("recording_error", "Failed to stop recording: " + e.getMessage(), null);
        }
    }

    /**
     * Play the recorded audio.
     */
    private void playRecording(MethodChannel.Result result) {
        try {
            if (isPlaying) {
                stopPlayback();
            }

            if (playbackFile == null || !playbackFile.exists()) {
                result.error("no_recording", "No recording found to play", null);
                return;
            }

            // Log file details to help diagnose playback issues
            Log.d(TAG, "Attempting to play file: " + playbackFile.getAbsolutePath() + ", File size: " + playbackFile.length() + " bytes");

            // Set audio mode back to normal for playback
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Recording switched the device to MODE_IN_COMMUNICATION, so normal mode is restored
            // before playback.
            audioManager.setMode(AudioManager.MODE_NORMAL);

            mediaPlayer = new MediaPlayer();

            // Share audio session with MediaPlayer if we have an active session
            if (sharedAudioSessionId != 0) {
                mediaPlayer.setAudioSessionId(sharedAudioSessionId);
                Log.d(TAG, "MediaPlayer using shared audio session ID: " + sharedAudioSessionId);
            }

            mediaPlayer.setDataSource(playbackFile.getAbsolutePath());
            Log.d(TAG, "MediaPlayer data source set, preparing...");

            // prepare() is synchronous, so start() below runs only on a ready player.
            mediaPlayer.prepare();
            Log.d(TAG, "MediaPlayer prepared successfully");

            // The listener is set before start(). Its "playback_completed" string goes through the
            // same sink as the byte[] audio chunks, so listeners must check the event type.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                releasePlayer();

                // Notify Flutter about completion if needed
                if (eventSink != null) {
                    eventSink.success("playback_completed");
                }
            });

            mediaPlayer.start();
            isPlaying = true;

            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "Error playing recording", e);
            // The half-built player is released so a failed call leaves mediaPlayer null.
            releasePlayer();
            result.error("playback_error", "Failed to play recording: " + e.getMessage(), null);
        }
    }

    /**
     * Stop playback.
     */
    private void stopPlayback() {
        releasePlayer();
        isPlaying = false;
        Log.d(TAG, "Playback stopped");
    }

    /**
     * Release MediaPlayer resources.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                // Exceptions from stop or release are swallowed. The field is still cleared, so
                // later calls build a new player.
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                // Ignore errors during stop/release
            }
            mediaPlayer = null;
        }
    }

    /**
     * Get the path to the current recording file.
     */
    private String getRecordingFilePath() {
        // Only a WAV produced by stopRecording is reported. Raw PCM while recording never appears
        // here.
        if (playbackFile != null && playbackFile.exists()) {
            long fileSize = playbackFile.length();
            Log.d(TAG, "Recording file size: " + fileSize + " bytes");

            // Log warning if file is suspiciously small
            if (fileSize < 1000) {
                Log.w(TAG, "WARNING: File size is very small, might not contain audio data");
            }

            Log.d(TAG, "Recording file path: " + playbackFile.getAbsolutePath());
            return playbackFile.getAbsolutePath();
        }
        Log.d(TAG, "No recording file found");
        return null;
    }

    /**
     * Check if recording permission is granted.
     */
    private String checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Flutter receives one of the two strings "granted" or "denied", not a boolean.
            return "granted";
        }
        return "denied";
    }

    /**
     * Set audio mode for voice processing
     */
    private void setAudioModeForVoiceProcessing() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Set mode to communication for enhanced voice processing
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // Create audio focus request
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> {
                        // Focus changes are not handled
                    })
                    .build();

            // Request focus
            int result = audioManager.requestAudioFocus(focusRequest);
            // The focus result is only logged. Recording goes ahead even when focus is refused.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "Audio focus request granted");
            } else {
                Log.w(TAG, "Audio focus request failed");
            }

            Log.d(TAG, "Audio mode set to MODE_IN_COMMUNICATION");
        } catch (Exception e) {
            Log.e(TAG, "Error setting audio mode", e);
        }
    }

    /**
     * Release audio enhancements
     */
    private void releaseAudioEnhancements() {
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }

        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }

        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    /**
     * Clean up resources.
     */
    public void dispose() {
        try {
            if (isRecording) {
                isRecording = false;
                recordingTask.get();
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception e) {
                        // Ignore errors
                    }
                    audioRecord.release();
                    audioRecord = null;
                }

                // Release audio enhancements
                releaseAudioEnhancements();
            }

            if (isPlaying) {
                stopPlayback();
            }

            // Reset audio mode and handle deprecated methods with compatibility
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);

                // clearCommunicationDevice exists only from Android 12. Older versions and
                // failures fall back to turning off the speakerphone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // For Android 12+, use non-deprecated method
                    try {
                        // Clear any communication devices
                        audioManager.clearCommunicationDevice();
                    } catch (Exception e) {
                        // Fallback if clearCommunicationDevice fails
                        Log.w(TAG, "Failed to clear communication device, falling back to deprecated method", e);
                        audioManager.setSpeakerphoneOn(false);
                    }
                } else {
                    // For older Android versions, use deprecated method
                    audioManager.setSpeakerphoneOn(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error resetting audio mode", e);
            }

            // shutdown() lets a running or queued stream task finish, and the handler cannot start
            // another recording afterwards.
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }

            Log.d(TAG, "VoiceCallHandler disposed");
        } catch (Exception e) {
            Log.e(TAG, "Error disposing VoiceCallHandler", e);
        }
    }

    /**
     * Play the audio file from a given file path.
     */
    private void playFileFromPath(String filePath, MethodChannel.Result result) {
        try {
            if (isPlaying) {
                stopPlayback();
            }

            File file = new File(filePath);
            if (!file.exists()) {
                result.error("file_not_found", "No file found at path: " + filePath, null);
                return;
            }

            Log.d(TAG, "Attempting to play file: " + file.getAbsolutePath() + ", File size: " + file.length() + " bytes");

            // Set audio mode back to normal for playback
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            mediaPlayer = new MediaPlayer();

            // Share audio session with MediaPlayer if we have an active session
            if (sharedAudioSessionId != 0) {
                mediaPlayer.setAudioSessionId(sharedAudioSessionId);
                Log.d(TAG, "MediaPlayer using shared audio session ID: " + sharedAudioSessionId);
            }

            mediaPlayer.setDataSource(file.getAbsolutePath());
            Log.d(TAG, "MediaPlayer data source set, preparing...");

            mediaPlayer.prepare();
            Log.d(TAG, "MediaPlayer prepared successfully");

            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                releasePlayer();

                // Notify Flutter about completion if needed
                if (eventSink != null) {
                    eventSink.success("playback_completed");
                }
            });

            mediaPlayer.start();
            isPlaying = true;

            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "Error playing file", e);
            releasePlayer();
            result.error("playback_error", "Failed to play file: " + e.getMessage(), null);
        }
    }

    /**
     * Set volume for the audio player.
     */
    private void setVolume(double volume, MethodChannel.Result result) {
        try {
            float volumeFloat = (float) volume;
            // The value is clamped to [0, 1], e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
            volumeFloat = Math.max(0, Math.min(1, volumeFloat));

            // Only the current player is changed. A player created later starts at its default
            // volume, and success is returned even when no player exists.
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volumeFloat, volumeFloat);
            }

            Log.d(TAG, "Volume set to: " + volumeFloat);
            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "Error setting volume", e);
            result.error("volume_error", "Failed to set volume: " + e.getMessage(), null);
        }
    }
}
