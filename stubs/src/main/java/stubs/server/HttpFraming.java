// Stand-in for the remote data server, which can't be had here: the HTTP wrapping of its messages (POST in, 200 reply out).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads an HTTP/1.1 request whose body is a packetized message, and writes the reply message as
 * the body of a keep-alive response.
 */
class HttpFraming {

    /**
     * Returns the request body, or null at a clean end of stream.
     */
    static byte[] readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        // Here any method other than POST ends the connection with an IOException, whereas
        // HTTP/1.1 has a server answer a method it does not implement with a 501 status.
        if (!line.startsWith("POST ")) {
            throw new IOException("Unsupported HTTP request: " + line);
        }
        long length = -1;
        boolean chunked = false;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int idx = line.indexOf(':');
            if (idx <= 0) {
                continue;
            }
            String name = line.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(idx + 1).trim();
            if (name.equals("content-length")) {
                // A repeated Content-Length header simply overwrites the earlier value here,
                // whereas HTTP/1.1 treats differing repeated lengths as an invalid request.
                length = Long.parseLong(value);
            } else if (name.equals("transfer-encoding") && value.equalsIgnoreCase("chunked")) {
                chunked = true;
            }
        }
        if (chunked) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while ((line = readLine(in)) != null && line.length() > 0) {
                        // Trailer lines.
                    }
                    return body.toByteArray();
                }
                body.write(readFully(in, n));
                readLine(in);
            }
        }
        if (length < 0) {
            throw new IOException("HTTP request without a length");
        }
        return readFully(in, (int) length);
    }

    static void writeResponse(OutputStream out, byte[] body) throws IOException {
        String h = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\nConnection: keep-alive\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) {
            throw new IOException("HTTP body ended early");
        }
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int n = sb.length();
                if (n > 0 && sb.charAt(n - 1) == '\r') {
                    sb.setLength(n - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        if (sb.length() == 0) {
            return null;
        }
        throw new IOException("HTTP line ended early");
    }

}
