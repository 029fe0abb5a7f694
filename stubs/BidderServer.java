// Replaces the bidder servlet that AuctionSeller talks to (it can't be had): a small auction
// server on 127.0.0.1:8080 at /bidder/bidder, built on the JDK's own HTTP server.
// A request with a "product" header is a bid (headers email, price, product) and is answered
// TRUE or FALSE; any other request is answered with the auction as XML.
// Items come from a data file (default stubs/auction-items.txt), one a line, with the seven
// fields auction-topic|product|description|current|increment|seller|closes.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BidderServer {

	static final String[] TAGS = { "auction-topic", "product", "description", "current",
			"increment", "seller", "closes" };

	private final List<String[]> items = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/auction-items.txt");
		System.out.println("Bidder server listening on http://127.0.0.1:8080/bidder/bidder");
	}

	public static HttpServer start(String itemsFile) throws IOException {
		BidderServer bidder = new BidderServer();
		for (String line : Files.readAllLines(Paths.get(itemsFile), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty())
				bidder.items.add(line.split("\\|", -1));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/bidder/bidder", bidder::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String product = exchange.getRequestHeaders().getFirst("product");
		String answer = product == null ? auctionXml()
				: bid(product, exchange.getRequestHeaders().getFirst("email"),
						exchange.getRequestHeaders().getFirst("price"));
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String auctionXml() {
		if (items.isEmpty())
			return "<AUCTION-LIST>\"\"</AUCTION-LIST>";
		StringBuilder xml = new StringBuilder("<AUCTION-LIST>\n");
		for (String[] item : items) {
			xml.append("<AUCTION-REQUEST>\n");
			for (int i = 0; i < TAGS.length; i++)
				xml.append("  <").append(TAGS[i]).append('>').append(item[i])
						.append("</").append(TAGS[i]).append(">\n");
			xml.append("</AUCTION-REQUEST>\n");
		}
		return xml.append("</AUCTION-LIST>").toString();
	}

	/** TRUE when the item is listed, the email is not blank and the price is at least current + increment. */
	private String bid(String product, String email, String price) {
		for (String[] item : items) {
			if (!item[1].equals(product))
				continue;
			try {
				int offered = Integer.parseInt(price.trim());
				if (email == null || email.trim().isEmpty()
						|| offered < Integer.parseInt(item[3]) + Integer.parseInt(item[4]))
					return "FALSE";
				item[3] = String.valueOf(offered);
				return "TRUE";
			} catch (RuntimeException e) {
				return "FALSE";
			}
		}
		return "FALSE";
	}
}
