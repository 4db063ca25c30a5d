package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/**
 * Stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit:text-recognition-chinese),
 * which no registry here serves: it selects tesseract's Simplified Chinese data, with Latin script
 * beside it as the Chinese recognizer reads both.
 */
public final class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private ChineseTextRecognizerOptions() {}

    @Override
    public String getTesseractLanguages() {
        return "chi_sim+eng";
    }

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
