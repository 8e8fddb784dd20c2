/*
 * Builds URL-encoded SPARQL INSERT DATA updates for one paper JSON record in the confof
 * vocabulary, with the same header, hashing and encoding steps as the cmt builder but different
 * classes and properties. buildReqForData writes the paper with its title, decision text,
 * abstract, topics and authors; buildReqForReviews returns one standalone update per review;
 * buildReqForMappingSameAs links each author to the same person local name under six other table
 * bases. Because the paper, person and review hashes match the cmt builder's, records written by
 * both share local names.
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

public class CONFTOOL extends RequestsMaking {
	
	/**
	 * Name passed to the parent constructor; it is the same text as the "confof" key that the cmt
	 * builder's mapping looks up.
	 */
	private static final String NAME = "confof";

	public CONFTOOL(String uri) {
		super(NAME, uri);
	}

	/**
	 * Same per-character escaping as the cmt builder: quotes, backslashes and control characters
	 * get a backslash form, so a tab becomes \t and null becomes the text null.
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
		
		StringBuilder str = new StringBuilder();
		
		
		str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
		
		// add the prefixes
		str.append(this.getInstancePrefix());
		str.append(this.getPrefix());
		
		str.append("INSERT DATA { ");
		
		// add the paper
		String instance = "instance:paper_" + Request.getHash(obj.get("name")+obj.get("title").toString());
		
		str.append(instance+" a :Paper ; ");
		str.append(":hasTitle \""+ escapeLiteral(obj.get("title")) +"\"@en ; ");
		// The decision is kept only as comment text such as "decision : accept"; no decision node
		// or accept/reject class is made here.
		str.append("rdfs:comment \"decision : "+ escapeLiteral(obj.get("decision")) +"\"@en . ");
		
		// add the abstract
		Object abstractPaper = obj.get("asbtract") != null ? "\"" + escapeLiteral(obj.get("asbtract")) + "\"" : "\"empty\"";
		// If the "asbtract" key is missing or null the object is the literal "empty"; either way
		// this literal has no @en tag, unlike the other strings.
		str.append(instance+" :abstract " + abstractPaper + " . ");
		
		// add the keywords
		((JSONArray) obj.get("keywords")).forEach( keyword -> { 
			
			String uriKeyword;
			
			try {
				
				// Keywords are lowercased so case variants share one Topic node; the catch is
				// needed because the lambda cannot throw the checked NoSuchAlgorithmException.
				uriKeyword = "instance:topic_" + Request.getHash(keyword.toString().toLowerCase());
				str.append(uriKeyword+" a :Topic ; ");
				str.append("rdfs:label \""+escapeLiteral(keyword.toString().toLowerCase()) +"\"@en . ");
				str.append(instance +" :dealsWith "+uriKeyword+" . ");
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
		} );
		
		// add the authors
		for(int i=0; i<((JSONArray) obj.get("authors")).size(); i++) {
			
			// Every author, whatever their position, gets the same Author type plus writtenBy and
			// writes links; there is no co-author role.
			String uriAuthor = "instance:person_"+ Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			
			str.append(instance + " :writtenBy "+ uriAuthor +" . ");
			
			str.append(uriAuthor + " a :Author ; ");
			str.append(":writes "+ instance +" ; ");
			// The author's name is stored as rdfs:label, not under a name property.
			str.append("rdfs:label \""+ escapeLiteral(((JSONArray) obj.get("authors")).get(i)) +"\"@en . ");
		}
		
		str.append("}");
		
		return URLEncoder.encode(str.toString(),StandardCharsets.UTF_8.toString());
	}

	@Override
	public List<String> buildReqForReviews(JSONObject obj) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		// One encoded update per review in array order; no reviews gives an empty list.
		List<String> list = new ArrayList<>();
		
		Review review;
		String uriReview;
		String uriAuthor;
		
		Iterator<JSONObject> it = ((JSONArray) obj.get("reviews")).iterator();
		
		while(it.hasNext()) {
			
			// A fresh builder and header on each pass make every entry a standalone update.
			StringBuilder str = new StringBuilder();
			
			str.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ");
			
			// add the prefixes
			str.append(this.getInstancePrefix());
			str.append(this.getPrefix());
			
			str.append("INSERT DATA { ");
			
			// get the review
			JSONObject rev = it.next();
			// Each review object needs id, author and comment, or toString throws a
			// NullPointerException.
			review = new Review(rev.get("id").toString(), rev.get("author").toString(), rev.get("comment").toString());
			
			// The review URI uses the same name, title and id hash as the cmt builder.
			uriReview = "instance:review_" + Request.getHash(obj.get("name")+obj.get("title").toString()+review.getId());
			uriAuthor = "instance:person_"+ Request.getHash(review.getAuthor());
			
			// Only the reviewer-to-review link and the reviewer's label share this subject; no
			// review or reviewer class is asserted and there is no meta-review branch.
			str.append(uriAuthor + " :reviewes "+ uriReview +" ; ");
			
			// add the reviewer's name
			str.append("rdfs:label \""+ escapeLiteral(review.getAuthor()) +"\"@en . ");
			
			// add the reviewer's comment
			String comment = review.getComment().text();
			// A comment over 512 chars keeps its first 512 plus " [...]", so 600 chars become 518
			// before escaping.
			if (comment.length()>512) {
				comment = comment.substring(0, 512) + " [...]";
			}
			str.append(uriReview + " rdfs:comment \""+ escapeLiteral(comment) +"\"@en . ");
			
			// add the review label
			str.append(uriReview +" rdfs:label \""+ escapeLiteral(review.getId() + " for " + obj.get("title")) + "\"@en . ");
			
			str.append("}");
			
			// Encoded as UTF-8 URL form, like the other builders.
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
			
			// The same local name as in buildReqForData, so the table URIs below line up with the
			// instance URI.
			String person = "person_" +Request.getHash(((JSONArray) obj.get("authors")).get(i).toString());
			String uriAuthor = "instance:" + person;
			
			// Six owl:sameAs objects share one subject; the "confof" key itself is not looked up,
			// so no self-link is written.
			str.append( uriAuthor + " owl:sameAs <" + RequestsMaking.getTableMap().get("edas") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("cmt") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("ekaw") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("conference") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("sigkdd") + person + "> ; ");
			str.append( " owl:sameAs <" + RequestsMaking.getTableMap().get("iasted") + person + "> . ");
		}
		
		str.append("}");
		
		return URLEncoder.encode(str.toString(),StandardCharsets.UTF_8.toString());
	}
}
