/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection. The constructor opens the
 * connection, sets the headers and opens the request body stream, so every header has to be set
 * before getOutputStream is called. writeFilePart can then be called any number of times to stream
 * files as parts, and readResponseLines must come last because it writes the closing boundary,
 * closes the writer and disconnects. Part headers go through a character PrintWriter, while file
 * bytes go straight to the underlying output stream. For that reason the writer is flushed before
 * raw bytes are written.
 */
package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MultipartRequest {

    public HttpURLConnection connection;
    /**
     * Separates the parts; it is made of "===", the current millisecond clock value and "===", and
     * it is declared in the Content-Type header.
     */
    public final String boundary;
    public PrintWriter writer;
    public OutputStream outputStream;

    public MultipartRequest(String url, String charset, String apiKey, String auth) throws IOException {

        this.boundary = "===" + System.currentTimeMillis() + "===";

        URL url1 = new URL(url);
        connection = (HttpURLConnection) url1.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary );
        connection.setRequestProperty("User-Agent", "Example SDK Agent");
        if (auth != null) {
            connection.setRequestProperty("auth", auth);
        }
        if (apiKey != null)
            connection.setRequestProperty("X-ABBI-KEY", apiKey);
        connection.setRequestProperty("OS", "Android");

        outputStream = connection.getOutputStream();
        // The writer autoflushes on println only; part headers are encoded in the caller's
        // charset.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public List<String> readResponseLines() {
        BufferedReader reader = null;
        List<String> response = new ArrayList<>();

        try {

            // Ends the last part with CRLF, then writes the terminating --boundary-- line and
            // closes the writer, which closes the body stream too.
            writer.append("\r\n").flush();
            writer.append("--").append(boundary).append("--").append("\r\n");
            writer.close();
            // Only a 200 response has its body read, line by line in the platform default charset;
            // any other code or any exception returns the lines collected so far, possibly none.
            int responseCode2 = connection.getResponseCode();
            if (responseCode2 == 200) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.defaultCharset()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
                connection.disconnect();
            }
        } catch (Exception el) {
        } finally {
            if (reader!=null) {
                try {
                    reader.close();
                } catch (Exception ignored) {

                }
            }
            // The connection is disconnected in every case, so the object can't be used after this
            // call.
            connection.disconnect();
        }

        return response;
    }

    public void writeFilePart(String formField, File uploadFile, String fileName) {
        try {
            // Each part opens with --boundary, then a disposition naming the form field and file
            // name, a content type guessed from the file name, and a blank line before the raw
            // bytes.
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"").append(formField).append("\"; filename=\"").append(fileName).append("\"").append("\r\n");
            writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            // The file is copied in 4 KB chunks straight to the body stream; the CRLF that ends
            // the part is written only if the copy completes.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            FileInputStream inputStream = new FileInputStream(uploadFile);
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                inputStream.close();
                writer.append("\r\n");
                writer.flush();
            } catch(Exception ie) {

            } finally {
                try {
                    // The file is closed whether or not the copy failed; failures are not passed
                    // on to the caller.
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        } catch(Exception ie) {
        }
    }
}
