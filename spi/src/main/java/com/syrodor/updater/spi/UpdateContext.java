/*
 * Holds the paths, launch arguments, ports, packaging settings and callbacks that an updater
 * receives, as an immutable object assembled through the nested Builder, whose public fields start
 * at defaults. build() passes the builder to the constructor. The constructor rejects a null root,
 * temp or updateTemp, clones the argument array, copies the JVM argument list and takes every
 * other field as it is. A second Builder constructor copies an existing context, so a caller can
 * change a few fields and build a new context.
 */
package com.syrodor.updater.spi;

import com.syrodor.common.updater.aws.AwsLambdaUpdateConfig;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

public final class UpdateContext {

    public final File root;
    public final File temp;
    public final File updateTemp;
    public final File executable;
    public final String[] arguments;
    public final List<String> jvmArguments;
    public final int port;
    public final IntSupplier currentPort;
    public final String fileArch;
    public final String metadataOrigin;
    public final String manifestFilename;
    public final String packageSource;
    public final boolean lambda;
    public final AwsLambdaUpdateConfig aws;
    public final Predicate<String> bundledTheme;
    public final Runnable stop;
    public final Runnable releaseJdbcDrivers;
    public final IntConsumer exit;
    public final UpdateHttp http;
    public final DockerConnection docker;
    public final File debRequests;
    public final File debState;
    public final File debWork;
    public final String packageName;
    public final String serviceName;

    /**
     * The copies keep later writes to the builder's array or list from reaching this context.
     * List.copyOf throws on a null list or a null element, and clone throws if arguments is null.
     */
    public UpdateContext(Builder builder) {
        this.root = Objects.requireNonNull(builder.root);
        this.temp = Objects.requireNonNull(builder.temp);
        this.updateTemp = Objects.requireNonNull(builder.updateTemp);
        this.executable = builder.executable;
        this.arguments = builder.arguments.clone();
        this.jvmArguments = List.copyOf(builder.jvmArguments);
        this.port = builder.port;
        this.currentPort = builder.currentPort;
        this.fileArch = builder.fileArch;
        this.metadataOrigin = builder.metadataOrigin;
        this.manifestFilename = builder.manifestFilename;
        this.packageSource = builder.packageSource;
        this.lambda = builder.lambda;
        this.aws = builder.aws;
        this.bundledTheme = builder.bundledTheme;
        this.stop = builder.stop;
        this.releaseJdbcDrivers = builder.releaseJdbcDrivers;
        this.exit = builder.exit;
        this.http = builder.http;
        this.docker = builder.docker;
        this.debRequests = builder.debRequests;
        this.debState = builder.debState;
        this.debWork = builder.debWork;
        this.packageName = builder.packageName;
        this.serviceName = builder.serviceName;
    }

    /**
     * The live supplier wins when one is set, and the fixed port is the fallback. With port 8080
     * and a supplier returning 9090 the result is 9090; with no supplier it is 8080.
     */
    public int port() {
        return currentPort == null ? port : currentPort.getAsInt();
    }


    public static final class Builder {

        public Builder() {
        }

        /**
         * Starts a builder pre-filled with the values of an existing context.
         */
        public Builder(UpdateContext context) {
            // Field initializers, including the environment lookup for aws, still run before these
            // assignments, and each value is then overwritten. arguments shares the context's
            // array here, but build() clones it again.
            this.root = context.root;
            this.temp = context.temp;
            this.updateTemp = context.updateTemp;
            this.executable = context.executable;
            this.arguments = context.arguments;
            this.jvmArguments = context.jvmArguments;
            this.port = context.port;
            this.currentPort = context.currentPort;
            this.fileArch = context.fileArch;
            this.metadataOrigin = context.metadataOrigin;
            this.manifestFilename = context.manifestFilename;
            this.packageSource = context.packageSource;
            this.lambda = context.lambda;
            this.aws = context.aws;
            this.bundledTheme = context.bundledTheme;
            this.stop = context.stop;
            this.releaseJdbcDrivers = context.releaseJdbcDrivers;
            this.exit = context.exit;
            this.http = context.http;
            this.docker = context.docker;
            this.debRequests = context.debRequests;
            this.debState = context.debState;
            this.debWork = context.debWork;
            this.packageName = context.packageName;
            this.serviceName = context.serviceName;
        }

        /**
         * These defaults are relative to the working directory, unlike the deb paths below, which
         * are absolute.
         */
        public File root = new File(".");
        public File temp = new File("temp");
        public File updateTemp = new File("conf/update-temp");
        /**
         * Stays null unless set, and the constructor does not check it; the same holds for http
         * and docker.
         */
        public File executable;
        public String[] arguments = new String[0];
        public List<String> jvmArguments = List.of();
        public int port = 8080;
        /**
         * When set, this overrides port in port().
         */
        public IntSupplier currentPort;
        public String fileArch = "";
        public String metadataOrigin = "";
        public String manifestFilename = "";
        public String packageSource = "dl";
        public boolean lambda;
        public AwsLambdaUpdateConfig aws = AwsLambdaUpdateConfig.fromEnvironment();
        /**
         * By default no path counts as bundled.
         */
        public Predicate<String> bundledTheme = path -> false;
        public Runnable stop = () -> {
        };
        public Runnable releaseJdbcDrivers = () -> {
        };
        /**
         * If a caller keeps this default, calling exit ends the whole JVM with the given status.
         */
        public IntConsumer exit = System::exit;
        public UpdateHttp http;
        public DockerConnection docker;
        public File debRequests = new File("/var/lib/syrodor/upgrade-request");
        public File debState = new File("/var/lib/syrodor-updater");
        public File debWork = new File("/var/cache/syrodor-updater");
        public String packageName = "syrodor";
        public String serviceName = "syrodor.service";

        /**
         * Can be called repeatedly, and each context gets its own copies of arguments and
         * jvmArguments.
         */
        public UpdateContext build() {
            return new UpdateContext(this);
        }
    }
}
