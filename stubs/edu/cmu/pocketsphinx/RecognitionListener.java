package edu.cmu.pocketsphinx;

/**
 * Stand-in for the pocketsphinx speech engine's listener interface (no package provides the engine
 * here), written from this project's callers (VoiceActivity and RemoteActivity implement it).
 */
public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception error);

    void onTimeout();
}
