import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kxml.parser.XmlParser;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Drives the real MIDlet in MicroEmulator's headless host, against the bidder server stand-in. */
public class AuctionSellerTest {

	/**
	 * Set only by tests that start a BidderServer; tests that need no server, or that bind port
	 * 8080 themselves, leave it null so stopServer has nothing to stop.
	 */
	private HttpServer server;

	@Before
	public void startPhone() throws Exception {
		// startApp empties the MIDlet's static lists, but COMPLETED outlives a MIDlet in this JVM.
		AuctionSeller.COMPLETED = false;
		System.setProperty("java.awt.headless", "true");
		// The system class loader puts the MIDlet in this JVM's own classes, so the tests read and
		// reset its static fields directly.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "AuctionSeller" });
		// The title is the sign that startApp has shown its first screen; waiting only for the
		// MIDlet could let press find no screen.
		waitUntil("the MIDlet did not start", () -> MIDletBridge.getCurrentMIDlet() instanceof AuctionSeller
				&& current() != null && "Auction Bidder".equals(current().getTitle()));
	}

	/** Screens and MIDlets change a moment after the call that asks for it. */
	private static void waitUntil(String failure, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for at most five seconds, and the assertion fails the test with the
		// message once that deadline has passed.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(failure, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	private static Vector<?> commands(Displayable screen) throws Exception {
		// getCommands is not public on Displayable, so setAccessible is needed to read the
		// emulator's commands.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector<?>) getCommands.invoke(screen);
	}

	private static String labels(Displayable screen) throws Exception {
		StringBuilder labels = new StringBuilder();
		// Each label is followed by a space, so a screen with Auction and Exit gives "Auction Exit
		// ".
		for (Object command : commands(screen))
			labels.append(((Command) command).getLabel()).append(' ');
		return labels.toString();
	}

	/** Presses a command of the screen shown, as the phone's keys do, and waits for the next screen. */
	private static Displayable press(String label, boolean screenChanges) throws Exception {
		Displayable screen = current();
		// Fires every command whose label matches; an unknown label fires nothing, which only the
		// screenChanges wait then reports.
		for (Object command : commands(screen))
			if (((Command) command).getLabel().equals(label))
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
		// Callers pass false when the screen stays the same or changes only later, as with Exit,
		// an empty auction or a slow server, and then wait themselves.
		if (screenChanges)
			waitUntil(label + " did not change the screen", () -> current() != screen);
		return current();
	}

	private static String text(Form form) {
		StringBuilder text = new StringBuilder();
		// Every item is cast to StringItem, so this only reads result and detail forms, not the
		// bid form with its text fields.
		for (int i = 0; i < form.size(); i++)
			text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** Auction, then the product at index on the Products list, then the command with that label. */
	private static Form onProduct(int index, String label) throws Exception {
		List products = (List) press("Auction", true);
		// Selects the product first, because the Detail or Bid command acts on the selected index.
		products.setSelectedIndex(index, true);
		return (Form) press(label, true);
	}

	private static Form submit(Form bids, String price, String email) throws Exception {
		((TextField) bids.get(2)).setString(price);
		((TextField) bids.get(3)).setString(email);
		return (Form) press("Submit", true);
	}

	/** Answers the next request on the socket with body, as a server that took its time would. */
	private static void answer(ServerSocket slow, String body) throws IOException {
		// Shutting down output marks the end of the body for an HTTP/1.0 reply; the request is
		// then read until the MIDlet closes its side.
		try (Socket request = slow.accept()) {
			request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes());
			request.shutdownOutput();
			while (request.getInputStream().read() != -1)
				;
		}
	}

	@Test
	public void startShowsMainScreenWithExitAndAuction() throws Exception {
		assertEquals("Please click on 'Auction' Button to look for products in auction", text((Form) current()));
		assertEquals("Auction Exit ", labels(current()));
	}

