package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for ML Kit's TextRecognizer: runs `tesseract FILE stdout -l LANGS` on the image and hands
 * on its text. A missing tesseract or a failed run ends the task with a failure.
 */
public final class TextRecognizer {
    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        // The call blocks until tesseract exits and the task is already complete; ML Kit's process
        // returns at once with a task that completes later.
        return Task.run(() -> new Text(tesseract(image.getBytes())));
    }

    private String tesseract(byte[] bytes) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), bytes);
            Process process = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout", "-l", languages)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            int code = process.waitFor();
            if (code != 0) throw new IOException("tesseract exited with " + code);
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
    }
}
