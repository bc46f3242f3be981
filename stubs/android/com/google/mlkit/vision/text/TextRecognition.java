package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/** Stand-in for ML Kit's TextRecognition (not served here; a device build takes the real SDK). */
public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) { return new TextRecognizer(); }
}
