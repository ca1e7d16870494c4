/*
 * Reads a ZIP shader pack in place, without extracting it. The constructor checks every
 * non-directory entry against the limits (file count, size per file, declared total size,
 * compression ratio) and rejects unsafe or duplicate names. If the whole archive sits inside one
 * top-level folder that holds a shaders directory, that folder is stripped from every path. The
 * result is a fixed map from paths to entries. Each read call streams one entry into memory and
 * charges its length to a running budget shared by all calls until close releases the ZipFile.
 */
package dev.solvedex.shaderpack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Safe zero-extraction reader for a ZIP-family shader-pack archive.
 */
public final class ZipPackFileSystem implements PackFileSystem {
    /**
     * Stays open while the object is alive, because every read opens a stream from it.
     */
    private final ZipFile zip;
    private final ShaderPackLimits limits;
    /**
     * Keyed by paths after the wrapper folder, if any, has been removed.
     */
    private final Map<VirtualPath, ZipEntry> entries;
    private final Set<VirtualPath> files;
    /**
     * Sum of the lengths of all arrays read has returned so far; only reserveReadBudget changes
     * it, under the object lock.
     */
    private long totalReadBytes;

    /**
     * Opens and validates a ZIP archive without extracting any entry.
     */
    public ZipPackFileSystem(Path archive, ShaderPackLimits limits) throws IOException {
        this.limits = limits;
        try {
            this.zip = new ZipFile(archive.toFile());
        } catch (ZipException exception) {
            throw new ShaderPackException(ShaderPackException.Code.MALFORMED_ARCHIVE,
                    "Malformed shader-pack ZIP: " + archive, null, exception);
        }
        try {
            // Validation runs on the raw entry names, so the limits apply even to entries whose
            // paths are later stripped.
            Map<VirtualPath, ZipEntry> raw = validateEntries();
            String wrapper = detectWrapper(raw.keySet());
            Map<VirtualPath, ZipEntry> visible = new HashMap<>();
            for (Map.Entry<VirtualPath, ZipEntry> item : raw.entrySet()) {
                String name = item.getKey().toString();
                if (wrapper != null) {
                    if (!name.startsWith(wrapper + "/")) continue;
                    // For example, with wrapper "MyPack", "MyPack/shaders/final.fsh" becomes
                    // "shaders/final.fsh".
                    name = name.substring(wrapper.length() + 1);
                }
                VirtualPath path = VirtualPath.parse(name);
                // The stripped name is parsed again, and a collision after parsing is reported as
                // a malformed archive.
                if (visible.put(path, item.getValue()) != null) {
                    throw malformed("Duplicate normalized ZIP entry: " + path);
                }
            }
            this.entries = Map.copyOf(visible);
            this.files = Collections.unmodifiableSet(new TreeSet<>(this.entries.keySet()));
        } catch (RuntimeException | IOException failure) {
            // The object is never returned on failure, so the ZipFile is closed here; a close
            // error is kept as a suppressed exception.
            try { zip.close(); } catch (IOException closeException) { failure.addSuppressed(closeException); }
            throw failure;
        }
    }

