/*
 * Turns one paper, given as a JSON object, into URL-encoded SPARQL INSERT DATA requests for the
 * conference ontology. Each builder writes the four standard prefixes, then the instance and
 * ontology prefixes from the parent class, then its triples inside one INSERT DATA block, and
 * finally form-encodes the text as UTF-8. Paper, review, topic and person IRIs are built from
 * hashes of the JSON values. As a result, the paper request, the per-review requests and the
 * sameAs mapping name the same nodes when given the same object. The builders keep no shared state
 * and can be called in any order.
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
 * Builds SPARQL update requests for the conference ontology.
 *
 */
public class Conference_SOFSEM extends RequestsMaking {
	/**
	 * Ontology key passed to the parent; the mapping request below links to six other keys but not
	 * to this one.
	 */
	private final static String NAME = "conference";
	
	public Conference_SOFSEM(String uri) {
		super(NAME, uri);
	}
	
	/**
	 * Escape a value for use inside a double-quoted SPARQL string literal.
	 * @param value value to write
	 * @return escaped text
	 */
	private static String escapeLiteral(Object value) {
		// String.valueOf turns a null value into the text null rather than throwing, so a missing
		// JSON field still yields a literal.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only backslash, double quote, newline, carriage return and tab are rewritten; for
			// example the title Say "hi" becomes Say \"hi\", and every other character, including
			// non-ASCII, passes through unchanged.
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
		// The instance: and : names used below resolve through these prefixes, which depend on the
		// name and URI given to the constructor.
		str.append(this.getInstancePrefix()).append(this.getPrefix());
		str.append("INSERT DATA { ");
		// The paper IRI hashes the name field joined to the title, and the review request computes
		// the same value so its triples attach to this node; a missing title throws a
		// NullPointerException here.
		String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
		//Instance of Submitted_Contribution
		str.append(instance+" a :Submitted_Contribution ; ");
		str.append("rdfs:label \""+escapeLiteral(obj.get("title"))+"\"@en ; ");
		str.append("rdfs:comment \"decision : " + escapeLiteral(obj.get("decision")) + "\"@en ; ");
		// Any decision other than exactly reject, such as accept or an empty string, types the
		// paper as accepted; a missing decision throws a NullPointerException.
		if(obj.get("decision").equals("reject"))
			str.append("a :Rejected_Contribution .");
		else
			str.append("a :Accepted_Contribution .");
		//Abstract
		String uriAbstract = "instance:abstract_" + Request.getHash(obj.get("name")+obj.get("title").toString());
		str.append(instance+" :has_an_abstract "+ uriAbstract +" . ");
		str.append(uriAbstract+" a :Abstract ; ");
		str.append("rdfs:label \"Abstract for "+escapeLiteral(obj.get("title"))+"\"@en ; ");
		// The abstract text comes from the asbtract key; when that key is absent escapeLiteral
		// writes null.
		str.append("rdfs:comment \""+escapeLiteral(obj.get("asbtract")) + "\"@en . ");
		//Topic
		((JSONArray)obj.get("keywords")).forEach(keyword -> {
			try {
				// Keywords are lower-cased before hashing, so Graphs and graphs share one topic
				// node. The checked exception cannot leave forEach, so if hashing fails it is
				// printed and that keyword is skipped before anything is appended.
				String uriKeyword = "instance:topic_" + Request.getHash(keyword.toString().toLowerCase());
				str.append(uriKeyword +" a :Topic ; ");
				str.append(":has_a_name \""+escapeLiteral(keyword.toString().toLowerCase())+"\"@en . ");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		});
		//Authors
		for(int i = 0; i < ((JSONArray)obj.get("authors")).size(); i++) {
			String uriAuthor = "instance:person_" + Request.getHash(((JSONArray)obj.get("authors")).get(i).toString());
			str.append(uriAuthor+" a :Regular_author . ");
			// The first name in the authors array is typed as first author and the rest as
			// co-authors; with authors A, B, C, A gets Contribution_1th-author while B and C get
			// Contribution_co-author.
			if(i == 0)
				str.append(uriAuthor+" a :Contribution_1th-author . ");
			else
				str.append(uriAuthor+" a :Contribution_co-author . ");
			str.append(instance + " :has_authors "+ uriAuthor +" . ");
			// The link is written in both directions, has_authors from the paper and contributes
			// from the person, so either end can be queried.
			str.append(uriAuthor +" :contributes "+ instance + " ; ");
			str.append("rdfs:label \""+escapeLiteral(((JSONArray)obj.get("authors")).get(i))+"\"@en . ");
		}
		str.append("}");
		// The whole request is form-encoded as UTF-8, so spaces become + and braces and quotes are
		// percent-escaped.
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
		// Each review becomes its own request, so the list has one entry per element of reviews
		// and is empty when that array is empty; a missing reviews key throws a
		// NullPointerException.
		for(Iterator<JSONObject> it = ((JSONArray)obj.get("reviews")).iterator() ; it.hasNext();) {
			StringBuilder str = new StringBuilder();
			str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
			str.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
			str.append("PREFIX owl: <http://www.w3.org/2002/07/owl#> ");
			str.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
			str.append(this.getInstancePrefix()).append(this.getPrefix());
			str.append("INSERT DATA { ");
			String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
			//Review
			Review review;
			JSONObject rev = it.next();
			review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
			// The review IRI hashes name, title and review id together, so two reviews of one
			// paper with different ids get separate nodes.
			String uriReview = "instance:review_" + Request.getHash(obj.get("name")+obj.get("title").toString()+review.getId());
			String uriAuthor = "instance:person_" + Request.getHash(review.getAuthor());
			str.append(instance+" :has_a_review "+uriReview+" . ");
			str.append(uriReview+" :reviews "+instance+" . ");
			str.append(uriReview+" :has_authors "+uriAuthor+" . ");
			str.append(uriAuthor+" :contributes "+uriReview+" . ");
			str.append(uriReview+" a :Review . ");
			str.append(uriAuthor+" rdfs:label \""+escapeLiteral(review.getAuthor())+"\"@en . ");
			//Comment
			String comment = review.getComment().text();
			// Comments longer than 512 characters are cut to their first 512 and marked with
			// [...]; a 600-character comment becomes 518 characters, while one of exactly 512 is
			// kept whole.
			if(comment.length() > 512)
				comment = comment.substring(0, 512) + " [...]";
			str.append(uriReview+" rdfs:comment \""+escapeLiteral(comment)+"\"@en . ");
			// The label reads as the review id, the word for, and the paper title.
			str.append(uriReview+" rdfs:label \""+escapeLiteral(review.getId())+" for "+escapeLiteral(obj.get("title"))+"\"@en . ");
			//Adding the request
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
		for(int i = 0; i < ((JSONArray)obj.get("authors")).size(); i++) {
			// The local name person_ plus the hash of the author string is appended to each
			// ontology base IRI from the table map, so every sameAs target shares this instance's
			// local name.
			String person = "person_" + Request.getHash(((JSONArray)obj.get("authors")).get(i).toString());
			String uriAuthor = "instance:" + person;
			// Six sameAs objects share one subject through semicolons and the last one ends with a
			// period.
			str.append(uriAuthor+" owl:sameAs <"+RequestsMaking.getTableMap().get("edas")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("confof")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("ekaw")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("cmt")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("sigkdd")+person+"> ; ");
			str.append(" owl:sameAs <"+RequestsMaking.getTableMap().get("iasted")+person+"> . ");
		}
		return URLEncoder.encode(str.append("}").toString(), StandardCharsets.UTF_8.toString());
	}
	
	
}
