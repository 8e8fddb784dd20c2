/*
 * Converts one paper record parsed from JSON into URL-encoded SPARQL INSERT DATA updates using
 * Submission, Author and Review terms: one update for the paper and its authors, one per review,
 * and one owl:sameAs update covering all authors. URIs come from hashing the same source strings
 * in every method, so the separate updates refer to shared nodes.
 */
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

public class IASTED extends RequestsMaking {
	
	private static final String NAME = "iasted";
	
	public IASTED(String uri) {
		super(NAME, uri);
	}

	// Escapes a value so it can be embedded inside a double-quoted SPARQL literal
	private static String escapeLiteral(Object value) {
		// Order matters: backslashes are doubled before quotes are escaped, so a"b becomes a\"b
		// rather than a\\"b, which would close the literal early.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	@Override
	public String buildReqForData(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder str = new StringBuilder();
		str.append(
				"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		str.append(getInstancePrefix());
		str.append(getPrefix());
		str.append("INSERT DATA { ");
		// Name and title are joined with no separator; review URIs hash the same text plus the
		// review id.
		String instance = "instance:paper_" + Request.getHash(obj.get("name") + obj.get("title").toString());
		str.append(instance + " a :Submission ; ");
		str.append("rdfs:label \"" + escapeLiteral(obj.get("title")) + "\"@en ; ");
		// The decision is only recorded as comment text and no class is chosen from it; the '.'
		// here ends the paper's statement.
		str.append("rdfs:comment \"decision : " + escapeLiteral(obj.get("decision")) + "\"@en . ");
		for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
			// Hashing the author name alone merges equal names across papers into one person,
			// matching the local names used in buildReqForMappingSameAs.
			String uriAuthor = "instance:person_" + Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			str.append(instance + " :is_written_by " + uriAuthor + " . ");
			str.append(uriAuthor + " a :Author ; ");
			// The author subject continues with ';', so both :write and the label attach to
			// uriAuthor.
			str.append(":write " + instance + " ; ");
			str.append("rdfs:label \"" + escapeLiteral(((JSONArray) obj.get("authors")).get(i)) + "\"@en . ");
		}
		return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
	}

	@Override
	public List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		List<String> list = new ArrayList<>();
		Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
		// One standalone update per review, in array order; no reviews gives an empty list.
		while (it.hasNext()) {
			StringBuilder str = new StringBuilder();
			str.append(
					"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
			str.append(getInstancePrefix());
			str.append(getPrefix());
			str.append("INSERT DATA { ");
			JSONObject rev = it.next();
			Review review = new Review(rev.get("id").toString(), rev.get("author").toString(),
					rev.get("comment").toString());
			String uriReview = "instance:review_"
					+ Request.getHash(obj.get("name") + obj.get("title").toString() + review.getId());
			// Review authors use the same person_ hash as paper authors, so a name appearing in
			// both roles resolves to one node.
			String uriAuthor = "instance:person_" + Request.getHash(review.getAuthor());
			str.append(uriReview + " a :Review . ");
			str.append(uriReview + " :is_written_by " + uriAuthor + " . ");
			str.append(uriAuthor + " :write " + uriReview + " . ");
			str.append(uriAuthor + " rdfs:label \"" + escapeLiteral(review.getAuthor()) + "\"@en . ");
			String comment = review.getComment().text();
			// Over 512 characters the comment is cut to 512 plus " [...]", so 1000 characters
			// become 518.
			if (comment.length() > 512)
				comment = comment.substring(0,512) + " [...]";
			str.append(uriReview + " rdfs:comment \"" + escapeLiteral(comment) + "\"@en . ");
			str.append(uriReview + " rdfs:label \"" + escapeLiteral(review.getId() + " for " + obj.get("title")) + "\"@en . ");
			
			list.add(URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString()));
		}
		return list;
	}

	@Override
	public String buildReqForMappingSameAs(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder str = new StringBuilder();
		str.append(
				"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		str.append(getInstancePrefix());
		str.append(getPrefix());
		str.append("INSERT DATA { ");
		for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
			String person = "person_" + Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			String uriAuthor = "instance:" + person;
			// Six namespaces from getTableMap are linked, each with the same person_<hash> local
			// name; iasted is the one key not used.
			str.append(uriAuthor + " owl:sameAs <" + getTableMap().get("edas") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("confof") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("ekaw") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("conference") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("sigkdd") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("cmt") + person + "> . ");
		}
		// Form-encoded as UTF-8: spaces become '+' and reserved characters become %XX escapes.
		return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
	}

}
