package com.google.mlkit.vision.label.defaults;

/** Stand-in for ML Kit's ImageLabelerOptions (see ImageLabeling): the threshold is kept and unused. */
public final class ImageLabelerOptions {
    private final float confidenceThreshold;

    private ImageLabelerOptions(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public static final class Builder {
        private float threshold = 0.5f;

        public Builder setConfidenceThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(threshold);
        }
    }
}
