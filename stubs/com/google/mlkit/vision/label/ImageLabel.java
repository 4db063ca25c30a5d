package com.google.mlkit.vision.label;

/** Stand-in for ML Kit's ImageLabel (see ImageLabeling); the stand-in labeler makes none. */
public final class ImageLabel {
    private final String text;

    public ImageLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
