/*
 * Turns a base64 image, with or without a data-URL header, into recognized text and a word count.
 * decode shrinks the image by a power of two toward a target width. A Chinese ML Kit text
 * recognizer, created once and then reused, reads the result, and FileMeta.countWords counts its
 * text. Any failure reports 0 and an empty string through the same callback.
 */
package com.synetec.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/**
 * 本地 OCR：解码 base64 图片并按宽度压缩 → ML Kit 中文识别 → 统计字数。
 */
public final class Ocr {
    private Ocr() {}

    public interface Cb { void done(int words, String text); }

    /**
     * Shared by every call, this is created on the first call whose image decodes and then reused.
     */
    private static TextRecognizer rec;

    /** 后台识别，主线程回调。base64 = base64 data url；maxW 压到的宽。 */
    public static void words(String base64, int maxW, Cb cb) {
        // Empty input calls back at once on the caller's thread and skips U.io.
        if (base64 == null || base64.isEmpty()) { cb.done(0, ""); return; }
        U.io(() -> {
            Bitmap bmp = decode(base64, maxW);
            if (bmp == null) { U.ui(() -> cb.done(0, "")); return; }
            try {
                if (rec == null) {
                    rec = TextRecognition.getClient(
                            new ChineseTextRecognizerOptions.Builder().build());
                }
                rec.process(InputImage.fromBitmap(bmp, 0))
                   .addOnSuccessListener(t -> {
                       String s = t.getText();
                       int w = FileMeta.countWords(s);
                       U.ui(() -> cb.done(w, s));
                   })
                   .addOnFailureListener(e -> U.ui(() -> cb.done(0, "")));
            } catch (Throwable e) {
                U.ui(() -> cb.done(0, ""));
            }
        });
    }

    private static Bitmap decode(String b64, int maxW) {
        try {
            // Everything up to the first comma is dropped, so a data-URL header is removed. Input
            // with no comma is decoded whole.
            int i = b64.indexOf(',');
            String pure = i >= 0 ? b64.substring(i + 1) : b64;
            byte[] raw = Base64.decode(pure, Base64.DEFAULT);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size, so the sample size can be chosen before
            // any pixels are allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
            int s = 1;
            while (maxW > 0 && o.outWidth / (s * 2) >= maxW) s *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = s;
            return BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        } catch (Throwable e) { return null; }
    }
}
