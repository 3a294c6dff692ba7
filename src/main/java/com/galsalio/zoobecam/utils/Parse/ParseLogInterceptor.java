/*
 * Network interceptor that logs the body of each Parse HTTP response under the tag
 * "Response_Body". It reads the whole body into memory, then returns a copy of the response with
 * the same status and headers and a new stream over the saved bytes, so the library can still read
 * the body.
 */
package com.galsalio.zoobecam.utils.Parse;

import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;
import com.galsalio.sdk.logging.DefaultLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParseLogInterceptor implements ParseNetworkInterceptor {

    @Override
    public ParseHttpResponse intercept(Chain chain) throws IOException {
        ParseHttpRequest request = chain.getRequest();
        // The request is sent first; only the response is inspected.
        ParseHttpResponse response = chain.proceed(request);
        InputStream is = response.getContent();
        ByteArrayOutputStream responseBodyByteStream = new ByteArrayOutputStream();
        byte[] byteChunk = new byte[1024];
        int n;
        try {
            // Copies the body in 1024-byte chunks until read returns -1. The finally block closes
            // the stream even if a read throws.
            while ((n = is.read(byteChunk, 0, byteChunk.length)) != -1) {
                responseBodyByteStream.write(byteChunk, 0, n);
            }
        } finally {
            is.close();
        }
        byte[] responseBodyBytes = responseBodyByteStream.toByteArray();
        // Decoded with the platform default charset, for logging only.
        String responseBody = new String(responseBodyBytes);
        DefaultLogger.d("Response_Body",responseBody);

        // the body stream was consumed above, so hand on a fresh copy
        return new ParseHttpResponse.Builder(response).setContent(new ByteArrayInputStream(responseBodyBytes)).build();
    }
}