    private Map<VirtualPath, ZipEntry> validateEntries() throws IOException {
        Map<VirtualPath, ZipEntry> validated = new HashMap<>();
        Enumeration<? extends ZipEntry> enumeration = zip.entries();
        long totalUncompressed = 0;
        int count = 0;
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = enumeration.nextElement();
            // Directory entries carry no data and do not count toward the file limit.
            if (entry.isDirectory()) continue;
            // The count rises before the comparison, so the first file past the maximum is the one
            // that fails.
            if (++count > limits.maxArchiveEntries()) {
                throw limit("ZIP contains more than " + limits.maxArchiveEntries() + " files");
            }
            VirtualPath path;
            try {
                path = VirtualPath.parse(entry.getName());
            } catch (ShaderPackException exception) {
                throw malformed("Unsafe ZIP entry name: " + entry.getName(), exception);
            }
            if (validated.put(path, entry) != null) {
                throw malformed("Duplicate normalized ZIP entry: " + path);
            }
            // getSize and getCompressedSize return -1 when the archive does not record them; such
            // entries skip the total and ratio checks, and read enforces the real size.
            long size = entry.getSize();
            long compressed = entry.getCompressedSize();
            if (size > limits.maxFileBytes()) {
                throw new ShaderPackException(ShaderPackException.Code.FILE_LIMIT_EXCEEDED,
                        "ZIP entry exceeds " + limits.maxFileBytes() + " bytes: " + path, path.toString());
            }
            if (size >= 0) {
                try {
                    totalUncompressed = Math.addExact(totalUncompressed, size);
                } catch (ArithmeticException exception) {
                    throw new ShaderPackException(ShaderPackException.Code.ARCHIVE_LIMIT_EXCEEDED,
                            "ZIP declared uncompressed size overflows the supported range", null, exception);
                }
                if (totalUncompressed > limits.maxArchiveBytes()) {
                    throw limit("ZIP expands beyond " + limits.maxArchiveBytes() + " bytes");
                }
            }
            // A non-empty entry that claims zero compressed bytes would have an unbounded ratio.
            if (size > 0 && compressed == 0) {
                throw limit("ZIP entry has an invalid compression ratio: " + path);
            }
            // For example, 1,000,000 declared bytes from 1,000 compressed bytes is a ratio of
            // 1000, which fails if maxCompressionRatio is below 1000.
            if (size > 0 && compressed > 0 && (double) size / compressed > limits.maxCompressionRatio()) {
                throw limit("ZIP entry compression ratio exceeds " + limits.maxCompressionRatio() + ": " + path);
            }
        }
        return validated;
    }

    private static String detectWrapper(Set<VirtualPath> paths) {
        // Any path that already starts with shaders means the pack is laid out at the root.
        boolean rootShaders = paths.stream().anyMatch(p -> p.startsWith("shaders"));
        if (rootShaders) return null;
        String candidate = null;
        for (VirtualPath path : paths) {
            String value = path.toString();
            int separator = value.indexOf('/');
            // A file with no folder ends the search, so the archive has no single wrapper folder.
            if (separator <= 0) return null;
            String first = value.substring(0, separator);
            if (candidate == null) candidate = first;
            else if (!candidate.equals(first)) return null;
        }
        // An archive with no files has no wrapper.
        if (candidate == null) return null;
        String prefix = candidate + "/shaders";
        // For example, "MyPack/shaders/a.fsh" and "MyPack/info.txt" give "MyPack"; the result is
        // null if no path sits under MyPack/shaders.
        return paths.stream().anyMatch(p -> p.startsWith(prefix)) ? candidate : null;
    }

    @Override public Set<VirtualPath> files() { return files; }

    @Override
    public byte[] read(VirtualPath path) throws IOException {
        ZipEntry entry = entries.get(path);
        if (entry == null) {
            throw new ShaderPackException(ShaderPackException.Code.MISSING_SOURCE,
                    "Shader source does not exist: " + path, path.toString());
        }
        try {
            byte[] bytes;
            try (InputStream input = zip.getInputStream(entry);
                 ByteArrayOutputStream output = new ByteArrayOutputStream(initialCapacity(entry))) {
                // Counts the actual decompressed bytes, because the declared size may be missing
                // or false.
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    // The check runs before the write, so the output never holds more than
                    // maxFileBytes.
                    if (total > limits.maxFileBytes()) {
                        throw new ShaderPackException(ShaderPackException.Code.FILE_LIMIT_EXCEEDED,
                                "ZIP entry exceeds " + limits.maxFileBytes() + " bytes while reading: " + path,
                                path.toString());
                    }
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            // The budget is charged only after a full read, and reading the same file again is
            // charged again. With a 100 MiB limit, a second read of a 60 MiB file fails.
            reserveReadBudget(bytes.length, path);
            return bytes;
        } catch (ZipException exception) {
            throw new ShaderPackException(ShaderPackException.Code.MALFORMED_ARCHIVE,
                    "Cannot read ZIP entry: " + path, path.toString(), exception);
        }
    }

    private static int initialCapacity(ZipEntry entry) {
        long size = entry.getSize();
        // The declared size is only a starting capacity, so 8 KiB is used when it is unknown, zero
        // or too large for an int.
        return size > 0 && size <= Integer.MAX_VALUE ? (int) size : 8 * 1024;
    }

    /**
     * Synchronized so that concurrent reads add to the total without losing updates. The sum is
     * stored before the limit check, so bytes from a rejected read still count toward later calls.
     */
    private synchronized void reserveReadBudget(long bytes, VirtualPath path)
            throws ShaderPackException {
        try {
            totalReadBytes = Math.addExact(totalReadBytes, bytes);
        } catch (ArithmeticException exception) {
            throw new ShaderPackException(ShaderPackException.Code.ARCHIVE_LIMIT_EXCEEDED,
                    "Cumulative ZIP reads overflow the supported range",
                    path.toString(), exception);
        }
        if (totalReadBytes > limits.maxArchiveBytes()) {
            throw new ShaderPackException(ShaderPackException.Code.ARCHIVE_LIMIT_EXCEEDED,
                    "Cumulative ZIP reads exceed " + limits.maxArchiveBytes() + " bytes",
                    path.toString());
        }
    }

    private static ShaderPackException malformed(String message) {
        return new ShaderPackException(ShaderPackException.Code.MALFORMED_ARCHIVE, message);
    }

    private static ShaderPackException malformed(String message, Throwable cause) {
        return new ShaderPackException(ShaderPackException.Code.MALFORMED_ARCHIVE, message, null, cause);
    }

    private static ShaderPackException limit(String message) {
        return new ShaderPackException(ShaderPackException.Code.ARCHIVE_LIMIT_EXCEEDED, message);
    }

    /**
     * Once closed, further read calls cannot open entry streams.
     */
    @Override public void close() throws IOException { zip.close(); }
}
