package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's Text (a device build takes the real SDK): the recognised text. */
public final class Text {
    private final String text;

    public Text(String text) { this.text = text; }

    public String getText() { return text; }
}
