/*
 * Lets providers reach HTTP only through the host: download streams a body into a file, and send
 * returns a response body as a String.
 */
package com.syrodor.updater.spi;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The host application's HTTP capability.
 */
public interface UpdateHttp {

    /**
     * Writes the response body to the file and returns the HTTP status.
     */
    int download(URI uri, File file) throws Exception;

    HttpResponse<String> send(HttpRequest request) throws Exception;
}
