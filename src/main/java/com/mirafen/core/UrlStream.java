/*
 * Wraps a URL connection for one request-and-response exchange. connect opens the connection
 * lazily, once, with input and output enabled and caching off. getOutputStream returns the request
 * body stream, and getInputStream returns the response, opening the output first if no caller has.
 * readBytes drains the whole response into a byte array, and readText decodes it with the platform
 * default charset. close reads the response if no read began, closes both streams and clears the
 * state, so the next use opens a new connection.
 */
package com.mirafen.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Represents a stream that is connected to a URL.
 */
public class UrlStream extends Composite {
    /**
     * The URL represented by the stream.
     */
    private URL url;
    private URLConnection connection;

    /**
     * The output stream to send data to.
     */
    private OutputStream output;

    /**
     * The input stream to get data from.
     */
    private InputStream input;

    /**
     * True if reading from the stream has already started.
     */
    private boolean readStarted;

    public UrlStream(URL url) throws IOException  {
        this.url = url;
    }

    public void connect() throws IOException {
        if(connection == null) {
            connection = url.openConnection();
            // These flags must be set before the connection connects, and they are applied only
            // when the connection is first created.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
        }
    }

    public void close() {
        try {
            // Drains an unread response before closing, ignoring any failure.
            if(!readStarted) {
                try {
                    readText();
                }
                catch(Throwable t) {
                }
            }
            if(output != null) {
                output.close();
            }
            if(input != null) {
                input.close();
            }
        }
        catch(Throwable t) {
        }
        finally {
            // Runs even after an error, so the object can be reused with a fresh connection.
            readStarted = false;
            input = null;
            output = null;
            connection = null;
        }
    }

    public InputStream getInputStream() throws IOException {
        connect();
        if(output == null ) {
            getOutputStream();
        }
        input =  connection.getInputStream();
        return input;
    }

    public OutputStream getOutputStream() throws IOException {
        connect();
        output = connection.getOutputStream();
        return output;
    }

    public byte[] readBytes() throws IOException {
        // Marks the read as started, so close does not try to read the response a second time.
        readStarted = true;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
        InputStream is = getInputStream();
        byte[] cs = new byte[4096];
        int i;
        // read returns -1 at end of stream; zero-length reads add nothing and the loop continues.
        while((i = is.read(cs)) >= 0) {
            if (i > 0) {
                buf.write(cs, 0, i);
            }
        }
        buf.close();
        return buf.toByteArray();
    }

    public String readText() throws IOException {
        return new String(readBytes());
    }

    public String toString() {
        return super.toString();
    }
}
