/*
 * Sends a form to an HTTP endpoint and parses the reply body as a JSON object. request encodes the
 * form fields with FormEncoder, appends them to the URL after '?' for GET or writes them as the
 * body for POST, then hands the connection's input stream to readResponse. readResponse reads the
 * whole body, stores the raw text and the parsed object in two static fields shared by every
 * instance, and returns the parsed object. request returns null when any exception occurs, and
 * readResponse returns null when the body is not a JSON object.
 */
package app.request;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Overwritten by every readResponse call on any instance; holds the body with '\n' after each
     * line, including the last, and keeps whatever was read before an IOException.
     */
    static String lastResponseText = "";

    /**
     * Null after a reply whose text is not a JSON object.
     */
    static JSONObject lastResponse;

    private JSONObject readResponse(InputStream response) {
        BufferedReader tempReader;
        String tempLine;

        StringBuilder sb = new StringBuilder();

        try	{
            tempReader = new BufferedReader(new InputStreamReader(response));
            while	((tempLine	= tempReader.readLine())	!= null) {
                // readLine strips line terminators, so "a\r\nb" is stored as "a\nb\n".
                sb.append(tempLine).append('\n');
            }
        }	catch (IOException e1) {
            e1.printStackTrace();
        }	finally	{
            // Runs even after a read failure, so the stream is closed on both paths.
            try	{
                response.close();
            }	catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        HttpClient.lastResponseText	= sb.toString();

        try {
            // The JSONObject constructor throws for an empty body or a JSON array, which sets the
            // field to null.
            HttpClient.lastResponse	= new JSONObject(HttpClient.lastResponseText);
        } catch (JSONException e) {
            HttpClient.lastResponse = null;
        }

        return HttpClient.lastResponse;
    }

    public JSONObject request(String urlString, String method, List<FormField> form) {
        // The answer to be returned
        JSONObject response = null;

        // HTTP connection reference
        HttpURLConnection connection;

        // Connection stream used to transmit data
        DataOutputStream dataOutputStream = null;

        try {
            // Stays null for any method other than GET or POST, so no form data is sent in that
            // case.
            String formEncoded = null;

            // Tests Ã¼bergebener Formularfelder
            if (method == "POST") {
                formEncoded	= FormEncoder.encode(form);
            } else if (method == "GET") {
                formEncoded	= FormEncoder.encode(form);
                // The encoded form is appended after '?', so the URL must not already carry a
                // query string.
                urlString += "?" + formEncoded;
            }

            // Create URL object from string
            URL url = new URL(urlString);

            // Open the connection
            connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod(method);

            // A GET sends its form in the URL only; a body would turn it into a POST.
            if (method == "POST") {
                // HttpURLConnection only allows getOutputStream after output is enabled; this also
                // has to happen before getInputStream sends the request.
                connection.setDoOutput(true);
                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.writeBytes(formEncoded);
                /* Ausgabebuffer leeren */
                dataOutputStream.flush();
                /* Ausgabestream schließen */
                dataOutputStream.close();
            }

            // getInputStream throws for HTTP error statuses such as 404 or 500, so those replies
            // end in the catch below and the method returns null.
            response = this.readResponse(new BufferedInputStream(connection.getInputStream()));

        } catch (Exception e) {
        }

        // Return the answer
        return response;
    }

}
