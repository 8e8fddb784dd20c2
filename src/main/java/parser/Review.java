/*
 * Holds one review's id, author and comment, and parses the comment's HTML once in the constructor
 * so that callers read its markup-free text from the stored jsoup Document.
 */
package parser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A review of a paper: its id, its author, and its comment as jsoup parsed it from the HTML text,
 * so that getComment().text() gives the comment without markup.
 */
public class Review {

    private String id;

    private String author;

    private Document comment;

    public Review(String id, String author, String comment) {
        this.id = id;
        this.author = author;
        // Parsing happens here rather than in the getter, so every call to getComment returns the
        // same Document.
        this.comment = Jsoup.parse(comment);
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public Document getComment() {
        return comment;
    }
}
