/*
 * Builds SPARQL INSERT DATA requests from JSON conference paper records and returns each one
 * URL-encoded in UTF-8. generate parses a JSON array from a file and writes every paper, its
 * decision, keywords, authors and reviews into one request. generateForData covers a single paper
 * without its reviews, and generateForReviews returns a separate request for each review of a
 * paper. Every request starts with the same standard prefixes, an instance prefix built from the
 * conference name and a default prefix taken from the given URI. Resource names are a type word
 * followed by getHash of source text, and every quoted literal goes through escapeLiteral.
 */
package sparql;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import parser.Review;

import static sparql.Request.getHash;

/**
 * This class is made to generate SPARQL INSERT requests from conference paper data.
 */
public class RequestGenerator {

    /**
     * Escapes a value so that it can be written inside a double-quoted SPARQL string literal.
     * @param value value to write
     * @return the escaped text of the value
     */
    private static String escapeLiteral(Object value) {
        // String.valueOf turns a null value into the text "null" instead of throwing, so a missing
        // JSON field is written as that word.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        // Each input character is examined exactly once, so escapes never stack. For example, a"b
        // becomes a\"b and a single backslash becomes two. Characters not listed in the switch are
        // copied unchanged.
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
     * Creates a URL-encoded SPARQL INSERT request for all the papers of a JSON file.
     * @param file containing all the data.
     * @return a URL-encoded SPARQL INSERT request.
     * @throws NoSuchAlgorithmException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    public static String generate(File file, String name, String uri) throws NoSuchAlgorithmException, FileNotFoundException, IOException, ParseException {
        JSONParser parser = new JSONParser();
        JSONArray array;
        // try-with-resources closes the reader even when parsing fails. The cast throws
        // ClassCastException if the top-level JSON value is not an array.
        try (FileReader reader = new FileReader(file)) {
            array = (JSONArray) parser.parse(reader);
        }
        StringBuilder str = new StringBuilder(); // Will contain the responding SPARQL Request
        String instancePrefix = new StringBuilder("http://conference-instances/").append(name).append("#").toString();

        // Building the prefixes
        str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
        str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
        str.append(new StringBuilder("PREFIX instance: <").append(instancePrefix).append("> "));
        str.append(new StringBuilder("PREFIX : <").append(uri).append("> "));

        str.append("INSERT DATA { ");
        // A lambda cannot throw the checked NoSuchAlgorithmException, so each paper catches it
        // here and prints it. Triples already appended for that paper stay in the request. An
        // unchecked exception, such as a missing title, escapes the lambda and aborts the whole
        // call.
        array.forEach(entry -> {
            try {
                JSONObject obj = (JSONObject) entry;
                String instance = new StringBuilder("instance:paper_").append(getHash(obj.get("title").toString())).toString();
                // The trailing semicolon keeps the paper as the subject, so the following :title
                // and :hasDecision predicates attach to it.
                str.append(new StringBuilder(instance).append(" a :Paper ; "));
                str.append(new StringBuilder(":title \"").append(escapeLiteral(obj.get("title"))).append("\"@en ; "));
                // The decision is hashed together with the title, joined by an underscore. Two
                // papers with the same decision therefore get separate decision resources.
                String decisionURI = new StringBuilder("instance:decision_").append(getHash(obj.get("title") + "_" + obj.get("decision"))).toString();
                str.append(new StringBuilder(":hasDecision ").append(decisionURI).append(" . "));
                str.append(new StringBuilder(decisionURI).append(" rdfs:label \"").append(escapeLiteral(obj.get("decision"))).append("\"@en . "));
                // Only the exact string "reject" produces :Rejection, and any other value,
                // including "Reject", produces :Acceptance. A missing decision throws
                // NullPointerException here.
                if (obj.get("decision").equals("reject"))
                    str.append(new StringBuilder(decisionURI).append(" a :Rejection ."));
                else
                    str.append(new StringBuilder(decisionURI).append(" a :Acceptance ."));

                // Getting keywords
                ((JSONArray) obj.get("keywords")).forEach(keyword -> {
                    try {
                        // Keywords use the default prefix rather than instance:, so papers sharing
                        // a keyword text point to the same keyword resource.
                        String uriKeyword = new StringBuilder(":keyword_").append(getHash(keyword.toString())).toString();
                        str.append(new StringBuilder(uriKeyword).append(" rdfs:label \"").append(escapeLiteral(keyword)).append("\"@en . "));
                        str.append(new StringBuilder(instance).append(" :hasSubjectArea ").append(uriKeyword).append(" . "));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                });

                // Getting authors
                for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
                    String uriAuthor = new StringBuilder(":author_").append(getHash(((JSONArray) obj.get("authors")).get(i).toString())).toString();
                    if (i == 0)
                        str.append(new StringBuilder(instance).append(" :hasAuthor ").append(uriAuthor).append(" . "));
                    else
                        str.append(new StringBuilder(instance).append(" :hasCo-Author ").append(uriAuthor).append(" . "));
                    str.append(new StringBuilder(uriAuthor).append(" :name \"").append(escapeLiteral(((JSONArray) obj.get("authors")).get(i))).append("\"@en . "));
                }

                // Getting reviews
                Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
                while (it.hasNext()) {
                    JSONObject rev = it.next();
                    try {
                        // Missing id, author or comment fields throw NullPointerException from
                        // toString(), because only NoSuchAlgorithmException is caught.
                        Review review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
                        // The review resource is hashed from the review id alone. Reviews with the
                        // same id under different papers map to the same resource.
                        String uriReview = new StringBuilder(":review_").append(getHash(review.getId())).toString();
                        String uriAuthor = new StringBuilder(":author_").append(getHash(review.getAuthor())).toString();
                        // An id equal to "MetaReview" marks the reviewer as a meta-reviewer of the
                        // paper. Every other id is written with :readByReviewer.
                        if (review.getId().equals("MetaReview"))
                            str.append(new StringBuilder(instance).append(" :readByMeta-Reviewer ").append(uriAuthor).append(" . "));
                        else
                            str.append(new StringBuilder(instance).append(" :readByReviewer ").append(uriAuthor).append(" . "));

                        // Creating author and his review
                        str.append(new StringBuilder(uriAuthor).append(" :name ").append("\"").append(escapeLiteral(review.getAuthor())).append("\"@en . "));
                        str.append(new StringBuilder(uriAuthor).append(" :writeReview ").append(uriReview).append(" . "));
                        // The comment text comes from the Review object rather than the raw JSON
                        // field and is escaped before being placed in the literal.
                        str.append(new StringBuilder(uriReview).append(" rdfs:comment \"").append(escapeLiteral(review.getComment().text())).append("\"@en . "));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        });
        // This brace closes the INSERT DATA block that was opened before the loop, so it is
        // written once after all papers.
        str.append("}"); // Closing the request
        // The whole request is URL-encoded in UTF-8 so it can be posted as the "update" form field
        // by Request.
        return URLEncoder.encode(str.toString(), StandardCharsets.UTF_8.toString());
    }

    /**
     * Creates a URL-encoded SPARQL INSERT request for the data of one paper.
     * @param obj JSON object of the paper
     * @return a URL-encoded SPARQL INSERT request
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String generateForData(JSONObject obj, String name, String uri) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // This builds the same paper, decision, keyword and author triples as generate, but for
        // one JSON object and without reviews.
        StringBuilder str = new StringBuilder(); // Will contain the responding SPARQL Request
        String instancePrefix = new StringBuilder("http://conference-instances/").append(name).append("#").toString();

        // Building the prefixes
        str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
        str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
        str.append(new StringBuilder("PREFIX instance: <").append(instancePrefix).append("> "));
        str.append(new StringBuilder("PREFIX : <").append(uri).append("> "));

        str.append("INSERT DATA { ");
            // Unlike in generate, this hash call sits outside any lambda, so its
            // NoSuchAlgorithmException propagates to the caller. Keyword hashing failures below
            // are only printed.
            String instance = new StringBuilder("instance:paper_").append(getHash(obj.get("title").toString())).toString();
            str.append(new StringBuilder(instance).append(" a :Paper ; "));
            str.append(new StringBuilder(":title \"").append(escapeLiteral(obj.get("title"))).append("\"@en ; "));
            String decisionURI = new StringBuilder("instance:decision_").append(getHash(obj.get("title") + "_" + obj.get("decision"))).toString();
            str.append(new StringBuilder(":hasDecision ").append(decisionURI).append(" . "));
            str.append(new StringBuilder(decisionURI).append(" rdfs:label \"").append(escapeLiteral(obj.get("decision"))).append("\"@en . "));
            // The decision check is the same as in generate: only an exact "reject" yields
            // :Rejection.
            if (obj.get("decision").equals("reject"))
                str.append(new StringBuilder(decisionURI).append(" a :Rejection ."));
            else
                str.append(new StringBuilder(decisionURI).append(" a :Acceptance ."));

        // Getting keywords
        ((JSONArray) obj.get("keywords")).forEach(keyword -> {
            try {
                String uriKeyword = new StringBuilder(":keyword_").append(getHash(keyword.toString())).toString();
                str.append(new StringBuilder(uriKeyword).append(" rdfs:label \"").append(escapeLiteral(keyword)).append("\"@en . "));
                str.append(new StringBuilder(instance).append(" :hasSubjectArea ").append(uriKeyword).append(" . "));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        });

        // Getting authors
        for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
            // Author order decides the predicate. Index 0 is the main author and every later index
            // is a co-author.
            String uriAuthor = new StringBuilder(":author_").append(getHash(((JSONArray) obj.get("authors")).get(i).toString())).toString();
            if (i == 0)
                str.append(new StringBuilder(instance).append(" :hasAuthor ").append(uriAuthor).append(" . "));
            else
                str.append(new StringBuilder(instance).append(" :hasCo-Author ").append(uriAuthor).append(" . "));
            str.append(new StringBuilder(uriAuthor).append(" :name \"").append(escapeLiteral(((JSONArray) obj.get("authors")).get(i))).append("\"@en . "));
        }

        str.append("}"); // Closing the request
        // The whole request is URL-encoded in UTF-8, matching the form used by generate.
        return URLEncoder.encode(str.toString(), StandardCharsets.UTF_8.toString());
    }

    /**
     * Creates one URL-encoded SPARQL INSERT request per review of a paper.
     * @param obj JSON object of the paper
     * @return a list of URL-encoded SPARQL INSERT requests
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static List<String> generateForReviews(JSONObject obj, String name, String uri) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Each review gets a complete request with its own prefixes and INSERT DATA block. A paper
        // with an empty reviews array yields an empty list.
        List<String> list = new ArrayList<>();
        Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
        while (it.hasNext()) {
            StringBuilder str = new StringBuilder(); // Will contain the responding SPARQL Request
            String instancePrefix = new StringBuilder("http://conference-instances/").append(name).append("#").toString();
            // Building the prefixes
            str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
            str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
            str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
            str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
            str.append(new StringBuilder("PREFIX instance: <").append(instancePrefix).append("> "));
            str.append(new StringBuilder("PREFIX : <").append(uri).append("> "));
            str.append("INSERT DATA { ");

            // The paper resource is recomputed on every pass with the same title, so each separate
            // request can refer to the same paper name. A hashing failure here propagates out of
            // the method.
            String instance = new StringBuilder("instance:paper_").append(getHash(obj.get("title").toString())).toString();

            // next() is called only after the prefixes are written, so each loop pass consumes
            // exactly one review.
            JSONObject rev = it.next();
            try {
                // If hashing fails inside this try, the error is printed and that review's request
                // is never added. The list can then hold fewer entries than there are reviews.
                Review review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
                String uriReview = new StringBuilder(":review_").append(getHash(review.getId())).toString();
                String uriAuthor = new StringBuilder(":author_").append(getHash(review.getAuthor())).toString();
                if (review.getId().equals("MetaReview"))
                    str.append(new StringBuilder(instance).append(" :readByMeta-Reviewer ").append(uriAuthor).append(" . "));
                else
                    str.append(new StringBuilder(instance).append(" :readByReviewer ").append(uriAuthor).append(" . "));

                // Creating author and his review
                str.append(new StringBuilder(uriAuthor).append(" :name ").append("\"").append(escapeLiteral(review.getAuthor())).append("\"@en . "));
                str.append(new StringBuilder(uriAuthor).append(" :writeReview ").append(uriReview).append(" . "));
                str.append(new StringBuilder(uriReview).append(" rdfs:comment \"").append(escapeLiteral(review.getComment().text())).append("\"@en . "));

                str.append("}");
                // The request is closed and encoded only on success, so a half-built request is
                // never added to the list.
                list.add(URLEncoder.encode(str.toString(), StandardCharsets.UTF_8.toString()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // List order follows the order of the reviews array.
        return list;
    }
}
