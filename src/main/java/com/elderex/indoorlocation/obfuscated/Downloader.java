package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a connection the caller opened. open() buffers the whole body, so the caller
 * may disconnect before reading stream.
 */
public final class Downloader {
    public Context context;
    public URL url;
    public HttpURLConnection connection;
    public InputStream stream;

    public Downloader(Context context) {
        this.context = context;
    }

    /**
     * Sets stream to the buffered body of a 2xx answer; stream is null without a connection, on
     * any other status or on an IO error.
     */
    public Downloader open() {
        this.stream = null;
        if (this.connection == null) {
            return this;
        }
        try {
            int status = this.connection.getResponseCode();
            if (status < 200 || status > 299) {
                return this;
            }
            InputStream in = this.connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                FileStore.copy(in, body);
                this.stream = new ByteArrayInputStream(body.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.stream = null;
        }
        return this;
    }
}
