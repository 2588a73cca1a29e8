package evnedor.commons.utils;

import evnedor.commons.exception.HttpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class UrlUtils {

    /**
     * Sets both timeouts, in milliseconds, and asks for gzip, so callers must read the body
     * through getUncompressedInputStream.
     */
    public static HttpURLConnection getConnection(String url, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null managers and a null random source select the platform defaults.
            sslContext.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Once Accept-Encoding is set by hand, HttpURLConnection no longer decompresses on its
        // own. The gzip check below handles it.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        return connection;
    }

    /**
     * Writing the body sends the request, so the method and headers have to be set before it.
     */
    public static HttpURLConnection getConnection(String url, String method, String body, String contentType, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = getConnection(url, timeout);
        connection.setRequestMethod(method);
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The length is the UTF-8 byte count, not the character count: "ação" is 6 bytes.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bytes);
            }
        }
        return connection;
    }

    public static InputStream getUncompressedInputStream(HttpURLConnection connection) throws IOException {
        // Status 400 and above is read from the error stream, which can be null.
        InputStream is = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (is == null) {
            // An empty stream stands in for null, so callers never get null.
            return new ByteArrayInputStream(new byte[0]);
        }
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    public static void doExponentialBackoff(int tentativa) throws InterruptedException {
        // Waits 1 s, 2 s and 4 s for attempts 1, 2 and 3. Attempt 0 or below waits 1 s.
        Thread.sleep(1000L << Math.max(0, tentativa - 1));
    }

    public static byte[] download(String url, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
        HttpURLConnection connection = getConnection(url, timeout);
        try {
            // Any status other than 200, other 2xx codes included, raises HttpException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpException(connection.getResponseCode(), connection.getResponseMessage());
            }
            try (InputStream is = getUncompressedInputStream(connection)) {
                // The whole body is held in memory.
                return IOUtils.toByteArray(is);
            }
        } finally {
            // Disconnects on both success and failure.
            connection.disconnect();
        }
    }
}
