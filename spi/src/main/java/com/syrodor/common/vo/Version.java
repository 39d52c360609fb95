/*
 * A passive value object: Gson sets the private fields by name from the manifest JSON, and the
 * getters only read them. A key missing from the JSON leaves its string field null and zipFileSize
 * 0.
 */
package com.syrodor.common.vo;

import java.util.Map;

/**
 * One release as the manifest JSON describes it. Gson fills the fields.
 */
public class Version {
    private String version;
    private String channel;
    private String artifactVersion;
    private String buildId;
    private String debPackageVersion;
    /**
     * The expected byte length of the package; PackageFiles.invalid compares it with the
     * downloaded file's length.
     */
    private long zipFileSize;
    /**
     * Hex SHA-256 of the package, compared with the computed digest without regard to case.
     */
    private String zipSha256;
    /**
     * Source name, such as "dl", to the package's URL, in the manifest's order.
     */
    private Map<String, String> packageSources;

    public String getVersion() {
        return version;
    }

    public String getChannel() {
        return channel;
    }

    public String getArtifactVersion() {
        return artifactVersion;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getDebPackageVersion() {
        return debPackageVersion;
    }

    public long getZipFileSize() {
        return zipFileSize;
    }

    public String getZipSha256() {
        return zipSha256;
    }

    public Map<String, String> getPackageSources() {
        return packageSources;
    }
}
