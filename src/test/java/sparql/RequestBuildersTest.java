/*
 * Feeds one paper through each of the seven RequestsMaking implementations and through
 * RequestGenerator's three entry points. Every request is URL-decoded and parsed by Jena as a
 * SPARQL update, so a request that breaks the grammar fails the test. The paper has a quoted
 * title, two authors, two keywords and two reviews whose ids differ only in case. The first
 * review's comment is long and wrapped in markup.
 */
package sparql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.jena.update.UpdateFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The requests of the seven makers and of RequestGenerator, for a paper that tests their escaping,
 * their loops over authors and reviews, the meta-review branches and the cut of long comments.
 */
class RequestBuildersTest {

    /**
     * 150 words joined by single spaces give 749 characters, longer than the 512-character cut
     * checked below.
     */
    private static final String TEXT = "word ".repeat(150).trim();

    private static final String PAPER = "{\"name\": \"paper-1\", \"title\": \"The \\\"quoted\\\" paper\", \"decision\": \"reject\","
            + " \"asbtract\": \"An abstract.\", \"keywords\": [\"Linked data\", \"SPARQL\"], \"authors\": [\"Alice Martin\", \"Bruno Petit\"],"
            + " \"reviews\": [{\"id\": \"MetaReview\", \"author\": \"Claire Durand\", \"comment\": \"<p><b>" + TEXT + "</b></p>\"},"
            + " {\"id\": \"Metareview\", \"author\": \"Denis Leroy\", \"comment\": \"<i>Accept.</i>\"}]}";

    /** URL-decodes a request and parses it as a SPARQL update, which throws where it is not one. */
    private static String parse(String request) {
        String update = URLDecoder.decode(request, StandardCharsets.UTF_8);
        // The parsed update is discarded; only the exception it may throw matters.
        UpdateFactory.create(update);
        return update;
    }

    @Test
    void everyRequestIsAnUpdateAndCarriesTheReviewAsText(@TempDir Path dir) throws Exception {
        JSONObject paper = (JSONObject) new JSONParser().parse(PAPER);
        // The makers cut a comment to its first 512 characters followed by " [...]". The literal
        // also shows that the <p> and <b> markup is gone.
        String cut = "\"" + TEXT.substring(0, 512) + " [...]\"@en";
        List<RequestsMaking> makers = List.of(new CMT("http://conference-instances/cmt#"), new EKAW("http://conference-instances/ekaw#"),
                new EDAS("http://conference-instances/edas#"), new Conference_SOFSEM("http://conference-instances/conference#"),
                new CONFTOOL("http://conference-instances/confof#"), new SIGKDD("http://conference-instances/sigkdd#"),
                new IASTED("http://conference-instances/iasted#"));
        for (RequestsMaking maker : makers) {
            parse(maker.buildReqForData(paper));
            parse(maker.buildReqForMappingSameAs(paper));
            List<String> reviews = maker.buildReqForReviews(paper);
            assertEquals(2, reviews.size(), maker.getName());
            // Only the first review is checked for the cut, because the second comment is short.
            assertTrue(parse(reviews.get(0)).contains(cut), maker.getName());
            parse(reviews.get(1));
        }

        parse(RequestGenerator.generateForData(paper, "cmt", "http://cmt#"));
        List<String> reviews = RequestGenerator.generateForReviews(paper, "cmt", "http://cmt#");
        assertEquals(2, reviews.size());
        // RequestGenerator keeps the whole 749-character text without cutting it.
        assertTrue(parse(reviews.get(0)).contains("\"" + TEXT + "\"@en"));
        parse(reviews.get(1));
        // The file holds two papers that differ only in name.
        Path file = Files.writeString(dir.resolve("papers.json"), "[" + PAPER + ", " + PAPER.replace("paper-1", "paper-2") + "]");
        // generate reads the whole file and returns a single update string, which must parse and
        // still carry the uncut text.
        assertTrue(parse(RequestGenerator.generate(file.toFile(), "cmt", "http://cmt#")).contains("\"" + TEXT + "\"@en"));
    }
}
