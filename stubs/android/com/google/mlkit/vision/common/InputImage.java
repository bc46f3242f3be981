package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stand-in for ML Kit's InputImage (a device build takes the real SDK): holds the bitmap. */
public final class InputImage {
    public final Bitmap bitmap;

    private InputImage(Bitmap b) { bitmap = b; }

    public static InputImage fromBitmap(Bitmap b, int rotationDegrees) { return new InputImage(b); }
}
