/*
 * Tests the voice recorder plugin and its VoiceRecorder core against a microphone simulated by
 * Robolectric's ShadowAudioRecord. The simulated microphone fills every read with the sample value
 * 16384 and sleeps 2 ms. Through the bridge, startRecording emits samples events and stopRecording
 * resolves with a WAV file's path, title, checksum and duration. Called directly, VoiceRecorder is
 * checked for refusing a second start, for its 44-byte WAV header, and for an empty buffer after
 * stop. The buffer fills asynchronously, so tests poll with waitFor rather than assert at once.
 */
package com.syvabex.capacitor.voice_recorder;

import static ai.reminds.mobile.AppHost.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.reminds.mobile.AppHost;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import recorder.RecordingResult;
import recorder.VoiceRecorder;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    private Bridge bridge;
    private CapacitorVoiceRecorderPlugin plugin;

    /** The host's microphone hears a steady half-scale tone, a block every 2 ms. */
    @Before
    public void start() {
        // The source is set before the host starts, so reads by the plugin's AudioRecord come from
        // it. clearSource in @After keeps it from reaching other tests.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 16384);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        bridge = AppHost.start(null).getBridge();
        plugin = (CapacitorVoiceRecorderPlugin) bridge.getPlugin("VoiceRecorder").getInstance();
    }

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about 5 s in all, then asserts the condition, so a
     * timeout fails the test instead of hanging.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void recordsSamplesAndSavesAWav() throws Exception {
        AppHost.Recorder samples = AppHost.listen(bridge, "VoiceRecorder", "samples");
        AppHost.Recorder recorder = new AppHost.Recorder(bridge);
        AppHost.call(bridge, recorder, "VoiceRecorder", "startRecording", new JSObject());
        waitFor(() -> samples.ok.size() >= 2);
        // 16384 out of the 16-bit full scale of 32768 is 0.5, so the event's samples are the raw
        // values divided by 32768. The delta of 0.0 demands that value exactly.
        assertEquals(0.5, last(samples.ok).getJSONArray("samples").getDouble(0), 0.0);

        AppHost.call(bridge, recorder, "VoiceRecorder", "stopRecording", new JSObject());
        JSObject info = last(recorder.ok);
        assertEquals("audio/wav", info.getString("mimeType"));
        File file = new File(info.getString("filePath"));
        // The WAV is written to the app's files dir and named after the returned title plus
        // ".wav".
        assertEquals(plugin.getContext().getFilesDir(), file.getParentFile());
        assertEquals(info.getString("title") + ".wav", file.getName());
        byte[] wav = Files.readAllBytes(file.toPath());
        // The checksum is the lowercase hex SHA-256 of the whole file, header included,
        // zero-padded to 64 digits.
        String checksum = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(wav)));
        assertEquals(checksum, info.getString("checksum"));
        assertTrue(info.getLong("duration") >= 0);
        // Longer than the 44-byte header, so some audio data was written.
        assertTrue(wav.length > 44);
    }

    @Test
    public void errorsRejectTheCall() throws Exception {
        AppHost.Recorder recorder = new AppHost.Recorder(bridge);
        AppHost.call(bridge, recorder, "VoiceRecorder", "stopRecording", new JSObject());
        assertEquals("NOT_RECORDING", last(recorder.errors).getString("message"));
    }

    @Test
    public void wavHeaderMatchesTheFormatAndTheNextRecordingStartsEmpty() throws Exception {
        VoiceRecorder voice = new VoiceRecorder();
        voice.start(new SamplesFunction(plugin));
        try {
            // A second start while recording throws MICROPHONE_IN_USE instead of replacing the
            // running capture.
            voice.start(new SamplesFunction(plugin));
            fail();
        } catch (Exception e) {
            assertEquals("MICROPHONE_IN_USE", e.getMessage());
        }
        waitFor(() -> voice.buffer.size() > 0);
        RecordingResult result = voice.stop();
        byte[] data = result.data;
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4));
        // The RIFF size field is the file length minus 8, that is, the 36 header bytes after it
        // plus the data bytes.
        assertEquals(36 + result.byteCount, header.getInt(4));
        assertEquals("WAVEfmt ", new String(data, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        // Mono 16-bit PCM at 44100 Hz gives a byte rate of 44100*1*2 = 88200 and a block align of
        // 1*2 = 2.
        assertEquals(44100, header.getInt(24));
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(data, 36, 4));
        assertEquals(data.length - 44, header.getInt(40));
        assertEquals(data.length - 44, result.byteCount);
        // The first sample, 16384, is 0x4000, stored little-endian as 00 40.
        assertArrayEquals(new byte[] {0x00, 0x40}, Arrays.copyOfRange(data, 44, 46));

        // A second stop throws NOT_RECORDING, the same message the bridge's stopRecording rejects
        // with in errorsRejectTheCall.
        try {
            voice.stop();
            fail();
        } catch (Exception e) {
            assertEquals("NOT_RECORDING", e.getMessage());
        }
        // Waits past several 2 ms reads to show that nothing keeps filling the buffer after stop,
        // so the next recording starts empty.
        Thread.sleep(20);
        assertEquals(0, voice.buffer.size());
    }
}
