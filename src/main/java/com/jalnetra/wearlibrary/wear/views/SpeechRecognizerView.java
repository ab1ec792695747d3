/*
 * Callbacks for a speech view: recognized variants with a completion runnable, plus volume
 * updates.
 */
package com.jalnetra.wearlibrary.wear.views;

import java.util.List;

public interface SpeechRecognizerView {

    void onSpeechRecognized(List<String> variants, Runnable done);
    void onSpeechVolumeChanged(final int volumePercent, boolean analyzing);
}
