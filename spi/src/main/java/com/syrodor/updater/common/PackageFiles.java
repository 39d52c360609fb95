/*
 * Static helpers that the archive handler and the example host share. packageFile maps a package
 * URL to its place in updateTemp. invalid checks a downloaded file against the manifest's size and
 * digest using checksum. publish overwrites the run's status file with the latest stage.
 */
package com.syrodor.updater.common;

import com.google.gson.Gson;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Package files: where a download lies, its checks, and the status file of a run.
 */
public final class PackageFiles {
    private static final Gson GSON = new Gson();

    private PackageFiles() {
    }

    /**
     * A downloaded package lies in updateTemp under its URL's own file name.
     */
    public static File packageFile(UpdateContext context, String url) {
        // Only the URL's path counts, so a query is ignored; a path ending in "/pkg/app.zip" gives
        // updateTemp/app.zip.
        String path = URI.create(url).getPath();
        return new File(context.updateTemp, path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * True when the file is missing, or its size, SHA-256 or (where arch is given) name does not
     * match.
     */
    public static boolean invalid(File file, long size, String sha256, String arch) {
        try {
            // The checks short-circuit in order: a missing file or wrong size is refused before
            // any hashing. A null expected digest never matches. A null or empty arch skips the
            // name check.
            return !file.isFile() || file.length() != size || !checksum(file, "SHA-256").equalsIgnoreCase(sha256)
                    || arch != null && !arch.isEmpty() && !file.getName().contains(arch);
        } catch (Exception e) {
            // Any failure while checking, such as a read error, counts as invalid.
            return true;
        }
    }

    /**
     * The file's digest as lower-case hex.
     */
    public static String checksum(File file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // The file is streamed through the digest into a discarding stream, so it is never held in
        // memory whole.
        try (InputStream in = Files.newInputStream(file.toPath());
             OutputStream out = new DigestOutputStream(OutputStream.nullOutputStream(), digest)) {
            in.transferTo(out);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static void publish(UpdateRequest request, String stage, String status, String messageKey,
                               String detail) throws Exception {
        // A LinkedHashMap keeps the keys in this order in the JSON. Gson leaves out a null detail
        // by default.
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("stage", stage);
        value.put("status", status);
        value.put("message", messageKey);
        value.put("detail", detail);
        value.put("updatedAt", System.currentTimeMillis());
        // The parent is taken from the absolute file, so a bare relative name still has a folder
        // to create.
        Files.createDirectories(request.statusFile.getAbsoluteFile().getParentFile().toPath());
        // Each call replaces the whole file, so it holds only the latest stage.
        Files.writeString(request.statusFile.toPath(), GSON.toJson(value), StandardCharsets.UTF_8);
    }
}
