package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's TextRecognizerOptionsInterface (see TextRecognition): the tesseract language. */
public interface TextRecognizerOptionsInterface {
    String getTesseractLanguages();
}
