package sparql;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import parser.Review;

/**
 * This class is made to build SPARQL requests corresponding to the SIGKDD dataset.
 */
public class SIGKDD extends RequestsMaking{

    /**
     * Name of the conference.
     */
    private static final String NAME = "sigkdd";


    /**
     * Creates a new SIGKDD element.
     * @param uri URI of the dataset.
     */
    public SIGKDD(String uri) {
        super(NAME, uri);
    }

    /**
     * Escapes a value so that it can be written inside a double-quoted SPARQL string literal.
     * @param value value to write
     * @return the escaped text of the value
     */
    private static String escapeLiteral(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a request to map each paper (paper name and decision)
     *
     * @param obj Entry of the paper
     * @return The request
     */
    @Override
    public String buildReqForData(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder str = new StringBuilder(); // Will contain the responding SPARQL Request

        // Building the prefixes
        str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
        str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
        str.append(getInstancePrefix());
        str.append(getPrefix());

        str.append("INSERT DATA { ");
        // The paper IRI hashes the "name" field followed by the title. A missing "name" enters the
        // hash as the text "null".
        String instance = new StringBuilder("instance:paper_").append(Request.getHash(obj.get("name") + obj.get("title").toString())).toString();
        str.append(new StringBuilder(instance).append(" a :Paper ; "));
        str.append(new StringBuilder("rdfs:label \"").append(escapeLiteral(obj.get("title"))).append("\"@en ; "));
        // The decision is kept only as comment text, not as a separate node.
        str.append(new StringBuilder("rdfs:comment \"decision : ").append(escapeLiteral(obj.get("decision"))).append("\"@en . "));
        for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
            // Person IRIs depend only on the name. The same person across papers, and an author
            // who also reviews, map to one node.
            String uriAuthor = new StringBuilder("instance:person_").append(Request.getHash(((JSONArray) obj.get("authors")).get(i).toString())).toString();
            str.append(new StringBuilder(uriAuthor).append(" :submit ").append(instance).append(" . "));
            str.append(new StringBuilder(uriAuthor).append(" rdfs:label \"").append(escapeLiteral(((JSONArray) obj.get("authors")).get(i))).append("\"@en . "));
        }
        // Prints the request before the closing brace is added.
        System.out.println(str);
        System.out.println();
        return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
    }

    /**
     * Returns a request to map each paper's review (paper name, review id and review comment)
     *
     * @param obj Entry of the paper
     * @return The request
     */
    @Override
    public List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        List<String> list = new ArrayList<>();
        Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
        while (it.hasNext()) {
            StringBuilder str = new StringBuilder(); // Will contain the responding SPARQL Request
            // Building the prefixes
            str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
            str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
            str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
            str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
            str.append(getInstancePrefix());
            str.append(getPrefix());
            str.append("INSERT DATA { ");
            JSONObject rev = it.next();
            Review review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
                // The review IRI combines name, title and review id, so equal ids on different
                // papers stay distinct.
                String uriReview = new StringBuilder("instance:review_").append(Request.getHash(obj.get("name") + obj.get("title").toString() + review.getId())).toString();
                String uriAuthor = new StringBuilder("instance:person_").append(Request.getHash(review.getAuthor())).toString();
                str.append(new StringBuilder(uriReview).append(" a :Review . "));
                str.append(new StringBuilder(uriAuthor).append(" :submit ").append(uriReview).append(" . "));
                str.append(new StringBuilder(uriAuthor).append(" rdfs:label \"").append(escapeLiteral(review.getAuthor())).append("\"@en . "));

                String comment = review.getComment().text();
                // Comments over 512 characters are cut and marked. For example, a 600-character
                // comment becomes its first 512 characters plus " [...]", 518 in all. The cut
                // happens before escaping, which can make the text longer.
                if (comment.length() > 512) {
                    comment = comment.substring(0, 512) + " [...]";
                }
                // Creating the review's comment and label
                str.append(new StringBuilder(uriReview).append(" rdfs:comment \"").append(escapeLiteral(comment)).append("\"@en . "));
                // The label reads "<review id> for <title>".
                str.append(new StringBuilder(uriReview).append(" rdfs:label \"").append(escapeLiteral(review.getId())).append(" for ").append(escapeLiteral(obj.get("title"))).append("\"@en . "));

                str.append("}");
                list.add(URLEncoder.encode(str.toString(), StandardCharsets.UTF_8.toString()));

        }
        return list;
    }

    /**
     * Returns a request to map each people name and review (reviewers and authors)
     *
     * @param obj Entry of the paper
     * @return The request
     */
    @Override
    public String buildReqForMappingSameAs(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder str = new StringBuilder(); // Will contain the responding SPARQL Request

        // Building the prefixes
        str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
        str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
        str.append(getInstancePrefix());
        str.append(getPrefix());

        str.append("INSERT DATA { ");
        // Getting authors
        for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
            // The local name is kept separately so the same name can be placed under each other
            // conference's instances URI.
            String person = new StringBuilder("person_").append(Request.getHash(((JSONArray) obj.get("authors")).get(i).toString())).toString();
            String uriAuthor = new StringBuilder("instance:").append(person).toString();

            // Each instances URI comes from param.json. A conference missing there is written as
            // the text "null" inside the IRI. The ";" separators keep instance:person as the
            // subject, and the last statement ends with ".".
            str.append(new StringBuilder(uriAuthor).append(" owl:sameAs <").append(getTableMap().get("edas")).append(person).append("> ; "));
            str.append(new StringBuilder(" owl:sameAs <").append(getTableMap().get("confof")).append(person).append("> ; "));
            str.append(new StringBuilder(" owl:sameAs <").append(getTableMap().get("ekaw")).append(person).append("> ; "));
            str.append(new StringBuilder(" owl:sameAs <").append(getTableMap().get("conference")).append(person).append("> ; "));
            str.append(new StringBuilder(" owl:sameAs <").append(getTableMap().get("cmt")).append(person).append("> ; "));
            str.append(new StringBuilder(" owl:sameAs <").append(getTableMap().get("iasted")).append(person).append("> . "));
        }
        // With no authors the request body is just "INSERT DATA { }".
        return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
        }
}
