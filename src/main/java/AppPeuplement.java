import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import sparql.CMT;
import sparql.CONFTOOL;
import sparql.Conference_SOFSEM;
import sparql.EDAS;
import sparql.EKAW;
import sparql.IASTED;
import sparql.Request;
import sparql.RequestsMaking;
import sparql.SIGKDD;

import terminal.Getopt;

public class AppPeuplement {

	private static String endpoint;
	private static List<File> files;
	private static Map<String, Integer[]> debug = new HashMap<String, Integer[]>(); 			// Hashmap pour debug.
	private static Map<String, Boolean> mapping = new HashMap<String, Boolean>(); 			// Paramètre du fichier. Afin de savoir à quelle base on a affaire.
	private static Map<String, String> uri = new HashMap<String, String>(); 					// Map pour créer les requêtes.
	
	/**
	 * Chargement des paramètres de chaque base depuis ./param.json.
	 */
	static{
		JSONParser parser = new JSONParser();
		try {
			// If the file is missing or invalid, the maps stay empty and the later lookups by base
			// name return null.
			JSONObject obj = (JSONObject) parser.parse(new FileReader("./param.json"));
			System.out.println(obj.get("data-file"));
			
			JSONArray array = (JSONArray) obj.get("params");
			array.forEach(param->{
				JSONObject entry = (JSONObject) param;
				mapping.put(entry.get("name").toString(), (Boolean) entry.get("mapping"));
				uri.put(entry.get("name").toString(), entry.get("instances").toString());
				debug.put(entry.get("name").toString(), new Integer[]{0, 0, 0});
			});
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param args list de fichier(s)
	 */
	public static void main(String[] args) {
		
		if(args.length < 1)
		{
			printUsage();
			System.exit(1);
		}

		endpoint = "http://localhost";
		files = new ArrayList<>();
		
		Getopt g;
		try{
			g = new Getopt(args, "e:");
			
			int c = -1;
			while( (c=g.getopt()) != -1)
			{
				switch (c) {
				case 'e':
					endpoint = g.getOptarg();
					break;
				// Unknown options are ignored.
				default:
					break;
				}
			}
			// Arguments left after the options are taken as input files, a directory standing for
			// the files in it.
			for(int i=g.getOptind(); i < args.length; i++)
			{
				File file = new File(args[i]);
				files.addAll(file.isDirectory() ? Arrays.asList(file.listFiles()) : List.of(file));
			}
		}catch (Exception e) {
			printUsage();
			System.exit(1);
		}
		
		JSONParser parser = new JSONParser();
		try {
			// Each input file is read in turn, and must hold a JSON array of objects. The counts add
			// up over all the files.
			for(File file : files)
			{
				JSONArray array;
				try (FileReader reader = new FileReader(file)) {
					array = (JSONArray) parser.parse(reader);
				}
				System.out.println("nb : " + array.size() + "\n");
				array.forEach(entry->{
					JSONObject obj = (JSONObject) entry;
					try {
						doRequest(obj, endpoint);
					} catch (UnsupportedEncodingException |NoSuchAlgorithmException | MalformedURLException e) {
						e.printStackTrace();
					}
				});
			}
			
			
			// DEBUG
			for(Map.Entry<String, Integer[]> entry : debug.entrySet())
			{
				System.out.println("\n\n**** "  + entry.getKey() + " ****");
				Integer[] infos = entry.getValue();
				System.out.println("requests : " + infos[0]);
				System.out.println("success : " + infos[1]);
				System.out.println("fails : " + infos[2]);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("\n*** END ***");
	}

	/**
	 * Envoie une requête à chaque sparql_endpoint. 
	 * @param obj JSON_Object pour la création des requêtes.
	 * @param sparql_endpoint endpoint ou envoyer les requêtes.
	 * @throws MalformedURLException 
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */
	private static void doRequest(JSONObject obj, String sparql_endpoint) throws UnsupportedEncodingException, NoSuchAlgorithmException, MalformedURLException {
		System.out.println();

		try {
			// Every input object is sent to each base in this order, and each call updates that
			// base's counters.
			req(new CMT(uri.get("cmt")), obj, sparql_endpoint);
			req(new EKAW(uri.get("ekaw")), obj, sparql_endpoint);
			req(new EDAS(uri.get("edas")), obj, sparql_endpoint);
			req(new Conference_SOFSEM(uri.get("conference")), obj, sparql_endpoint);
			req(new CONFTOOL(uri.get("confof")), obj, sparql_endpoint);
			req(new SIGKDD(uri.get("sigkdd")), obj, sparql_endpoint);
			req(new IASTED(uri.get("iasted")), obj, sparql_endpoint);
		}catch (IOException e) {
			System.out.println("-- error");
			e.printStackTrace();
			// Any IOException stops the whole run with code 2. Requests already sent to earlier
			// bases are not undone.
			System.exit(2);
		}
	}

	/**
	 * Envoie l'ensemble des requêtes pour une base.
	 * @param maker : alignements des propriétés, création des requêtes.
	 * @param obj JSON_Object pour la création des requêtes.
	 * @param sparql_endpoint endpoint ou envoyer les requêtes.
	 */
	private static void req(RequestsMaking maker, JSONObject obj, String sparql_endpoint) throws NoSuchAlgorithmException, UnsupportedEncodingException, MalformedURLException {
		boolean ret1, ret2, ret3;
		
		if(!sparql_endpoint.endsWith("/")) sparql_endpoint = sparql_endpoint + "/";

		System.out.println("*** " +obj.get("name"));
		System.out.println("Generating request...");
		// Each maker name must appear as a "name" in param.json, otherwise tab is null. The
		// counters are requests, successes and failures.
		Integer[] tab = debug.get(maker.getName());
		tab[0] = tab[0] + 1;

		// Data
		String reqData = maker.buildReqForData(obj);

		// Review
		List<String> reqReviews = maker.buildReqForReviews(obj);
		
		System.out.println("Sending requests...");

		// Data
		ret1 = Request.sendPostRequest(sparql_endpoint + maker.getName() + "/update", reqData);
		
		// Reviews
		ret2 = true;
		for(String reqReview : reqReviews){
			// '&=' always evaluates the right side, so every review request is sent even after one
			// has failed.
			ret2 &= Request.sendPostRequest(sparql_endpoint + maker.getName() + "/update", reqReview);
		}
		
		// Mapping
		ret3 = true;
		// The mapping flag must exist in param.json for every base name, because unboxing a
		// missing value throws. The single '&' still sends the sameAs request when a review
		// failed, but a review failure also marks this step as failed.
		if(mapping.get(maker.getName()))
		{
			ret3 &= ret2 & Request.sendPostRequest(sparql_endpoint + maker.getName() + "/update", maker.buildReqForMappingSameAs(obj));
		}
		
		// Debug
		if(ret1 && ret2 && ret3){
			System.out.println("-- success");
			tab[1] = tab[1] + 1;
		} else {
			System.out.println("-- fail");
			tab[2] = tab[2] + 1;
		}

		debug.put(maker.getName(), tab);
		System.out.println("\n");

	}

	/**
	 * Affiche l'aide en cas d'absence de fichier(s).
	 */
	private static void printUsage() {
		System.err.println("Usage : AppPeuplement [options] input...");
		System.err.println("input -> input files or input directory.");
		System.err.println("Options : ");
		System.err.println("\t-e\n\t\tSparql endpoint.(Required)");
	}
}
