package pl.velvilin.android.common.tools;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpResponseException;

import pl.velvilin.android.common.Unipass;

/**
 * HTTP helpers of the Unipass calls: query strings, form and multipart requests, and the one-way
 * encoding of the password kept in the account.
 */
public final class Util {

    private static final String CHARSET = "UTF-8";
    /**
     * In milliseconds: 30 seconds for connecting and 30 for reading.
     */
    private static final int TIMEOUT = 30000;
    private static final String LINE_END = "\r\n";

    private Util() {
    }

    /**
     * Builds the query string of the parameters.
     *
     * @param params parameters, may be null
     * @return "?k=v&k2=v2" with names and values URL-encoded, or "" when there are none
     */
    public static String encodeUrl(Bundle params) {
        String form = encodeForm(params);
        // For example, a=x y gives "?a=x+y", since URLEncoder writes a space as "+".
        return form.length() == 0 ? "" : "?" + form;
    }

    /**
     * Opens the url and reads its answer.
     *
     * @see #openUrl(String, String, String, Bundle)
     */
    public static Unipass.Response openUrl(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        return openUrl(url, method, null, params);
    }

    /**
     * Opens the url and reads its answer.
     *
     * @param url         full address, with its query string
     * @param method      http method
     * @param contentType the kind of body expected back (sent as Accept), may be null
     * @param params      sent as a form body for POST and DELETE, may be null
     * @return the body, the Last-Modified header and the status
     * @throws HttpResponseException for a status of 400 or more
     * @throws IOException           if the connection fails
     */
    public static Unipass.Response openUrl(String url, String method, String contentType, Bundle params)
            throws MalformedURLException, IOException {
        HttpURLConnection connection = open(url, method, contentType);
        try {
            // Only POST and DELETE send a body; for other methods the parameters must already be
            // in the url, e.g. through encodeUrl.
            if (Unipass.METHOD_POST.equals(method) || Unipass.METHOD_DELETE.equals(method)) {
                // With no parameters, the body is sent empty with a length of 0.
                byte[] body = encodeForm(params).getBytes(CHARSET);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                // The declared length must match the bytes written exactly, or the connection
                // throws.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            return readResponse(connection);
        } finally {
            // Runs on every path, including the HttpResponseException thrown for an error status.
            connection.disconnect();
        }
    }

    /**
     * Posts the parameters and the file as multipart/form-data.
     *
     * @param url       full address, with its query string
     * @param params    text fields, may be null
     * @param fieldName name of the file field
     * @param file      the file sent
     * @return the body, the Last-Modified header and the status
     * @throws HttpResponseException for a status of 400 or more
     * @throws IOException           if the connection fails or the file cannot be read
     */
    public static Unipass.Response openMultipartUrl(String url, Bundle params, String fieldName, File file)
            throws MalformedURLException, IOException {
        // The boundary is the hex form of System.nanoTime after a fixed prefix; it has to stay out
        // of the content sent.
        String boundary = "----UnipassBoundary" + Long.toHexString(System.nanoTime());

        StringBuilder head = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value == null) {
                    continue;
                }
                head.append("--").append(boundary).append(LINE_END);
                head.append("Content-Disposition: form-data; name=\"").append(key).append('"').append(LINE_END);
                // Each value is written with its toString.
                head.append(LINE_END).append(value).append(LINE_END);
            }
        }
        head.append("--").append(boundary).append(LINE_END);
        head.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(file.getName()).append('"').append(LINE_END);
        // Guessed from the file name's extension; when unknown, application/octet-stream is used.
        String fileType = HttpURLConnection.guessContentTypeFromName(file.getName());
        head.append("Content-Type: ").append(fileType != null ? fileType : "application/octet-stream").append(LINE_END);
        head.append(LINE_END);
        // The length counts bytes, not chars, so the head is encoded first; "é", for instance,
        // takes 2 bytes in UTF-8.
        byte[] headBytes = head.toString().getBytes(CHARSET);
        byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET);

        HttpURLConnection connection = open(url, Unipass.METHOD_POST, null);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The sum is a long because file.length() is; if the file's size changes before it is
            // copied, the length no longer matches and the request fails.
            connection.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                out.write(headBytes);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.write(tailBytes);
            } finally {
                in.close();
                out.close();
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The form in which the password is kept in the account: the hex SHA-256 digest of its UTF-8
     * bytes. It cannot be decoded.
     *
     * @param text the password
     * @return 64 lower-case hex digits
     */
    public static String encode(String text) {
        try {
            // For example, "abc" gives
            // ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(CHARSET));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // High nibble first. The mask drops the sign extension of negative bytes, so byte
                // -1 (0xff) gives "ff".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256 and UTF-8, so neither catch is expected to
            // run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encodeForm(Bundle params) {
        if (params == null) {
            return "";
        }
        StringBuilder form = new StringBuilder();
        try {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                // a parameter without a value is left out
                if (value == null) {
                    continue;
                }
                // The separator goes between pairs only, so there is no leading or trailing "&".
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(key, CHARSET)).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    private static HttpURLConnection open(String url, String method, String contentType)
            throws MalformedURLException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        if (contentType != null) {
            connection.setRequestProperty("Accept", contentType);
        }
        return connection;
    }

    private static Unipass.Response readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // The body of an error answer is never read; only the status and its message are passed
        // on.
        if (status >= 400) {
            throw new HttpResponseException(status, connection.getResponseMessage());
        }
        Unipass.Response response = new Unipass.Response();
        response.statusCode = status;
        // Null when the server sends no Last-Modified header.
        response.lastModified = connection.getHeaderField("Last-Modified");
        response.response = read(connection.getInputStream());
        return response;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is always decoded as UTF-8, whatever charset the answer declares.
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
