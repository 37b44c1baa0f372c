package net.ralsadex.telegramwatch.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Helpers for files that TDLib downloads.
 */
public class Servicer {

    private Servicer() {

    }

    /**
     * Gunzips the bytes and returns them as UTF-8 text; an animated .tgs sticker gives its Lottie
     * JSON. Bytes that are not gzip throw an IOException.
     */
    public static String decompress(byte[] compressed) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = gzip.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
            return text.toString("UTF-8");
        }
    }
}
