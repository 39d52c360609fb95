/*
 * Queues, runs and reports a root-level upgrade of this application's Debian package. request
 * drops a per-channel marker file in the requests directory; install, run as root, consumes that
 * marker, downloads and checks the package against the channel manifest, installs it with dpkg,
 * then restarts the systemd service and checks that it came back. Each stage is saved by save as
 * JSON in status.json, which status reads back for pollers. External commands go through Commands,
 * so a test can swap in its own runner for execute.
 */
package com.syrodor.updater.deb;

import com.google.gson.Gson;
import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.vo.Version;
import com.syrodor.updater.common.DefaultUpdateCatalog;
import com.syrodor.updater.common.HostedUpdater;
import com.syrodor.updater.common.PackageFiles;
import com.syrodor.updater.spi.DebUpgradeStatus;
import com.syrodor.updater.spi.SystemPackageUpdater;
import com.syrodor.updater.spi.UpdateContext;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class DebPackageUpdater extends HostedUpdater implements SystemPackageUpdater {
    /**
     * Runs one external command, given as program and arguments, and returns its output; the
     * default, execute, throws when the command fails or runs past its time limit.
     */
    public interface Commands {
        String run(String... command) throws Exception;
    }

    private static final Gson GSON = new Gson();
    private final Commands commands;

    public DebPackageUpdater(UpdateContext context) {
        this(context, DebPackageUpdater::execute);
    }

    public DebPackageUpdater(UpdateContext context, Commands commands) {
        super(context, UpdaterTypeEnum.DEB);
        this.commands = commands;
    }

    /**
     * Accepts only the two channel names that become part of the marker file name, so other text
     * never reaches the path.
     */
    private static void channel(String channel) {
        if (!List.of("release", "preview").contains(channel)) {
            throw new IllegalArgumentException("Invalid update channel");
        }
    }

    /**
     * Requests can only be queued while the requests directory exists and this process may write
     * to it.
     */
    public boolean available() {
        return context.debRequests.isDirectory() && context.debRequests.canWrite();
    }

    @Override
    public void request(String channel) throws Exception {
        channel(channel);
        if (!available()) {
            throw new IllegalStateException("deb updater request service is unavailable");
        }
        // createFile is atomic, so at most one marker per channel can exist; a second request
        // fails until install deletes the marker.
        try {
            Files.createFile(new File(context.debRequests, channel + ".request").toPath());
        } catch (FileAlreadyExistsException e) {
            throw new IllegalStateException("A deb upgrade is already queued", e);
        }
    }

    @Override
    public DebUpgradeStatus status() throws Exception {
        Path path = new File(context.debState, "status.json").toPath();
        return Files.exists(path) ? GSON.fromJson(Files.readString(path), DebUpgradeStatus.class) : null;
    }

    public int install(String channel, boolean json) throws Exception {
        channel(channel);
        // id -u prints 0 only for the root user.
        if (!"0".equals(commands.run("id", "-u").trim())) {
            throw new IllegalStateException("deb installation must run as root");
        }
        Files.createDirectories(context.debState.toPath());
        Files.createDirectories(context.debWork.toPath());
        // The lock file keeps two install runs, in this or another process, from working at once;
        // tryLock returns null instead of waiting when the lock is held.
        try (var lockChannel = FileChannel.open(
                new File(context.debState, "install.lock").toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            FileLock lock = lockChannel.tryLock();
            if (lock == null) {
                throw new IllegalStateException("A deb installation is already running");
            }
            try {
                Path marker = new File(context.debRequests, channel + ".request").toPath();
                // The marker's modification time becomes requestedAt, so a poller can tell this
                // run from older statuses; with no marker the current time is used.
                long requestedAt = Files.exists(marker, LinkOption.NOFOLLOW_LINKS)
                        ? Files.getLastModifiedTime(marker, LinkOption.NOFOLLOW_LINKS).toMillis()
                        : System.currentTimeMillis();
                Files.deleteIfExists(marker);
                DebUpgradeStatus result = new DebUpgradeStatus();
                result.requestedAt = requestedAt;
                File packageFile = new File(context.debWork, "update.deb");
                // From here on any failure is caught, saved as an error status and reported as
                // exit code 1 rather than thrown.
                try {
                    save(result, "validate", "running", "upgrade.deb.status.validating", json);
                    Version version = new DefaultUpdateCatalog().readVersion(context, channel);
                    // The download is only accepted after a size and hash check, so a manifest
                    // without a positive size and a 64-hex-digit SHA-256 is refused before
                    // anything is fetched.
                    if (version.getZipFileSize() <= 0 || version.getZipSha256() == null
                            || !version.getZipSha256().matches("[0-9a-fA-F]{64}")) {
                        throw new IllegalStateException("deb manifest must include size and SHA-256");
                    }
                    result.version = version.getArtifactVersion();
                    result.buildId = version.getBuildId();
                    save(result, "download", "running", "upgrade.status.downloading", json);
                    String url = new DefaultUpdateCatalog().selectPackageSource(version, false,
                            context.packageSource);
                    // Removes a leftover file from an earlier run so the check below only ever
                    // sees this download.
                    Files.deleteIfExists(packageFile.toPath());
                    if (context.http.download(URI.create(url), packageFile) != 200
                            || PackageFiles.invalid(
                            packageFile, version.getZipFileSize(), version.getZipSha256(), null)) {
                        throw new IOException("Invalid deb update package");
                    }
                    String name = commands.run("dpkg-deb", "--field", packageFile.toString(), "Package").trim();
                    String packageVersion = commands.run("dpkg-deb", "--field", packageFile.toString(),
                            "Version").trim();
                    String arch = commands.run("dpkg-deb", "--field", packageFile.toString(),
                            "Architecture").trim();
                    String expectedVersion = version.getDebPackageVersion();
                    // Without an explicit deb version, the package version must be
                    // artifact+buildId, or the artifact version (for a snapshot, also its base
                    // plus a ~suffix) followed by +, 14 digits, a hyphen and the build id. For
                    // artifact 2.1.0-SNAPSHOT and build b7, 2.1.0~rc.3+ then 14 digits then -b7
                    // passes.
                    String legacyVersionPattern = Pattern.quote(version.getArtifactVersion());
                    if (version.getArtifactVersion().endsWith("-SNAPSHOT")) {
                        legacyVersionPattern = "(?:" + legacyVersionPattern
                                + "|" + Pattern.quote(version.getArtifactVersion()
                                .substring(0, version.getArtifactVersion().length() - 9)) + "~[A-Za-z0-9.+~-]+)";
                    }
                    boolean matchesVersion = expectedVersion != null && !expectedVersion.isEmpty()
                            ? expectedVersion.equals(packageVersion)
                            : packageVersion.equals(version.getArtifactVersion() + "+" + version.getBuildId())
                            || packageVersion.matches(legacyVersionPattern
                            + "\\+[0-9]{14}-" + Pattern.quote(version.getBuildId()));
                    // Name, version and architecture must all match the manifest and the host's
                    // dpkg architecture before anything is installed.
                    if (!context.packageName.equals(name) || !matchesVersion
                            || !commands.run("dpkg", "--print-architecture").trim()
                            .equals(arch)) {
                        throw new IllegalStateException(
                                "deb package identity does not match the manifest or host");
                    }
                    save(result, "update", "running", "upgrade.deb.status.installing", json);
                    commands.run("dpkg", "--install", packageFile.toString());
                    // dpkg's own record is rechecked: the installed version must equal the package
                    // just checked and its status must read install ok installed.
                    String installed = commands.run("dpkg-query", "--show",
                            "--showformat=${Version}", context.packageName).trim();
                    String installedStatus = commands.run("dpkg-query", "--show",
                            "--showformat=${Status}", context.packageName).trim();
                    if (!packageVersion.equals(installed)
                            || !"install ok installed".equals(installedStatus)) {
                        throw new IllegalStateException("Installed deb package verification failed");
                    }
                    save(result, "restart", "running", "upgrade.status.restarting", json);
                    // With the default runner, is-active exits non-zero for an inactive service
                    // and so throws; the main PID must then be a positive number, and kill -0
                    // confirms that process exists.
                    commands.run("systemctl", "restart", context.serviceName);
                    commands.run("systemctl", "is-active", "--quiet", context.serviceName);
                    String pid = commands.run("systemctl", "show", "--property=MainPID",
                            "--value", context.serviceName).trim();
                    if (!pid.matches("[1-9][0-9]*")) {
                        throw new IllegalStateException("Application service did not recover");
                    }
                    commands.run("kill", "-0", pid);
                    save(result, "complete", "complete", "upgrade.deb.status.completed", json);
                    return 0;
                } catch (Exception error) {
                    save(result, "error", "error", "upgrade.error.generic", json);
                    System.err.println("deb update failed: " + error.getMessage());
                    return 1;
                } finally {
                    Files.deleteIfExists(packageFile.toPath());
                }
            } finally {
                // Releasing here, with the channel closed by try-with-resources, lets the next
                // install take the lock.
                lock.release();
            }
        }
    }

    /**
     * Updates the one status object in place, so each saved stage keeps the version, build and
     * requestedAt set earlier, then echoes it to standard output as JSON or as stage: message.
     */
    private void save(DebUpgradeStatus result, String stage, String status, String message,
                      boolean json) throws Exception {
        result.stage = stage;
        result.status = status;
        result.message = message;
        result.updatedAt = System.currentTimeMillis();
        Path path = new File(context.debState, "status.json").toPath();
        // The temporary file sits in the same directory so the move can be atomic: readers of
        // status.json see the old or the new document, never a partly written one.
        Path temporary = Files.createTempFile(
                context.debState.toPath(), "status-", ".json");
        try {
            Files.writeString(temporary, GSON.toJson(result), StandardCharsets.UTF_8);
            if (FileSystems.getDefault().supportedFileAttributeViews()
                    .contains("posix")) {
                // Read access for group and others lets processes other than the installing user
                // read the status.
                Files.setPosixFilePermissions(
                        temporary, PosixFilePermissions.fromString("rw-r--r--"));
            }
            Files.move(temporary, path,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone and this does nothing; it only
            // cleans up when writing or moving failed.
            Files.deleteIfExists(temporary);
        }
        System.out.println(json ? GSON.toJson(result) : stage + ": " + message);
    }

    private static String execute(String... command) throws Exception {
        File output = Files.createTempFile("syrodor-deb-command-", ".log").toFile();
        // Standard error is merged into standard output and both go to a temporary file, so a
        // chatty command cannot block on a full pipe and its output is kept for the error message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // Waits up to ten minutes; a command still running then is killed and reported as a
            // timeout.
            if (!process.waitFor(10, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException("deb command timed out");
            }
            String text = Files.readString(output.toPath());
            if (process.exitValue() != 0) {
                throw new IOException(command[0] + " failed (exit " + process.exitValue() + "): " + text);
            }
            return text;
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            Files.deleteIfExists(output.toPath());
        }
    }
}
