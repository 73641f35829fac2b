/*
 * Installs the speech model from a ZIP by extracting its single entry named ggml-small.bin into a
 * temp file beside the destination, checking the declared size, a running size cap and the SHA-256
 * against the expected values, then atomically moving it into place. Because the temp file is
 * created in the destination's parent folder, the move stays on one filesystem. On any failure the
 * destination is left untouched and the finally block removes the temp file.
 */
package com.dalvavo.meet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class WhisperArchive {
    static void install(File archive, File destination, String expectedSha, long expectedSize)
            throws Exception {
        File extracted = File.createTempFile("whisper-install-", ".tmp", destination.getParentFile());
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry selected = null;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals("ggml-small.bin")) {
                    // A second entry with the same name, or a directory of that name, makes the
                    // archive ambiguous and is rejected.
                    if (selected != null || entry.isDirectory()) {
                        throw new IOException("모델 ZIP 형식이 올바르지 않습니다.");
                    }
                    selected = entry;
                }
            }
            // getSize is -1 when the ZIP does not record it, which also fails here.
            if (selected == null || selected.getSize() != expectedSize) {
                throw new IOException("모델 ZIP 안에 올바른 음성 모델이 없습니다.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0;
            try (InputStream input = zip.getInputStream(selected);
                 FileOutputStream output = new FileOutputStream(extracted)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    written += n;
                    // The declared size was checked already; this cap stops extraction as soon as
                    // the actual bytes go beyond it.
                    if (written > expectedSize) throw new IOException("모델 압축 해제 크기 초과");
                    digest.update(buffer, 0, n);
                    output.write(buffer, 0, n);
                }
                output.getFD().sync();
            }
            StringBuilder actualSha = new StringBuilder();
            // Builds lowercase hex, so expectedSha must be 64 lowercase hex characters to match.
            for (byte value : digest.digest()) actualSha.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (written != expectedSize || !actualSha.toString().equals(expectedSha)) {
                throw new IOException("모델 파일이 손상됐습니다. 다시 다운로드해 주세요.");
            }
            Files.move(extracted.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this delete does nothing.
            extracted.delete();
        }
    }
}
