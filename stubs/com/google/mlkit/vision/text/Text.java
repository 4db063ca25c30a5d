package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's Text result (see TextRecognition): the recognised text as one string. */
public final class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
