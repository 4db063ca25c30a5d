package com.google.mlkit.vision.label;

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

/**
 * Stand-in for ML Kit's ImageLabeling (com.google.mlkit:image-labeling), which no registry here serves.
 * Image labelling is not rebuilt and no served package does it: the labeler finds no labels.
 */
public final class ImageLabeling {
    private ImageLabeling() {}

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        // The options are ignored here; ML Kit's labeler drops labels below their confidence
        // threshold.
        return new ImageLabeler();
    }
}
