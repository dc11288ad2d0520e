/*
 * Tests the local file store against a temporary directory, with no Spring context. Uploads are
 * written under "materials/" with an ASCII file name and then loaded back. Paths that point
 * outside the root are refused. A size limit is enforced both on the declared size and on the
 * bytes actually copied.
 */
package ru.meltevia.lms.files;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

class LocalFileStorageServiceTest {

    @TempDir
    Path root;

    private static FileUpload upload(String name, String mimeType, long declaredSize, byte[] content) {
        return new FileUpload(name, mimeType, declaredSize, new ByteArrayInputStream(content));
    }

    @Test
    void storesUnderAnAsciiNameAndLoadsItBack() throws IOException {
        LocalFileStorageService storage = new LocalFileStorageService(root.toString());
        // Only the last segment of the Windows-style path is kept as the original name. On disk
        // the last path segment is "_1.PDF". The MIME type is trimmed and lower-cased.
        StoredFile stored = storage.store(upload("C:\\docs\\Отчёт 1.PDF", " Application/PDF ", 3, new byte[] {1, 2, 3}));

        assertThat(stored.originalName()).isEqualTo("Отчёт 1.PDF");
        assertThat(stored.storagePath()).startsWith("materials/").endsWith("/_1.PDF");
        assertThat(stored.mimeType()).isEqualTo("application/pdf");
        assertThat(stored.sizeBytes()).isEqualTo(3);
        assertThat(storage.load(stored.storagePath()).getContentAsByteArray()).containsExactly(1, 2, 3);
        // A path inside the root that has no file gives NotFoundException rather than a validation
        // error.
        assertThatThrownBy(() -> storage.load("materials/missing.pdf")).isInstanceOf(NotFoundException.class);
    }

    @Test
    void pathsLeavingTheRootAreRefused() {
        LocalFileStorageService storage = new LocalFileStorageService(root.toString());
        // Parent traversal, an absolute path, traversal written with backslashes, and a bare ".."
        // are all refused before any file is read.
        for (String path : new String[] {"../secret.txt", "/etc/passwd", "materials\\..\\..\\x", ".."}) {
            assertThatThrownBy(() -> storage.load(path)).isInstanceOf(ValidationException.class);
        }
    }

    @Test
    void uploadsPastTheLimitAreRefusedAndLeaveNoFile() throws IOException {
        // The second argument sets a limit of 4 bytes.
        LocalFileStorageService storage = new LocalFileStorageService(root.toString(), 4);
        // A declared size of 5 is over the limit, so this upload is refused.
        assertThatThrownBy(() -> storage.store(upload("big.bin", null, 5, new byte[5])))
                .isInstanceOf(ValidationException.class);
        // The declared size understates the content: the copy stops one byte past the limit and
        // the written file is measured and removed.
        ByteArrayInputStream content = new ByteArrayInputStream(new byte[64]);
        assertThatThrownBy(() -> storage.store(new FileUpload("big.bin", null, 1, content)))
                .isInstanceOf(ValidationException.class);
        // 64 - 59 = 5 bytes were read, which is the limit of 4 plus the one extra byte.
        assertThat(content.available()).isEqualTo(59);
        // Neither refused upload leaves a regular file anywhere under the root.
        try (var files = Files.walk(root)) {
            assertThat(files.filter(Files::isRegularFile)).isEmpty();
        }
    }
}
