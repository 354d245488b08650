/*
 * Unpacks a zip archive, given as a file or a stream, into destDir, creating folders as needed;
 * both public methods pass a total byte count to the private one. The input is wrapped to count
 * the compressed bytes read. After each file entry, the share of the total read so far is reported
 * to the listener as a percent, only when it changes. The result is false when an IOException
 * stops the extraction.
 */
package com.dalvifen.dictbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive into a folder, telling the listener the share of the archive read so far.
 */
public class ZipExtractor {

    public boolean extract(File zipFile, File destDir, UnzipListener listener) {
        try {
            return extract(new FileInputStream(zipFile), zipFile.length(), destDir, listener);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean extract(InputStream in, File destDir, UnzipListener listener) {
        long total = 0;
        try {
            // available() gives only an estimate for a stream; a result of 0 turns off the
            // progress reported between entries.
            total = in.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return extract(in, total, destDir, listener);
    }

    private boolean extract(InputStream in, long total, File destDir, UnzipListener listener) {
        final long[] read = {0};
        // Counts the bytes ZipInputStream pulls from the underlying stream, so progress follows
        // the compressed input.
        InputStream counting = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    read[0] += n;
                }
                return n;
            }
        };
        int lastPercent = -1;
        try (ZipInputStream zip = new ZipInputStream(counting)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (listener != null && total > 0) {
                    // If 3,000,000 of 12,000,000 bytes have been read, the percent is 300,000,000
                    // / 12,000,000 = 25; min caps it at 100 when more is read than total said.
                    int percent = (int) Math.min(100, read[0] * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onUnzipProgress(percent);
                    }
                }
            }
            // The listener always sees 100 at the end, even when total was 0 and nothing was
            // reported along the way.
            if (listener != null && lastPercent != 100) {
                listener.onUnzipProgress(100);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
