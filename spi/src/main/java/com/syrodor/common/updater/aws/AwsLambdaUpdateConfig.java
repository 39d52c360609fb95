/*
 * Holds no state, and fromEnvironment returns a new empty instance on every call; the private
 * constructor makes that factory the only way to create one.
 */
package com.syrodor.common.updater.aws;

/**
 * Settings for updates of a Lambda deployment. None of the providers here reads any of them.
 */
public final class AwsLambdaUpdateConfig {

    private AwsLambdaUpdateConfig() {
    }

    public static AwsLambdaUpdateConfig fromEnvironment() {
        return new AwsLambdaUpdateConfig();
    }
}
