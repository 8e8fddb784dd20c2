package sparql;

import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Top level for generating requests for each conference.
 */
public abstract class RequestsMaking {

    /**
     * Name of the conference
     */
    private String name;

    /**
     * URI of the dataset
     */
    private String uri;

    /**
     * String containing the prefix corresponding to this conference
     */
    private String prefix;

    /**
     * String containing the instancePrefix corresponding to this conference
     */
    private String instancePrefix;

    /**
     * Creates a new RequestsMaking.
     * @param name name of the conference
     * @param instances_uri URI of the dataset
     */
    public RequestsMaking(String name, String instances_uri) {
        this.name = name;
        this.uri = instances_uri;
        // Holds a whole PREFIX declaration with a trailing space, not a bare IRI, so subclasses
        // append it directly to the request.
        this.instancePrefix = new StringBuilder("PREFIX instance: <").append(instances_uri).append("> ").toString() ;
        this.prefix = new StringBuilder("PREFIX : <http://").append(name).append("#> ").toString();
    }

    /**
     * Returns a request to map each paper (paper name and decision)
     * @param obj Entry of the paper
     * @return The request
     */
    public abstract String buildReqForData(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException;

    /**
     * Returns a request to map each paper's review (paper name, review id and review comment)
     * @param obj Entry of the paper
     * @return The request
     */
    public abstract List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException;

    /**
     * Returns a request to map each people name and review (reviewers and authors)
     * @param obj Entry of the paper
     * @return The request
     */
    public abstract String buildReqForMappingSameAs(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException;


    /**
     * Returns the name of the conference this object is managing.
     * @return the name of the conference.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the dataset URI of the conference this object is managing.
     * @return the dataset URI of the conference.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Returns the prefix of the conference this object is managing.
     * @return the prefix of the conference.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the instance prefix of the conference this object is managing.
     * @return the instance prefix of the conference.
     */
    public String getInstancePrefix() {
        return instancePrefix;
    }


    /**
     * Shared by all subclasses and filled once when the class is loaded.
     */
    private static Map<String, String> tableMap = new HashMap<>();

    // Static initializer, reading param.json and mapping each conference name to its instances URI.
    static {
        JSONParser parser = new JSONParser();
        try (FileReader reader = new FileReader("./param.json")) {
            // The path is relative to the working directory. Expected shape:
            // {"params":[{"name":..., "instances":...}, ...]}. On a read or parse error the map
            // stays empty and later lookups return null.
            JSONObject obj = (JSONObject) parser.parse(reader);
            System.out.println(obj.get("data-file"));
            ((JSONArray) obj.get("params")).forEach(param -> {
                JSONObject entry = (JSONObject) param;
                // A repeated name overwrites the earlier entry.
                tableMap.put(entry.get("name").toString(), entry.get("instances").toString());
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the instances URIs associated to the conference they belong to. "name" is the conference name, while "instances" is the URI of instances.
     * @return a Map from conference name to instances URI.
     */
    public static Map<String, String> getTableMap() {
        // Returns the shared map itself, so a change made by one caller is seen everywhere.
        return tableMap;
    }
}
