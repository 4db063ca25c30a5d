package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Google ML Kit's InputImage (com.google.mlkit:vision-common), which no registry here
 * serves. It holds the bytes of the image file that the Uri names; a file that cannot be opened or
 * is not a PNG, JPEG, GIF, BMP, TIFF, WebP or PNM image is refused with an IOException.
 */
public final class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The encoded image file. */
    public byte[] getBytes() {
        return bytes;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("cannot open " + uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = input) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        byte[] bytes = out.toByteArray();
        // Only header bytes are checked; ML Kit's fromFilePath decodes the file into a bitmap, so
        // here a damaged image with a valid header is accepted undecoded.
        if (!isImage(bytes)) throw new IOException("not an image: " + uri);
        return new InputImage(bytes);
    }

    private static boolean isImage(byte[] b) {
        if (b.length < 12) return false;
        return starts(b, 0, 0x89, 'P', 'N', 'G')
            || starts(b, 0, 0xFF, 0xD8, 0xFF)
            || starts(b, 0, 'G', 'I', 'F', '8')
            || starts(b, 0, 'B', 'M')
            || starts(b, 0, 'I', 'I', 0x2A, 0) || starts(b, 0, 'M', 'M', 0, 0x2A)
            || (starts(b, 0, 'R', 'I', 'F', 'F') && starts(b, 8, 'W', 'E', 'B', 'P'))
            || (b[0] == 'P' && b[1] >= '1' && b[1] <= '6');
    }

    private static boolean starts(byte[] b, int at, int... magic) {
        for (int i = 0; i < magic.length; i++) if ((b[at + i] & 0xFF) != magic[i]) return false;
        return true;
    }
}
