package com.google.mlkit.vision.text.chinese;

/** Stand-in for ML Kit's Chinese recognizer options (a device build takes the real SDK). */
public final class ChineseTextRecognizerOptions {
    public static final class Builder {
        public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
    }
}
