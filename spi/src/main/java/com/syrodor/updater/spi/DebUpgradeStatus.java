/*
 * Fields only, with no logic; every field is public and mutable.
 */
package com.syrodor.updater.spi;

/**
 * The last stage of a deb install, as saved to status.json.
 */
public class DebUpgradeStatus {
    public String stage;
    public String status;
    public String message;
    public String version;
    public String buildId;
    public long requestedAt;
    public long updatedAt;
}
