/*
 * Platform stand-in (kd.bos): the attachment store, a folder set by the system property
 * attachment.dir (default "attachments"); a path such as /entity/1/a.docx is a file below it.
 */
package kd.bos.fileservice.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.FileItem;

public class AttachmentFileService {
    private final Path root = Paths.get(System.getProperty("attachment.dir", "attachments"));

    private Path file(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }

    public boolean exists(String path) {
        return Files.exists(file(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the file at its path; when one is there, a new "copy of" name is taken unless that is turned off. */
    public void upload(FileItem item) {
        Path target = file(item.getPath());
        while (item.isCreateNewFileWhenExists() && Files.exists(target)) {
            target = target.resolveSibling("copy of " + target.getFileName());
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
