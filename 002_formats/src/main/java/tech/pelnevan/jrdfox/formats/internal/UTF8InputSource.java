package tech.pelnevan.jrdfox.formats.internal;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads code points from a stream of UTF-8 bytes.
 */
public class UTF8InputSource extends UTF16InputSource {

    public UTF8InputSource(InputStream inputStream) {
        super(new InputStreamReader(inputStream,StandardCharsets.UTF_8));
    }

}
