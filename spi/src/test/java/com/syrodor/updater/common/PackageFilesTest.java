/*
 * Checks that PackageFiles.invalid accepts a file that matches its size, SHA-256 digest and
 * architecture, and rejects any mismatch or a missing file.
 */
package com.syrodor.updater.common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageFilesTest {

    @Test
    void invalidChecksSizeDigestAndArchitecture(@TempDir File dir) throws Exception {
        File file = new File(dir, "app-amd64.zip");
        Files.writeString(file.toPath(), "abc");
        // SHA-256 of "abc"
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        assertFalse(PackageFiles.invalid(file, 3, sha, "amd64"));
        // An empty architecture is not checked against the name app-amd64.zip.
        assertFalse(PackageFiles.invalid(file, 3, sha, ""));
        assertTrue(PackageFiles.invalid(file, 4, sha, null));
        // Turning every A into B changes the digest, so the size still matches but the content
        // check fails.
        assertTrue(PackageFiles.invalid(file, 3, sha.replace('A', 'B'), null));
        // arm64 does not match app-amd64.zip.
        assertTrue(PackageFiles.invalid(file, 3, sha, "arm64"));
        assertTrue(PackageFiles.invalid(new File(dir, "missing.zip"), 3, sha, null));
    }
}
