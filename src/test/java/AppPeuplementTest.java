/*
 * Runs the populate run end to end. A Fuseki server is started once for the class, JSON paper
 * files are written to a temporary directory, and AppPeuplement.main is run with System.out
 * captured. The test then checks the printed per-base counts, and checks the stored triples with
 * SPARQL ASK and SELECT queries on each dataset's query service. The server and endpoint are
 * static state shared by both tests, and AppPeuplementUnreachableTest reuses papers, run and
 * BASES.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sparql.Request;

/**
 * The populate run as the program joins it: AppPeuplement.main against a Fuseki started from the
 * shipped fuseki.ttl on a free loopback port.
 */
class AppPeuplementTest {

    /**
     * Each name is both a dataset path on the server and the namespace segment that the sameAs
     * check below extracts from linked IRIs.
     */
    static final String[] BASES = {"cmt", "ekaw", "edas", "conference", "confof", "sigkdd", "iasted"};

    private static final String LABEL = "http://www.w3.org/2000/01/rdf-schema#label";

    // The properties of a paper's title and of a person's name, where a vocabulary has its own.
    private static final Map<String, String[]> VOCABULARY = Map.of(
            "cmt", new String[] {"http://cmt#title", "http://cmt#name"},
            "confof", new String[] {"http://confof#hasTitle", LABEL});

    private static FusekiServer server;

    private static String endpoint;

    @BeforeAll
    static void startFuseki() {
        // Port 0 lets the system pick a free port, which getPort then reads back. The relative
        // config path is resolved against the working directory.
        server = FusekiServer.create().loopback(true).port(0).parseConfigFile("fuseki.ttl").build().start();
        endpoint = "http://localhost:" + server.getPort();
    }

    @AfterAll
    static void stopFuseki() {
        server.stop();
    }

    /**
     * Builds a one-paper JSON array. The name, title and author are inserted without escaping, so
     * they must not contain double quotes.
     */
    static String papers(String name, String title, String author) {
        return "[{\"name\": \"" + name + "\", \"title\": \"" + title + "\", \"decision\": \"accept\","
                + " \"asbtract\": \"An abstract.\", \"keywords\": [\"Linked data\"], \"authors\": [\"" + author + "\"],"
                + " \"reviews\": [{\"id\": \"Review 1\", \"author\": \"Claire Durand\", \"comment\": \"<p>Fine.</p>\"}]}]";
    }

    /**
     * Swaps System.out for a buffer and restores it in finally, even if main throws, so later
     * tests print normally. Returns everything main printed.
     */
    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AppPeuplement.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Asks the base's query service. Try-with-resources closes the execution even when the query
     * fails.
     */
    private static boolean ask(String base, String query) {
        try (QueryExecution execution = QueryExecution.service(endpoint + "/" + base + "/query", query)) {
            return execution.execAsk();
        }
    }

    @Test
    void populatesTheSevenDatasetsFromAFileAndADirectory(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("first.json"), papers("paper-1", "First paper", "Alice Martin"));
        Path more = Files.createDirectory(dir.resolve("more"));
        Files.writeString(more.resolve("second.json"), papers("paper-2", "Second paper", "Bruno Petit"));

        // Passes one file and one directory, so both kinds of input are read. The directory
        // contributes second.json.
        String printed = run("-e", endpoint, first.toString(), more.toString());

        for (String base : BASES) {
            // The expected block must match exactly, newlines included: two papers give 2 requests
            // and 2 successes per base.
            assertTrue(printed.contains("**** " + base + " ****\nrequests : 2\nsuccess : 2\nfails : 0\n"), printed);
            // Bases without their own entry use rdfs:label for both title and name; for example,
            // for ekaw the check is that some node has label "First paper"@en.
            String[] properties = VOCABULARY.getOrDefault(base, new String[] {LABEL, LABEL});
            for (String[] paper : new String[][] {{"First paper", "Alice Martin"}, {"Second paper", "Bruno Petit"}}) {
                assertTrue(ask(base, "ASK { ?paper <" + properties[0] + "> \"" + paper[0] + "\"@en . ?person <"
                        + properties[1] + "> \"" + paper[1] + "\"@en }"), base + ": " + paper[0]);
            }
        }

        // Only confof is checked for keywords stored as Topic nodes.
        assertTrue(ask("confof", "ASK { ?paper <http://confof#dealsWith> ?topic . ?topic a <http://confof#Topic> }"));

        // Each base names its people in its own instances namespace, where cmt's sameAs finds them.
        String sameAs = "SELECT ?other { ?person <http://cmt#name> \"Alice Martin\"@en ; <http://www.w3.org/2002/07/owl#sameAs> ?other }";
        try (QueryExecution execution = QueryExecution.service(endpoint + "/cmt/query", sameAs)) {
            ResultSet results = execution.execSelect();
            int linked = 0;
            // linked counts the result rows while each one is checked.
            for (; results.hasNext(); linked++) {
                String other = results.next().getResource("other").getURI();
                String base = other.substring("http://conference-instances/".length(), other.indexOf('#'));
                assertTrue(ask(base, "ASK { <" + other + "> ?p ?o }"), other);
            }
            // Six links: one to each base other than cmt.
            assertEquals(6, linked);
        }
    }

    @Test
    void anUpdateThatFusekiRefusesIsAFailure() throws Exception {
        // A truncated update is refused, so the reply lacks "success" and the call returns false.
        // The empty INSERT DATA is accepted, so Fuseki's reply to a good update does contain
        // "success".
        assertFalse(Request.sendPostRequest(endpoint + "/cmt/update", "INSERT+DATA+%7B+%3Cx%3E"));
        assertTrue(Request.sendPostRequest(endpoint + "/cmt/update", "INSERT+DATA+%7B%7D"));
    }
}