	@Test
	public void exitDestroysMidletAndEmptiesLists() throws Exception {
		// Auction fills the static lists, so the test can show that Exit empties them.
		server = BidderServer.start("stubs/auction-items.txt");
		press("Auction", true);
		AuctionSeller midlet = (AuctionSeller) MIDletBridge.getCurrentMIDlet();
		press("Exit", false);
		waitUntil("the MIDlet was not destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertTrue(AuctionSeller.nameValueList.isEmpty() && AuctionSeller.productList.isEmpty());
		assertEquals(0, AuctionSeller.numProducts);
	}

	@Test
	public void traverseStoresValuesUnderLastStartTagAndCountsProducts() throws Exception {
		// Whitespace between tags adds nothing. Each text is stored after the name of the last
		// start tag, and each product text also goes to productList, so two products give a count
		// of 2.
		AuctionSeller.traverse(new XmlParser(new StringReader("<AUCTION-LIST>\n <AUCTION-REQUEST>\n"
				+ "  <auction-topic>Tools</auction-topic>\n  <product>Saw</product>\n </AUCTION-REQUEST>\n"
				+ " <AUCTION-REQUEST><product>Drill</product></AUCTION-REQUEST>\n</AUCTION-LIST>")), "");
		assertEquals(Arrays.asList("auction-topic", "Tools", "product", "Saw", "product", "Drill"),
				AuctionSeller.nameValueList);
		assertEquals(Arrays.asList("Saw", "Drill"), AuctionSeller.productList);
		assertEquals(2, AuctionSeller.numProducts);
		assertFalse(AuctionSeller._isNoProduct);
	}

	@Test
	public void traverseMarksTwoQuotesAsEmptyAuction() throws Exception {
		// These two quotes are what BidderServer sends when it has no items.
		AuctionSeller.traverse(new XmlParser(new StringReader("<AUCTION-LIST>\"\"</AUCTION-LIST>")), "");
		assertTrue(AuctionSeller._isNoProduct && AuctionSeller.COMPLETED);
		assertTrue(AuctionSeller.nameValueList.isEmpty());
	}

	@Test
	public void auctionListsServerProductsInOrder() throws Exception {
		server = BidderServer.start("stubs/auction-items.txt");
		List products = (List) press("Auction", true);
		assertEquals("Products", products.getTitle());
		assertEquals(3, products.size());
		assertEquals("Oak Table First Edition Violin",
				products.getString(0) + " " + products.getString(1) + " " + products.getString(2));
	}

	@Test
	public void auctionOnEmptyAuctionSaysSoAndDropsAuction() throws Exception {
		// An empty file gives the server no items.
		File empty = File.createTempFile("auction", ".txt");
		empty.deleteOnExit();
		server = BidderServer.start(empty.getPath());
		// The main form stays on screen and only its text and commands change, so the test polls
		// its text.
		Form main = (Form) press("Auction", false);
		waitUntil("Auction did not say the auction is empty",
				() -> text(main).equals("No products in Auction.  Exit and Try again"));
		assertEquals("Exit ", labels(main));
	}

	@Test
	public void detailShowsSelectedProduct() throws Exception {
		server = BidderServer.start("stubs/auction-items.txt");
		Form details = onProduct(1, "Detail");
		assertEquals("First Edition", details.getTitle());
		assertEquals("auction-name\nBooks\ndescription\nSigned first edition, dust jacket intact\n"
				+ "current\n300\nincrement\n25\nseller\npage@example.com\ncloses\n2027-02-14\n", text(details));
	}

	@Test
	public void bidAtCurrentPlusIncrementSucceedsAndRaisesCurrent() throws Exception {
		server = BidderServer.start("stubs/auction-items.txt");
		Form bids = onProduct(0, "Bid");
		assertEquals("Oak Table", bids.getTitle());
		assertEquals("Enter New Price: ", bids.get(2).getLabel());
		assertEquals("Enter Email ", bids.get(3).getLabel());
		// 130 is the least price that passes, since 129 fails in
		// bidBelowMinimumOrWithBlankEmailFails and the server wants at least current plus
		// increment.
		Form result = submit(bids, "130", "me@example.com");
		assertEquals("Oak Table", result.getTitle());
		assertEquals("Bid submission SUCCESSFUL", text(result));
		// Reading the server's list shows that the accepted bid became Oak Table's current price.
		try (Scanner list = new Scanner(new URL("http://127.0.0.1:8080/bidder/bidder").openStream())) {
			assertTrue(list.useDelimiter("\\A").next().contains("<product>Oak Table</product>\n  "
					+ "<description>Victorian oak dining table, seats six</description>\n  <current>130</current>"));
		}
	}

	@Test
	public void bidBelowMinimumOrWithBlankEmailFails() throws Exception {
		server = BidderServer.start("stubs/auction-items.txt");
		assertEquals("Bid submission FAILED", text(submit(onProduct(0, "Bid"), "129", "me@example.com")));
		press("Exit", false);
		// Exit destroys the MIDlet, so startPhone boots a fresh one for the blank-email case.
		startPhone();
		assertEquals("Bid submission FAILED", text(submit(onProduct(0, "Bid"), "130", " ")));
	}

	@Test
	public void cancelReturnsToDetails() throws Exception {
		server = BidderServer.start("stubs/auction-items.txt");
		press("Auction", true);
		Form details = (Form) press("Detail", true);
		press("Bid", true);
		// Cancel shows the same Details form object again rather than building a new one.
		assertSame(details, press("Cancel", true));
	}

	/** A command hands the request on and returns, so the phone's keys still work while the server is slow. */
	@Test(timeout = 10000)
	public void auctionAndSubmitReturnBeforeTheServerAnswers() throws Exception {
		// The test binds port 8080 itself in place of BidderServer, so no reply is sent until
		// answer runs, and the 10 s timeout catches a press that blocks.
		try (ServerSocket slow = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
			press("Auction", false);
			answer(slow, "<AUCTION-LIST><AUCTION-REQUEST><product>Saw</product></AUCTION-REQUEST></AUCTION-LIST>");
			waitUntil("Auction did not list the products", () -> current() instanceof List);
			Form bids = (Form) press("Bid", true);
			press("Submit", false);
			// This socket does not check the bid, so a TRUE body alone makes Submit succeed.
			answer(slow, "TRUE");
			waitUntil("Submit did not show the result", () -> current() != bids);
			assertEquals("Bid submission SUCCESSFUL", text((Form) current()));
		}
	}

	@Test
	public void submitWithNoServerFails() throws Exception {
		server = BidderServer.start("stubs/auction-items.txt");
		Form bids = onProduct(0, "Bid");
		// Stopping the server after the Bid form is shown makes Submit's request fail; nulling the
		// field keeps stopServer from stopping it a second time.
		server.stop(0);
		server = null;
		assertEquals("Bid submission FAILED", text(submit(bids, "130", "me@example.com")));
	}
}
