package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data upload (see MultipartRequest) whose finish reports failure: a reply
 * other than 200 throws an IOException whose message is the status code (AppIntegrationTask
 * reads it, e.g. "400").
 */
public class MultipartUpload extends MultipartRequest {

    public MultipartUpload(String url, String charset, String apiKey, String auth) throws IOException {
        super(url, charset, apiKey, auth);
    }

    public void addFilePart(String formField, File uploadFile, String fileName) {
        writeFilePart(formField, uploadFile, fileName);
    }

    /**
     * Closes the body, sends the request and returns the reply's lines.
     */
    public List<String> finish() throws IOException {
        writer.append("\r\n").flush();
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();
        List<String> response = new ArrayList<>();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.valueOf(status));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.defaultCharset()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
        return response;
    }
}
