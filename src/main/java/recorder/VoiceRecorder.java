/*
 * Records 16-bit mono PCM at 44100 Hz from the voice-communication source, with a background
 * SwitchingRunnable started alongside capture. start builds the AudioRecord if there is none, sets
 * recording, starts capture, notes the start time, then launches the thread. stop takes whatever
 * buffer holds, adds a WAV header in front, then releases the AudioRecord and clears buffer. A
 * start after a stop therefore builds a new AudioRecord and begins with an empty buffer.
 */
package recorder;

import com.syvabex.capacitor.voice_recorder.SamplesFunction;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import task.SwitchingRunnable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VoiceRecorder {

    /**
     * Null until start builds it, and null again after stop releases it.
     */
    public AudioRecord audioRecord;

    /**
     * Wall-clock milliseconds taken right after startRecording. stop subtracts this to get
     * duration.
     */
    public long startTime = 0;

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Set by start and cleared by stop. start throws when it is already set, and stop throws when
     * it is clear.
     */
    public final AtomicBoolean recording = new AtomicBoolean(false);

    public final AtomicBoolean busy = new AtomicBoolean(false);

    public final void start(SamplesFunction callback) throws Exception {
        if (recording.get()) {
            // The exception message is a fixed code string rather than a sentence.
            throw new Exception(EXCEPTION_ALREADY_RECORDING);
        }

        if (audioRecord == null) {
            audioRecord = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(ENCODING)
                    .setSampleRate(SAMPLING_RATE)
                    .setChannelMask(CHANNEL_IN)
                    .build())
                .setBufferSizeInBytes(BUFFER_SIZE)
                .build();
        }

        recording.set(true);

        Thread recordingThread = new Thread(new SwitchingRunnable(1, this, callback));

        audioRecord.startRecording();

        startTime = System.currentTimeMillis();

        recordingThread.start();
    }

    public final RecordingResult stop() throws Exception {
        if (!recording.get()) {
            throw new Exception(EXCEPTION_NOT_RECORDING);
        }

        audioRecord.stop();

        recording.set(false);

        long duration = System.currentTimeMillis() - startTime;

        // byteCount is the raw PCM size. The returned WAV data is 44 bytes longer.
        int byteCount = buffer.size();

        byte[] byteArray = buffer.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 44-byte WAV header for 16-bit PCM, followed by the raw samples
        out.write("RIFF".getBytes());
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // samples. For example, 88200 sample bytes give 88236.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(36 + byteArray.length).array());
        out.write("WAVE".getBytes());
        out.write("fmt ".getBytes());
        // The fmt chunk length is 16, followed by format code 1 for uncompressed PCM.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(16).array());
        out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).array());
        out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) CHANNEL).array());
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(SAMPLING_RATE).array());
        // Byte rate is 44100 × 16 × 1 / 8 = 88200 bytes per second.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(SAMPLING_RATE * BIT_SIZE * CHANNEL / 8).array());
        // Block align is 16 × 1 / 8 = 2 bytes per sample frame.
        out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (BIT_SIZE * CHANNEL / 8)).array());
        out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) BIT_SIZE).array());
        out.write("data".getBytes());
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteArray.length).array());
        out.write(byteArray);

        RecordingResult value = new RecordingResult(out.toByteArray(), duration, byteCount);

        // Release happens only after the result has been built from buffer. Nulling the field
        // makes the next start create a fresh AudioRecord.
        audioRecord.release();
        audioRecord = null;
        buffer.reset();

        return value;
    }

    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static final int SAMPLING_RATE = 44100;

    private static final int CHANNEL = 1;

    private static final int BIT_SIZE = 16;

    /**
     * CHANNEL is 1, so this selects mono. Changing CHANNEL also changes the channel count, byte
     * rate and block align written to the header.
     */
    private static final int CHANNEL_IN = CHANNEL == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

    /**
     * Passed to the builder as the AudioRecord's internal buffer size in bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    private static final String EXCEPTION_ALREADY_RECORDING = "MICROPHONE_IN_USE";

    private static final String EXCEPTION_NOT_RECORDING = "NOT_RECORDING";
}
