/*
 * Capacitor plugin that starts and stops one VoiceRecorder for the web app and turns the result
 * into a saved file. startRecording gives the recorder a SamplesFunction bound to this plugin.
 * processSamples converts a block of 16-bit samples to doubles and emits them as a samples event.
 * stopRecording stops the recorder and writes its bytes with save. It then resolves with the
 * file's path, MIME type, title, SHA-256 checksum and the recording's duration. An exception in
 * either call rejects the call with its message.
 */
package com.syvabex.capacitor.voice_recorder;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import recorder.RecordingResult;
import recorder.SampleBuffer;
import recorder.VoiceRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Records from the microphone with VoiceRecorder, streams each block of samples to the web app as
 * a "samples" event and saves the recording as a WAV file in the app's files.
 */
@CapacitorPlugin(name = "VoiceRecorder")
public class CapacitorVoiceRecorderPlugin extends Plugin {

    /**
     * One recorder per plugin instance, shared by start and stop, so stop ends the recording that
     * start began.
     */
    private final VoiceRecorder recorder = new VoiceRecorder();

    @PluginMethod
    public void startRecording(PluginCall call) {
        try {
            // The call resolves only after start returns; if start throws, the web app gets a
            // rejection instead.
            recorder.start(new SamplesFunction(this));
            call.resolve();
        } catch (Exception e) {
            // Rejects with the exception's own message, so the web app sees why the call failed.
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        try {
            // Stops first so the bytes are final before they are written; a failure in stop or
            // save skips the resolve and rejects.
            RecordingResult result = recorder.stop();
            RecordingInfo info = save(result.data);
            JSObject ret = new JSObject();
            ret.put("filePath", info.filePath);
            ret.put("mimeType", info.mimeType);
            ret.put("title", info.title);
            ret.put("checksum", info.checksum);
            // Duration comes from the recorder's result, not from the saved file.
            ret.put("duration", result.duration);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /**
     * Turns 16-bit samples into doubles in [-1, 1] and hands them to the web app.
     */
    public static SampleBuffer processSamples(CapacitorVoiceRecorderPlugin plugin, short[] samples) {
        SampleBuffer buffer = new SampleBuffer();
        buffer.samples = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Dividing by 32768 maps -32768 to -1.0 and 16384 to 0.5, while 32767 gives about
            // 0.99997, just under 1.
            buffer.samples[i] = samples[i] / 32768.0;
        }
        JSObject event = new JSObject();
        // Each double is boxed so the values can go into a JSArray, sent as a JSON list under the
        // samples key.
        event.put("samples", new JSArray(Arrays.stream(buffer.samples).boxed().toList()));
        plugin.notifyListeners("samples", event);
        return buffer;
    }

    private RecordingInfo save(byte[] wav) throws Exception {
        // The title embeds the current time in milliseconds, and the file name is that title plus
        // .wav in the app's files directory.
        String title = "recording-" + System.currentTimeMillis();
        File file = new File(getContext().getFilesDir(), title + ".wav");
        // try-with-resources closes the stream even if the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        // The checksum covers exactly the bytes written to the file.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(wav);
        // Signum 1 keeps the number non-negative, and %064x pads with leading zeros, so a digest
        // that starts with zero bytes still gives all 64 hex digits of the 32-byte hash.
        String checksum = String.format("%064x", new BigInteger(1, digest));
        return new RecordingInfo(file.getAbsolutePath(), "audio/wav", title, checksum);
    }
}
