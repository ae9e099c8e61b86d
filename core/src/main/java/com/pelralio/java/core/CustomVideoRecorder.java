package com.pelralio.java.core;

/**
 * Implemented by drivers that build their own video file. Callers invoke stopVideoRecording to
 * complete it.
 */
public interface CustomVideoRecorder {
    /**
     * Stops video recording.
     */
    void stopVideoRecording();
}
