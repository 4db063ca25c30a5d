package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition-chinese), which no registry
 * here serves. Recognition hands on to the machine's tesseract (Debian's tesseract-ocr with
 * tesseract-ocr-chi-sim), run on the image bytes of the InputImage.
 */
public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.getTesseractLanguages());
    }
}
