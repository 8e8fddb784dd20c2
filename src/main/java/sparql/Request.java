/*
 * Posts URL-encoded SPARQL updates to a server as an HTTP form and judges success from the
 * response body, and turns text keys into 32-character hex MD5 digests for use as IRI local names.
 * The two static methods share no state. sendPostRequest catches every failure after it has built
 * the URL and reports it as false, so only a malformed URL reaches the caller as an exception.
 */
package sparql;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class contains static methods to send POST requests to a server and to hash the keys
 * of instance IRIs.
 */
public class Request {

    /**
     * Sends a POST request to the server
     * @param serverURL the server URL
     * @param encodedRequest the data to post
     * @return true on success, false on failure
     * @throws MalformedURLException
     */
    public static boolean sendPostRequest(String serverURL, String encodedRequest) throws MalformedURLException {
        // The URL is built before the try, so a malformed URL is thrown to the caller instead of
        // being caught and turned into false.
        URL url = new URL (serverURL);
        // encodedRequest must already be URL-encoded. It is sent unchanged as the value of the
        // "update" form field.
        String paramPost = new StringBuilder("update=").append(encodedRequest).toString();
        // Collects the response body. It stays empty if any step below fails, and then the result
        // is false.
        StringBuilder sb = new StringBuilder();
        String lineSep = null;

        try {
            // getProperty can throw a SecurityException, in which case "\n" is used.
            lineSep = System.getProperty("line.separator");
        } catch (Exception e){
            lineSep= "\n";
        }

        // Connecting to server
        HttpURLConnection urlConnect = null;
        try {
            urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestMethod("POST");
            urlConnect.setAllowUserInteraction(false);
            urlConnect.setDoOutput(true);
            PrintWriter paramWriter = new PrintWriter( urlConnect.getOutputStream() );

            paramWriter.print(paramPost);
            paramWriter.flush();
            // Closing the writer finishes the request body before the response is read below.
            paramWriter.close();


            // For an error status getInputStream throws IOException, so the body stays empty and
            // the method returns false.
            InputStream requestResponse = urlConnect.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(requestResponse));

            String line;
            // Lines are joined with lineSep only to keep them apart. The text is used just for the
            // substring check at the end.
            while((line=reader.readLine())!=null){
                sb.append(line);
                sb.append(lineSep);
            }

        } catch (ConnectException e) {
            // A refused connection is handled like every other exception here: the trace is
            // printed and the method goes on to return false.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also on an error status or a failed read, so the connection is not left open.
            if (urlConnect != null) urlConnect.disconnect();
        }
        // Success is judged only by the response text containing "success" in any case. Any caught
        // exception also ends here, with false.
        return sb.toString().toLowerCase().contains("success");
    }

    /**
     * Returns the MD5 of a given String
     * @param key String to process
     * @return the MD5 hash of the <b>key</b>String
     * @throws NoSuchAlgorithmException
     */
    public static String getHash(String key) throws NoSuchAlgorithmException {
        // getBytes uses the platform default charset, so a title with non-ASCII characters can
        // hash to a different IRI on another platform.
        byte[] uniqueKey = key.getBytes();
        byte[] hash;

        // The hash gives stable IRI local names: equal input text always yields the same IRI,
        // which is how repeated titles, authors and keywords merge into one node.
        hash = MessageDigest.getInstance("MD5").digest(uniqueKey);

        StringBuffer hashString = new StringBuffer();
        // An MD5 digest has 16 bytes, so the loop runs 16 times.
        for (int i = 0; i < hash.length; ++i) {
            // toHexString sign-extends negative bytes, e.g. (byte) 0x9a gives "ffffff9a", so only
            // the last two digits are kept. A byte of 5 gives "5" and is padded to "05". Each byte
            // adds exactly two digits, so the result is 32 hex characters.
            String hex = Integer.toHexString(hash[i]);
            if (hex.length() == 1) {
                hashString.append('0');
                hashString.append(hex.charAt(hex.length() - 1));
            } else {
                hashString.append(hex.substring(hex.length() - 2));
            }
        }
        // All letters are lower case, because toHexString never produces upper case.
        return hashString.toString();
    }
}
