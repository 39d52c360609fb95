/*
 * Each name is matched without regard to case against the first command-line argument to pick a
 * provider.
 */
package com.syrodor.common;

/**
 * The install types that an update provider can serve.
 */
public enum UpdaterTypeEnum {
    ZIP, DEB, DOCKER
}
