/*
 * Builds URL-encoded SPARQL INSERT DATA updates from one paper record parsed from JSON: one for
 * the paper with its keywords and authors, one per review, and one linking each author to the same
 * person under six other namespaces from getTableMap. Node URIs are hashes of source text,
 * recomputed the same way in each method, which is how the separate updates meet on shared paper
 * and person nodes.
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

public class EKAW extends RequestsMaking {

	private static final String NAME = "ekaw";

	public EKAW(String uri) {
		super(NAME, uri);
	}

	// Escapes a value so it can be embedded inside a double-quoted SPARQL literal
	private static String escapeLiteral(Object value) {
		// Backslashes are doubled before quotes are escaped, so a"b becomes a\"b; in the reverse
		// order it would become a\\"b, where the quote ends the literal early.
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
		// Name and title are joined with no separator before hashing; buildReqForReviews repeats
		// this exact expression, so changing it here alone would detach reviews from their paper.
		String instance = "instance:paper_" + Request.getHash(obj.get("name") + obj.get("title").toString());
		str.append(instance + " a :Paper ; a :Submitted_Paper ; ");
		str.append("rdfs:label \"" + escapeLiteral(obj.get("title")) + "\"@en ; ");
		str.append("rdfs:comment \"decision : " + escapeLiteral(obj.get("decision")) + "\"@en ; ");
		// Only the exact string "reject" gives Rejected_Paper, and any other decision, such as
		// "accept", gives Accepted_Paper; this branch also writes the '.' that closes the paper's
		// statement opened with ';' above.
		if (obj.get("decision").equals("reject"))
			str.append("a :Rejected_Paper . ");
		else
			str.append("a :Accepted_Paper . ");
		((JSONArray) obj.get("keywords")).forEach((keyword) -> {
			// forEach takes a Consumer, which cannot throw checked exceptions, so a hashing
			// failure is printed and only that keyword is skipped.
			try {
				// Lowercasing before hashing makes Ontology and ontology share one topic node.
				String uriKeyword = "instance:topic_" + Request.getHash(keyword.toString().toLowerCase());
				str.append(uriKeyword + " a :Research_Topic ; ");
				str.append("rdfs:label \"" + escapeLiteral(keyword.toString().toLowerCase()) + "\"@en . ");
				str.append(instance + " :coversTopic " + uriKeyword + " . ");
				str.append(uriKeyword + " :topicCoveredBy " + instance + " . ");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		});
		for (int i = 0; i < ((JSONArray) obj.get("authors")).size(); i++) {
			// The person URI hashes the author name alone, so the same name on several papers is
			// one node, and buildReqForMappingSameAs derives the same local name.
			String uriAuthor = "instance:person_" + Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			str.append(uriAuthor + " a :Paper_Author . ");
			str.append(instance + " :writtenBy " + uriAuthor + " . ");
			str.append(uriAuthor + " :authorOf " + instance + " . ");
			str.append(uriAuthor + " rdfs:label \"" + escapeLiteral(((JSONArray) obj.get("authors")).get(i)) + "\"@en . ");

		}

		// Closes the INSERT DATA block and form-encodes the whole update as UTF-8, so spaces
		// become '+'.
		return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
	}

	@Override
	public List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		List<String> list = new ArrayList<>();
		Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
		// Each review gets its own complete update with its own prefixes, in the order of the
		// reviews array; an empty array gives an empty list.
		while (it.hasNext()) {
			StringBuilder str = new StringBuilder();
			str.append(
					"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
			str.append(getInstancePrefix());
			str.append(getPrefix());
			str.append("INSERT DATA { ");
			String instance = "instance:paper_" + Request.getHash(obj.get("name") + obj.get("title").toString());
			JSONObject rev = it.next();
			Review review = new Review(rev.get("id").toString(), rev.get("author").toString(),
					rev.get("comment").toString());
			// Adding the review id to name and title keeps reviews with equal ids on different
			// papers apart.
			String uriReview = "instance:review_"
					+ Request.getHash(obj.get("name") + obj.get("title").toString() + review.getId());
			String uriAuthor = "instance:person_" + Request.getHash(review.getAuthor());
			str.append(uriReview + " a :Review . ");
			str.append(instance + " :hasReview " + uriReview + " . ");
			str.append(uriReview + " :reviewOfPaper " + instance + " . ");
			str.append(uriReview + " :writtenBy " + uriAuthor + " . ");
			str.append(uriAuthor + " :authorOf " + uriReview + " . ");
			str.append(uriAuthor + " a :Possible_Reviewer ; ");
			str.append("rdfs:label \"" + escapeLiteral(review.getAuthor()) + "\"@en . ");
			String comment = review.getComment().text();
			// A comment longer than 512 characters keeps its first 512 and gains " [...]", so a
			// 600-character comment becomes 518 characters, while one of exactly 512 is unchanged.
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
			// The same local name person_<hash> is appended to each of the six namespaces, chained
			// with ';' on one subject and closed by the '.' on the last; the ekaw key is not among
			// them.
			str.append(uriAuthor + " owl:sameAs <" + getTableMap().get("edas") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("confof") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("cmt") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("conference") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("sigkdd") + person + "> ; ");
			str.append(" owl:sameAs <" + getTableMap().get("iasted") + person + "> . ");
		}
		return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
	}

}
