/*
 * Sends a JSON body by HTTPS POST and returns the response text through a Promise. downloadJson
 * writes the body, reads the whole response, and then lets getError decide whether the text is an
 * error reply. The Promise is rejected with that error or with any IOException, and resolved with
 * the text otherwise.
 */
package nz.co.dorravel.dorravel.model.core;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Communication {

    public static Promise<String> downloadJson(final URL url, final JSONObject data) {
        return new Promise<>(new Promise.PromiseAction<String>() {
            @Override
            public void run() {
                try {
                    // The URL must be https, since the connection is cast to HttpsURLConnection;
                    // connecting may take up to 15 s.
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

                    bw.write(data.toString());
                    bw.flush();
                    bw.close();

                    os.close();

                    connection.connect();
                    // For an HTTP error status, this throws IOException, which rejects the Promise
                    // through the catch below.
                    InputStream stream = connection.getInputStream();

                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];

                    int bytesRead;
                    // Reads in 16 KiB chunks and decodes only after all bytes are in, so a
                    // multibyte UTF-8 character split across two chunks stays whole.
                    while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
                        byteStream.write(buffer, 0, bytesRead);
                    }

                    String json = new String(byteStream.toByteArray(), StandardCharsets.UTF_8);

                    Exception e = getError(json);

                    if (e != null) {
                        reject(e);
                    } else {
                        resolve(json);
                    }
                } catch (IOException e) {
                    reject(e);
                }
            }});
    }

    /**
     * Sends an empty object, {}, as the body.
     */
    public static Promise<String> downloadJson(final URL url) {
        return downloadJson(url, new JSONObject());
    }

    /**
     * Sorts a reply into three cases. A JSON array is never an error. An object is an error only
     * when it has an "error" key, whose string becomes the message, so {"error":"x"} rejects with
     * message x. Text that parses as neither yields the object parser's JSONException.
     */
    private static Exception getError(String json) {
        try {
            new JSONArray(json);

            // If the output of the API can be transformed into a JSONArray, there isn't an error.
            return null;
        } catch (JSONException e1) {
            try {
                JSONObject object = new JSONObject(json);

                if (object.has("error")) {
                    return new Exception(object.getString("error"));
                }

                return null;
            } catch (JSONException e2) {
                return e2;
            }
        }
    }
}
