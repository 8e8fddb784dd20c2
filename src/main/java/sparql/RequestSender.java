package sparql;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class contains static methods to send POST requests to a server.
 */
public class RequestSender {

    /**
     * Sends a POST request to the server
     * @param serverURL the server URL
     * @param encodedRequest the data to post
     * @return true on success, false on failure
     * @throws MalformedURLException
     */
    public static boolean sendPostRequest(String serverURL, String encodedRequest) throws MalformedURLException {
        URL url = new URL (serverURL);
        // encodedRequest must already be URL-encoded. It is sent unchanged as the value of the
        // "update" form field.
        String paramPost = new StringBuilder("update=").append(encodedRequest).toString();
        StringBuilder sb = new StringBuilder();
        String lineSep = null;

        try {
            // getProperty can throw a SecurityException, in which case "\n" is used.
            lineSep = System.getProperty("line.separator");
        } catch (Exception e){
            lineSep= "\n";
        }

        // Connecting to server
        try {
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestMethod("POST");
            urlConnect.setAllowUserInteraction(false);
            urlConnect.setDoOutput(true);
            PrintWriter paramWriter = new PrintWriter( urlConnect.getOutputStream() );

            paramWriter.print(paramPost);
            paramWriter.flush();
            paramWriter.close();


            // For an error status getInputStream throws IOException, so the body stays empty and
            // the method returns false.
            InputStream requestResponse = urlConnect.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(requestResponse));

            String line;
            while((line=reader.readLine())!=null){
                sb.append(line);
                sb.append(lineSep);
            }

            urlConnect.disconnect();

        } catch (ConnectException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is judged only by the response text containing "success" in any case. Any caught
        // exception also ends here, with false.
        return sb.toString().toLowerCase().contains("success");
    }
}
