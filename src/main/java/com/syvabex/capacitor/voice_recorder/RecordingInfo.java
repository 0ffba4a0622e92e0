/*
 * Immutable holder that pairs a recording's file path and MIME type with its title and checksum;
 * all four fields are set once in the constructor.
 */
package com.syvabex.capacitor.voice_recorder;

public final class RecordingInfo {

    public final String filePath;
    public final String mimeType;
    public final String title;
    public final String checksum;

    public RecordingInfo(String filePath, String mimeType, String title, String checksum) {
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.title = title;
        this.checksum = checksum;
    }
}
