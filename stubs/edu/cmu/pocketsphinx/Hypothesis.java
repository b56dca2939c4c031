package edu.cmu.pocketsphinx;

/**
 * Stand-in for the pocketsphinx speech engine's Hypothesis (no package provides the engine here),
 * written from this project's callers: the recognized text handed to a RecognitionListener.
 */
public class Hypothesis {
    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
