package task;

import com.syvabex.capacitor.voice_recorder.SamplesFunction;

import android.media.AudioRecord;

import recorder.VoiceRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A worker whose type picks what it runs: type 1 is the voice recorder's capture loop.
 */
public final class SwitchingRunnable implements Runnable {

    public final int type;

    public final Object first;

    public final Object second;

    public SwitchingRunnable(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (type == 1) {
            record((VoiceRecorder) first, (SamplesFunction) second);
        }
    }

    /**
     * Reads 16-bit PCM while the recorder is recording, appends it little-endian to its buffer and
     * hands each block of samples to the callback.
     */
    private static void record(VoiceRecorder recorder, SamplesFunction callback) {
        AudioRecord audioRecord = recorder.audioRecord;
        short[] samples = new short[1024];
        while (capturing(recorder, audioRecord)) {
            int read = audioRecord.read(samples, 0, samples.length);
            if (read <= 0) {
                continue;
            }
            ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(samples, 0, read);
            // Checked under the buffer's lock, so a block read while stop() ran never lands in the
            // buffer after stop() has taken and cleared it.
            synchronized (recorder.buffer) {
                if (!capturing(recorder, audioRecord)) {
                    return;
                }
                recorder.buffer.write(bytes.array(), 0, read * 2);
            }
            callback.apply(Arrays.copyOf(samples, read));
        }
    }

    /**
     * Whether this loop's AudioRecord is still the recorder's current recording.
     */
    private static boolean capturing(VoiceRecorder recorder, AudioRecord audioRecord) {
        return recorder.recording.get() && recorder.audioRecord == audioRecord;
    }
}
