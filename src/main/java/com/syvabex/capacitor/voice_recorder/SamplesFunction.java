/*
 * Adapts a plugin instance to java.util.function.Function. It passes each short sample array, with
 * the plugin, to CapacitorVoiceRecorderPlugin.processSamples and returns the resulting
 * SampleBuffer.
 */
package com.syvabex.capacitor.voice_recorder;

import recorder.SampleBuffer;

import java.util.function.Function;

public final class SamplesFunction implements Function<short[], SampleBuffer> {

    public final CapacitorVoiceRecorderPlugin plugin;

    public SamplesFunction(CapacitorVoiceRecorderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final SampleBuffer apply(short[] samples) {
        return CapacitorVoiceRecorderPlugin.processSamples(plugin, samples);
    }
}
