/*
 * Turns one paper, given as a JSON object, into URL-encoded SPARQL INSERT DATA requests for the
 * edas ontology. Each builder writes the standard prefixes and the parent's instance and ontology
 * prefixes, adds its triples in one INSERT DATA block, and form-encodes the result as UTF-8. IRIs
 * use the same hash recipes as Conference_SOFSEM, so a paper, review or person built here gets the
 * same local name as there. The builders keep no shared state and can be called in any order.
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

/**
 * 
 * Builds SPARQL update requests for the edas ontology.
 *
 */
public class EDAS extends RequestsMaking {

	/**
	 * Ontology key for the parent; the mapping request below links to six other keys but not to
	 * edas.
	 */
	private final static String NAME = "edas";
	
	public EDAS(String uri) {
		super(NAME, uri);
	}
	
	/**
	 * Escape a value for use inside a double-quoted SPARQL string literal.
	 * @param value value to write
	 * @return escaped text
	 */
	private static String escapeLiteral(Object value) {
		// A null value becomes the text null instead of failing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// These are the same five escapes as in Conference_SOFSEM; a tab inside a title is
			// written as backslash followed by t.
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Build a request to recreate all paper.
	 * @param obj paper as JSON
	 * @return string of request
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	@Override
	public String buildReqForData(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder str = new StringBuilder();
		str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
		str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
		str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
		str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		str.append(this.getInstancePrefix()).append(this.getPrefix());
		str.append("INSERT DATA { ");
		// The paper IRI hashes the name field joined to the title, matching the value recomputed
		// for each review below.
		String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
		//Paper
		str.append(instance+" a :Paper ; ");
		str.append(" a :PublishedPaper ; ");
		str.append("rdfs:label \""+escapeLiteral(obj.get("title"))+"\"@en ; ");
		if(obj.get("decision").equals("reject"))
			str.append(" a :RejectedPaper . ");
		else
			str.append(" a :AcceptedPaper . ");
		//Topic
		((JSONArray)obj.get("keywords")).forEach(keyword -> {
			try {
				// Lower-casing before hashing merges keywords that differ only in case into one
				// topic node.
				String uriTopic = "instance:topic_" + Request.getHash(keyword.toString().toLowerCase());
				str.append(uriTopic +" a :Topic ; ");
				str.append("rdfs:label \""+escapeLiteral(keyword.toString().toLowerCase())+"\"@en . ");
				// Topics are linked in both directions here, with hasTopic from the paper and
				// isTopicOf from the topic.
				str.append(instance + " :hasTopic "+ uriTopic +" . ");
				str.append(uriTopic +" :isTopicOf "+ instance + " . ");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		});
		//Authors
		for(int i = 0; i < ((JSONArray)obj.get("authors")).size(); i++) {
			String uriAuthor = "instance:person_" + Request.getHash(((JSONArray)obj.get("authors")).get(i).toString());
			str.append(uriAuthor+" a :Author . ");
			str.append(instance + " :isWrittenBy "+ uriAuthor +" . ");
			str.append(uriAuthor+" :hasRelatedPaper "+instance+" . ");   
			str.append(uriAuthor+" rdfs:label \""+escapeLiteral(((JSONArray)obj.get("authors")).get(i))+"\"@en . ");
		}
		str.append("}");
		return URLEncoder.encode(str.toString(), StandardCharsets.UTF_8.toString());
	}
	

	/**
	 * Build a request to recreate reviews.
	 * @param obj paper as JSON
	 * @return string of request
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	@Override
	public List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		List<String> list = new ArrayList<>();
		// One request is built per review, giving an empty list when reviews is an empty array.
		for(Iterator<JSONObject> it = ((JSONArray)obj.get("reviews")).iterator() ; it.hasNext();) {
			StringBuilder str = new StringBuilder();
			str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
			str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
			str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
			str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
			str.append(this.getInstancePrefix()).append(this.getPrefix());

			str.append("INSERT DATA { ");
			String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
			Review review;
			JSONObject rev = it.next();
			review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
			String uriReview = "instance:review_" + Request.getHash(obj.get("name")+obj.get("title").toString()+review.getId());
			String uriAuthor = "instance:person_" + Request.getHash(review.getAuthor());
			// The paper points to the reviewer person with isReviewedBy, while the review node
			// links only to its writer and carries the paper title in its label.
			str.append(instance+" :isReviewedBy "+uriAuthor+" . ");
			str.append(uriAuthor+" a :Reviewer ; ");
			str.append("rdfs:label \""+escapeLiteral(review.getAuthor())+"\"@en . ");
			str.append(uriReview+" a :Review ; ");
			str.append(":isWrittenBy "+uriAuthor+" . ");
			String comment = review.getComment().text();
			// A comment longer than 512 characters keeps its first 512 plus [...], so 700
			// characters become 518.
			if(comment.length() > 512)
				comment = comment.substring(0, 512) + " [...]";
			str.append(uriReview+" rdfs:comment \""+escapeLiteral(comment)+"\"@en . ");
			str.append(uriReview+" rdfs:label \""+escapeLiteral(review.getId())+" for "+escapeLiteral(obj.get("title"))+"\"@en . ");
			list.add(URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString()));
		}
		return list;
	}
	

	/**
	 * Build a mapping request with links we already know.
	 * @param obj paper as JSON
	 * @return string of request
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	@Override
	public String buildReqForMappingSameAs(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder str = new StringBuilder();
		str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
		str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
		str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
		str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		str.append(this.getInstancePrefix()).append(this.getPrefix());
		str.append("INSERT DATA { ");
		// Each author gets sameAs links to the same local name under six other base IRIs from the
		// table map, joined by semicolons and closed by a period.
		for(int i = 0; i < ((JSONArray)obj.get("authors")).size(); i++) {
			String person = "person_" + Request.getHash(((JSONArray)obj.get("authors")).get(i).toString());
			String uriAuthor = "instance:" + person;
			str.append(uriAuthor+" owl:sameAs <"+RequestsMaking.getTableMap().get("cmt")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("confof")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("ekaw")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("conference")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("sigkdd")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("iasted")+person+"> . ");
		}
		// The closing brace is appended before encoding, so the returned text is the complete
		// form-encoded update.
		return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
	}
	
		

}
