package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for ML Kit's Chinese TextRecognizer (a device build takes the real SDK): the bitmap is
 * written as PNG and read by Debian's tesseract (chi_sim). Runs on the caller's thread; the Task
 * is finished when it is returned.
 */
public final class TextRecognizer {
    TextRecognizer() {}

    public Task<Text> process(InputImage img) {
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream o = new FileOutputStream(png)) {
                if (!img.bitmap.compress(Bitmap.CompressFormat.PNG, 100, o)) throw new IOException("PNG 写入失败");
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            if (rc != 0) throw new IOException("tesseract 退出码 " + rc);
            return new Task<>(new Text(out.trim()), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        } finally {
            if (png != null) png.delete();
        }
    }
}
