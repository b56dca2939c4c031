package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pocketsphinx speech engine's recognizer (no package provides the engine here),
 * written from this project's callers (VoiceActivity, RemoteActivity). It keeps the searches it is
 * given (a keyphrase, or the text of a grammar file) and which one is active.
 * It hears nothing itself: results reach the app only when something calls the app's
 * RecognitionListener, as the engine would.
 */
public class SpeechRecognizer {
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> searches = new HashMap<>();
    private volatile String searchName;

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        searches.put(name, phrase);
    }

    public void addGrammarSearch(String name, File file) {
        try {
            searches.put(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Like the engine, the last search started stays the current one after stop or cancel.
    public String getSearchName() {
        return searchName;
    }

    public void startListening(String searchName) {
        if (!searches.containsKey(searchName)) {
            throw new IllegalArgumentException("No such search: " + searchName);
        }
        this.searchName = searchName;
    }

    // With no speech the engine would call onTimeout after timeout ms; here a caller plays that.
    public void startListening(String searchName, int timeout) {
        startListening(searchName);
    }

    public void stop() {
    }

    public void cancel() {
    }

    public void shutdown() {
        listeners.clear();
        searches.clear();
    }
}
