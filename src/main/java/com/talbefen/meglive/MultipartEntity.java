package com.talbefen.meglive;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A helper class for constructing multipart/form-data HTTP entities.
 */
@Keep
public final class MultipartEntity implements HttpEntity {
    /**
     * Boundary alphabet of 64 characters, all allowed in a multipart boundary.
     */
    public static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    public final byte[] BINARY_ENCODING = ("Content-Transfer-Encoding: binary\r\n\r\n").getBytes();
    public final byte[] BIT_ENCODING = ("Content-Transfer-Encoding: 8bit\r\n\r\n").getBytes();
    /**
     * Fixed per instance; the Content-Type header and every part delimiter must use this same
     * value.
     */
    public String mBoundary = null;

    /**
     * Internal buffer holding everything that's been added to this entity.
     */
    public final ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();

    /**
     * Creates a new multipart entity.
     */
    public MultipartEntity() {
        this.mBoundary = generateBoundary();
    }

    /**
     * Generates a suitable boundary for use in multiparts.
     */
    public static String generateBoundary() {
        final StringBuffer multipartBoundary = new StringBuffer();
        final Random rand = new Random();
        // 30 random characters from MULTIPART_CHARS make the boundary unlikely to appear inside
        // part data.
        for (int i = 0; i < 30; i++) {
            multipartBoundary.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        return multipartBoundary.toString();
    }

    /**
     * Returns a Mime Content-Disposition header for attachments based on params
     *
     * @param key      the key of the mime attachment
     * @param fileName the name of the attachment
     * @return the full key-value header string, including CRLF
     */
    public static byte[] getContentDispositionBytes(String key, String fileName) {
        StringBuilder buf = new StringBuilder();
        buf.append("Content-Disposition: form-data; name=\"")
                .append(key)
                .append("\"");
        // An empty fileName leaves out the filename parameter, so the part is a plain form field
        // instead of a file.
        if (!"".equals(fileName)) {
            buf.append("; filename=\"")
                    .append(fileName)
                    .append("\"");
        }
        buf.append("\r\n"); // CRLF
        return buf.toString().getBytes();
    }

    @Override
    public boolean isRepeatable() {
        // Not repeatable because writeTo appends the closing delimiter to the buffer; a second
        // write would add it again.
        return false;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public long getContentLength() {
        // Counts the closing delimiter that writeTo appends.
        return mOutputStream.toByteArray().length + ("--" + mBoundary + "--\r\n").getBytes().length;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
    }

    @Override
    public void consumeContent() {
        // no-op
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(mOutputStream.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The closing delimiter is appended only here, so all parts must be written before writeTo
        // is called.
        String endString = "--" + mBoundary + "--\r\n";
        mOutputStream.write(endString.getBytes());
        out.write(mOutputStream.toByteArray());
    }

    /**
     * Writes a data chunk to out ends with \r\n.
     *
     * @param key             parameter key
     * @param data            parameter data
     * @param type            content type of the part
     * @param enc             may be following values:
     *                        <ul>
     *                        <li><strong>BINARY_ENCODING</strong></li>
     *                        <li><strong>BIT_ENCODING</strong></li>
     *                        </ul>
     * @param fileName        file name of the part, or "" as empty string for none
     */
    public void writeToOutputStream(String key, final byte[] data, String type, final byte[] enc, String fileName) {
        // Part layout is delimiter, Content-Type, Content-Disposition, encoding line, data, then
        // CRLF before the next delimiter.
        try {
            mOutputStream.write(("--" + mBoundary + "\r\n").getBytes());
            mOutputStream.write(("Content-Type: " + type + "\r\n").getBytes());
            mOutputStream.write(getContentDispositionBytes(key, fileName));
            // Both encoding constants end in a blank line, which separates the part headers from
            // the data.
            mOutputStream.write(enc);
            mOutputStream.write(data);
            mOutputStream.write("\r\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
