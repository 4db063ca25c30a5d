package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.util.Collections;
import java.util.List;

/** Stand-in for ML Kit's ImageLabeler (see ImageLabeling): every image gets an empty label list. */
public final class ImageLabeler {
    public Task<List<ImageLabel>> process(InputImage image) {
        return Task.run(Collections::emptyList);
    }
}
