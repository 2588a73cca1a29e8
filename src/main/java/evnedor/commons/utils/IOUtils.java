package evnedor.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils extends org.apache.commons.io.IOUtils {

    /**
     * Reads to the end of the stream and decodes it as UTF-8. A length of zero or less uses the
     * default buffer size.
     */
    public static String readString(InputStream is, int length) throws IOException {
        // length (Content-Length) is only the expected size: a gzip body is longer once uncompressed
        ByteArrayOutputStream os = new ByteArrayOutputStream(length > 0 ? length : DEFAULT_BUFFER_SIZE);
        copy(is, os);
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }
}
