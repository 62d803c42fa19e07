/*
 * Builds the files passed to StandIn, each at a path of host and path under target/test-site, so a
 * request for a feed or post address finds the file of that name. make writes them all; item and
 * feed build RSS 1.0 text that other tests also write elsewhere, as FeedParserTest does.
 */
package com.dorralia.craigslist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The classifieds site that the tests' stand-in serves: feeds for the default city and subcategory
 * (SF bay area, furniture) and for los angeles furniture, and two post pages.
 */
public class SiteData {

	public static final String SFBAY_FEED = "http://sfbay.craigslist.org/fuo/index.rss";
	public static final String OAK = "http://sfbay.craigslist.org/sfc/fuo/5003.html";
	public static final String SOFA = "http://sfbay.craigslist.org/sfc/fuo/5002.html";

	public static File make() throws IOException {
		File site = new File("target/test-site");
		// Only the oak table's description carries an img tag, and the bookshelf has no "table"
		// anywhere.
		write(site, "sfbay.craigslist.org/fuo/index.rss", feed(
				item(OAK, "Oak dining table", "Seats six. <img src=\"http://images.example.com/5003.jpg\">",
						"2026-12-10T14:31:42-08:00"),
				item(SOFA, "Leather sofa", "Goes with a coffee table.", "2026-12-10T11:05:10-08:00"),
				item("http://sfbay.craigslist.org/sfc/fuo/5001.html", "Bookshelf", "White, five shelves.",
						"2026-12-09T09:45:30-08:00")));
		StringBuilder chairs = new StringBuilder();
		// Writes Chair 25 down to Chair 1 so the feed runs newest first; the day is n/2+1, from 13
		// for Chair 25 down to 1 for Chair 1.
		for (int n = 25; n > 0; n--) {
			chairs.append(item("http://losangeles.craigslist.org/fuo/" + n + ".html", "Chair " + n, "Wooden chair.",
					String.format("2026-12-%02dT10:00:00-08:00", n / 2 + 1)));
		}
		write(site, "losangeles.craigslist.org/fuo/index.rss", feed(chairs.toString()));
		// The oak table's page has a mailto reply link; the sofa's has none.
		write(site, "sfbay.craigslist.org/sfc/fuo/5003.html", "<h2>Oak dining table</h2>\n"
				+ "Reply to: <a href=\"mailto:sale-5003@sfbay.craigslist.org?subject=oak\">sale-5003@sfbay.craigslist.org</a>\n");
		write(site, "sfbay.craigslist.org/sfc/fuo/5002.html", "<h2>Leather sofa</h2>\n<p>Sold, no replies.</p>\n");
		return site;
	}

	public static String item(String link, String title, String description, String issued) {
		// Escapes < and > so markup such as the oak table's img tag stays text inside description.
		return "<item rdf:about=\"" + link + "\">\n<title>" + title + "</title>\n<link>" + link + "</link>\n<description>"
				+ description.replace("<", "&lt;").replace(">", "&gt;") + "</description>\n<dc:source>" + link
				+ "</dc:source>\n<dcterms:issued>" + issued + "</dcterms:issued>\n</item>\n";
	}

	public static String feed(String... items) {
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\""
				+ " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\">\n<channel><title>furniture</title>"
				+ "<link>http://craigslist.org/</link></channel>\n" + String.join("", items) + "</rdf:RDF>\n";
	}

	public static File write(File site, String path, String content) throws IOException {
		File file = new File(site, path);
		// Creates the host and path directories first, since Files.write does not create parents.
		file.getParentFile().mkdirs();
		// Bytes are written in ISO-8859-1, the encoding the feed's XML header declares.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}
}
