package com.syvabex.capacitor.voice_recorder;

import java.util.function.Function;

public final class SamplesFunction implements Function {

    public final CapacitorVoiceRecorderPlugin plugin;

    public SamplesFunction(CapacitorVoiceRecorderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The input must be a short[]; anything else makes apply throw ClassCastException.
     */
    @Override
    public final Object apply(Object samples) {
        return CapacitorVoiceRecorderPlugin.processSamples(plugin, (short[]) samples);
    }
}
