/*
 * Wraps an already-produced response body as a byte stream, together with an optional content type
 * and an optional charset kept as strings, so the body can be written out unchanged. The static
 * create methods turn Optional MediaType and Charset values into their string forms before
 * construction. getMediaType rebuilds a MediaType from those strings each time it is called.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Functions;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;

public class RawResponse implements WriteableResponse {

    final InputStream rawResponse;
    final Optional<String> contentType;
    final Optional<String> charset;

    public RawResponse(InputStream rawResponse, String contentType, String charset) {
        this.rawResponse = rawResponse;
        this.contentType = Optional.fromNullable(contentType);
        this.charset = Optional.fromNullable(charset);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        // Copies the remaining bytes of the stream to os; neither stream is closed here.
        IOUtils.copy(rawResponse, os);
    }

    @Override
    public Optional<String> getContentType() {
        return contentType;
    }

    @Override
    public Optional<String> getContentCharset() {
        return charset;
    }

    @Override
    public Optional<MediaType> getMediaType() {
        if (contentType.isPresent()) {
            MediaType mediaType = MediaType.valueOf(contentType.get());
            // With a stored charset the type is rebuilt with charset as its only parameter, so
            // other parameters parsed from contentType are dropped; "text/xml" with "UTF-8" gives
            // text/xml;charset=UTF-8.
            if (charset.isPresent()) {
                mediaType = new MediaType(mediaType.getType(), mediaType.getSubtype(), Collections.singletonMap("charset", charset.get()));
            }
            return Optional.of(mediaType);
        }
        return Optional.absent();
    }

    public static RawResponse create(String stringResponse, Optional<MediaType> contentType, Optional<Charset> charset) {
        // An absent charset falls back to DEFAULT_CHARSET, and that same charset both encodes the
        // string and is recorded, so the declared charset matches the bytes.
        Charset theCharset = charset.or(DEFAULT_CHARSET);
        return create(new ByteArrayInputStream(stringResponse.getBytes(theCharset)), contentType, Optional.of(theCharset));
    }

    public static RawResponse create(InputStream rawResponse, Optional<MediaType> contentType, Optional<Charset> charset) {
        // Absent optionals become null here, and the constructor turns null back into an absent
        // value.
        return new RawResponse(
                rawResponse,
                contentType.transform(Functions.toStringFunction()).orNull(),
                charset.transform(Functions.toStringFunction()).orNull()
        );
    }

    public static RawResponse create(InputStream rawResponse, String contentType, Optional<Charset> charset) {
        return new RawResponse(
                rawResponse,
                contentType,
                charset.transform(Functions.toStringFunction()).orNull()
        );
    }

    public InputStream getRawResponse() {
        return rawResponse;
    }
}
