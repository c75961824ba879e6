/*
 * Copies a stream into a file in 8 KB chunks.
 */
package com.altavio.iPay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Writes all of in to target; closes in. */
    public static void copy(InputStream in, File target) throws IOException {
        // The nested finally blocks close out even when a write fails, and close in even when the
        // target cannot be opened. The caller's stream is therefore always closed.
        try {
            // FileOutputStream truncates an existing target and creates a missing one. The parent
            // folder must already exist.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
