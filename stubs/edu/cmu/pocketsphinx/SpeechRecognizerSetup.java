package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the pocketsphinx speech engine's setup builder (no package provides the engine
 * here), written from this project's callers (VoiceActivity). The stand-in reads no acoustic model
 * or dictionary, so those settings are accepted and ignored.
 */
public class SpeechRecognizerSetup {

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer();
    }
}
