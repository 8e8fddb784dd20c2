/*
 * Turns one paper record, held as a JSON object, into URL-encoded SPARQL INSERT DATA updates in
 * the cmt vocabulary. Each builder writes the same standard prefixes, then the instance and
 * vocabulary prefixes from the parent, then triples, and finally URL-encodes the whole update as
 * UTF-8. Resource URIs come from Request.getHash over the paper name and title, author names or
 * keyword text, so calls on the same record refer to the same individuals. buildReqForData adds
 * the paper, decision, subject areas and authors; buildReqForReviews returns one update per
 * review; buildReqForMappingSameAs links authors to other tables.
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

public class CMT extends RequestsMaking {
	
	/**
	 * Name passed to the parent constructor; it is the same text as the "cmt" key that the confof
	 * builder's mapping looks up.
	 */
	private static final String NAME = "cmt";

	public CMT(String uri) {
		super(NAME, uri);
	}

	/**
	 * Backslash-escapes each character that would end or break a double-quoted SPARQL literal, one
	 * char at a time, so He said "hi" becomes He said \"hi\". A null value becomes the text null
	 * through String.valueOf.
	 */
	private static String escapeLiteral(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String buildReqForData(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		// One builder holds the whole update, so all of the paper's triples go into a single
		// INSERT DATA block.
		StringBuilder str = new StringBuilder();
		
		
		str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		
		// add the prefixes
		str.append(this.getInstancePrefix());
		str.append(this.getPrefix());
		
		str.append("INSERT DATA { ");
		
		// add the paper
		String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
		
		// The paper subject ends with ';' so the title and hasDecision triples that follow share
		// it; the decision triple ends the group with '.'.
		str.append(instance+" a :Paper ; ");
		str.append(":title \""+ escapeLiteral(obj.get("title")) +"\"@en ; ");
		
		// add the decision
		String decisionURI = "instance:decision_" + Request.getHash(obj.get("name").toString()+obj.get("title")+"_"+obj.get("decision"));
		// The decision hash covers name, title, "_" and decision, e.g. "p1" + "T" + "_" +
		// "accept", so each paper gets its own decision node.
		str.append(":hasDecision "+ decisionURI +" . ");
		
		str.append(decisionURI + " rdfs:label \""+ escapeLiteral(obj.get("decision")) +"\"@en . ");
		
		// Only the exact text "reject" gives :Rejection; any other decision, such as "accept" or
		// "Reject", is typed :Acceptance.
		if (obj.get("decision").equals("reject")) {
			str.append(decisionURI + " a :Rejection . ");
		} else {
			str.append(decisionURI + " a :Acceptance . ");
		}
		
		// add the keywords
		((JSONArray) obj.get("keywords")).forEach( keyword -> { 
			
			String uriKeyword;
			
			try {
				
				// Keywords are lowercased before hashing and labelling, so "RDF" on one paper and
				// "rdf" on another share one SubjectArea node. The try is needed because the
				// lambda body cannot throw the checked NoSuchAlgorithmException.
				uriKeyword = "instance:keyword_" + Request.getHash(keyword.toString().toLowerCase());
				str.append(uriKeyword+" a :SubjectArea ; ");
				str.append("rdfs:label \""+escapeLiteral(keyword.toString().toLowerCase()) +"\"@en . ");
				str.append(instance +" :hasSubjectArea "+uriKeyword+" . ");
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
		} );
		
		// add the authors
		for(int i=0; i<((JSONArray) obj.get("authors")).size(); i++) {
			
			// The author URI hashes the name alone, with no paper part, so one person on several
			// papers, and in the review and mapping updates, is one node.
			String uriAuthor = "instance:person_"+ Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			
			// Position decides the role: with authors ["A","B","C"], A is the Author linked by
			// hasAuthor and writePaper, while B and C are Co-authors.
			if (i==0) {
				str.append(uriAuthor + " a :Author . ");
				str.append(instance + " :hasAuthor "+ uriAuthor +" . ");
				str.append(uriAuthor + " :writePaper "+ instance +" . ");
			} else {
				str.append(uriAuthor + " a :Co-author . ");
				str.append(instance + " :hasCo-Author "+ uriAuthor +" . ");
				str.append(uriAuthor + " :co-writePaper "+ instance +" . ");
			}
			
			// add the author's name
			str.append(uriAuthor + " :name \""+ escapeLiteral(((JSONArray) obj.get("authors")).get(i)) +"\"@en . ");
		}
		
		// Closes the INSERT DATA block opened after the prefixes.
		str.append("}");
		
		// The result is URL-encoded UTF-8 rather than plain SPARQL, so a space becomes + and a
		// double quote becomes %22.
		return URLEncoder.encode(str.toString(),StandardCharsets.UTF_8.toString());
	}

	@Override
	public List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		// One encoded update per review, in array order; an empty reviews array gives an empty
		// list.
		List<String> list = new ArrayList<>();
		
		Review review;
		String uriReview;
		String uriAuthor;
		
		// Each element must be a JSON object holding id, author and comment; any other element
		// fails the cast when it.next() is assigned.
		Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
		
		while(it.hasNext()) {
			
			// A fresh builder and header on every pass make each list entry a complete update on
			// its own.
			StringBuilder str = new StringBuilder();
			
			str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
			
			// add the prefixes
			str.append(this.getInstancePrefix());
			str.append(this.getPrefix());
			
			str.append("INSERT DATA { ");
			
			// add the paper
			String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
			
			// get the review
			JSONObject rev = it.next();
			// toString on each field means a missing id, author or comment throws a
			// NullPointerException.
			review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
			
			// Hashing name, title and review id means ids only need to be unique within one paper.
			uriReview = "instance:review_" + Request.getHash(obj.get("name")+obj.get("title").toString()+review.getId());
			uriAuthor = "instance:person_"+ Request.getHash(review.getAuthor());
			
			// Only the exact id "Metareview" makes a Meta-Review read by a Meta-Reviewer; every
			// other id makes a plain Review and Reviewer.
			if (review.getId().equals("Metareview")) {
				str.append(instance + " :readByMeta-Reviewer "+ uriAuthor +" . ");
				str.append(uriReview + " a :Meta-Review . ");
				str.append(uriAuthor + " a :Meta-Reviewer . ");
			} else {
				str.append(instance + " :readByReviewer "+ uriAuthor +" . ");
				str.append(uriReview + " a :Review . ");
				str.append(uriAuthor + " a :Reviewer . ");
			}
			
			// add the reviewer's name
			str.append(uriAuthor + " :name \""+ escapeLiteral(review.getAuthor()) +"\"@en . ");
			
			// The authorship link is written in both directions, writeReview and writtenBy.
			str.append(uriAuthor + " :writeReview "+uriReview+" . ");
			str.append(uriReview + " :writtenBy "+uriAuthor+" . ");
			
			// add the reviewer's comment
			String comment = review.getComment().text();
			// Comments longer than 512 chars are cut before escaping: a 600-char comment becomes
			// the first 512 plus " [...]", 518 chars, and escaping may lengthen it further.
			if (comment.length()>512) {
				comment = comment.substring(0, 512) + " [...]";
			}
			str.append(uriReview + " rdfs:comment \""+ escapeLiteral(comment) +"\"@en . ");
			
			// add the review label
			str.append(uriReview +" rdfs:label \""+ escapeLiteral(review.getId() + " for " + obj.get("title")) + "\"@en . ");
			
			str.append("}");
			
			list.add(URLEncoder.encode(str.toString(),StandardCharsets.UTF_8.toString()));
		}
		
		return list;
	}
	
	@Override
	public String buildReqForMappingSameAs(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		StringBuilder str = new StringBuilder();
		
		
		str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		
		// add the prefixes
		str.append(this.getInstancePrefix());
		str.append(this.getPrefix());
		
		str.append("INSERT DATA { ");
		
		
		// add the authors
		for(int i=0; i<((JSONArray) obj.get("authors")).size(); i++) {
			
			// The local name "person_" plus the name hash is built the same way as in
			// buildReqForData, so every table URI ends in the same local part.
			String person = "person_" +Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			String uriAuthor = "instance:" + person;
			
			// One subject with six owl:sameAs objects joined by ';' and ended by '.'; the "cmt"
			// key itself is not looked up, so no self-link is written.
			str.append( uriAuthor + " owl:sameAs <" + RequestsMaking.getTableMap().get("edas") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("confof") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("ekaw") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("conference") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("sigkdd") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("iasted") + person + "> . ");
		}
		
		str.append("}");
		
		return URLEncoder.encode(str.toString(),StandardCharsets.UTF_8.toString());
	}
}
