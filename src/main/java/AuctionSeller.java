import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

public class AuctionSeller extends MIDlet 
	                       implements CommandListener {

	
	
	private Command exitCommand, xmlCommand , detailCommand, 
	                bidCommand, backCommand, submitCommand, cancelCommand;  // commands
	private Display display = Display.getDisplay(this);   // displays the screen
	private List _auctionList;                 // screen to list the Products in Auction
    private Form _detailForm;                 // screen to display details of selected item
	private Form _bidForm;                   // screen to display the Bid form
	private Displayable _bidOrigin;         // screen the Bid command was pressed on
	private Form _successForm;              // screen to display the result
	private Form _mainForm;                // main screen
	private TextField _priceTextField;    // amount from user
	private TextField _emailTextField;   // e-mail from user
	
	private static final String AUCTIONLIST_TAG = "AUCTION-LIST";      // Names...
	private static final String AUCTIONREQUEST_TAG = "AUCTION-REQUEST";
	
	private static final String SERVLET_URL = "http://127.0.0.1:8080/bidder/bidder";

	public static boolean COMPLETED = false; // global var to limit the nesting of traverse's printed prefix
	public static final String EMPTY_VALUE_STRING = "\"\"";
	public static Vector nameValueList;       // list of Name, Value pairs for all prods in a line of XML
	public static Vector productList;         // keep track of product names
    public static int numProducts = 0;  // number of product names in productList
	public static boolean _isNoProduct = false;
	// temporary strings
	public static String tagName = "";
	public static String tagValue = "";
    // Put some constants for nameValueList so as to make program more readable
	public final static int NUM_OF_XML_TAGS = 7; // number of nameValue pairs for each product 
/**
 * MIDlet constructor
 */		
public AuctionSeller() {
	super();
    // create commands
	exitCommand = new Command("Exit", Command.EXIT, 2);
	backCommand = new Command("Back", Command.BACK, 2);
    xmlCommand = new Command("Auction", Command.SCREEN, 1);
    bidCommand = new Command("Bid", Command.SCREEN, 3);
	detailCommand = new Command("Detail", Command.SCREEN, 3);
	submitCommand = new Command("Submit", Command.SCREEN, 3 );
	cancelCommand = new Command("Cancel", Command.CANCEL, 3 );
	nameValueList = new Vector();
	productList = new Vector();
    
}
/**
 * The main entry point of the MIDlet
 */
public void startApp() {

	// Every call to startApp builds new screens and attaches the listeners again.
	_auctionList = new List("Products", Choice.IMPLICIT);
	_detailForm = new Form("AuctionDetails");
	_bidForm = new Form("Bids");
	_successForm = new Form("Results");
	_mainForm = new Form("Auction Bidder");
	_mainForm.append("Please click on 'Auction' Button to look for products in auction");
	// the new _auctionList starts empty, so do the lists behind it
	nameValueList.removeAllElements();
	productList.removeAllElements();
	numProducts = 0;
	_isNoProduct = false;
    // The price is numeric and at most 8 characters. The email field starts as a single space.
    _priceTextField = new TextField("Enter New Price: ", "", 8, TextField.NUMERIC);
	_emailTextField = new TextField("Enter Email ", " ", 255, TextField.EMAILADDR);
    
	// Add commands for ALL the lists and forms
	// _auctionList List / Command(s)
	_auctionList.addCommand(exitCommand);
	_auctionList.addCommand(bidCommand);
	_auctionList.addCommand(detailCommand);
	_auctionList.setCommandListener(this);
    // initialize bid form / commands
	_detailForm.addCommand(bidCommand);	
	_detailForm.addCommand(exitCommand); 	
	_detailForm.setCommandListener(this);
	_bidForm.addCommand(submitCommand);	
	_bidForm.addCommand(cancelCommand);	
	_bidForm.setCommandListener(this);
	_successForm.addCommand(exitCommand); 	
	_successForm.setCommandListener(this);
	 // main form
	_mainForm.addCommand(exitCommand); 	
	_mainForm.addCommand(xmlCommand);
	_mainForm.setCommandListener(this);
 
 	display.setCurrent(_mainForm);
}
//
public void pauseApp() {
}
//
public void destroyApp(boolean unconditional) {
}
/**
* This method traverses through the xml file parsed by the XmlParser
* and gets all the names(tags) and values of the tag and builds up 
* an instance of XML DataFileStructure(nameValueList) and also an array list 
* of the product fields housed in those XML documents. 
 *
 */
public static void traverse(XmlParser parser, String prefix) throws IOException {
 boolean done = false;
 while(!done) {
	ParseEvent pe = parser.read();
	switch (pe.getType()) {
	case 16: 
	case 256:
		break; // ignored events
	case 8: // end of input
		done = true;
		break;
	case 64: // start of a tag
		tagName = pe.getName();
		if (tagName.compareTo(AUCTIONLIST_TAG) == 0 || tagName.compareTo(AUCTIONREQUEST_TAG) == 0 || 
				COMPLETED) 
			break;
		// Each start tag other than the two list tags adds a level to the printed prefix. Once
		// COMPLETED is set, no further levels are added.
		prefix = prefix + ".";
		break;
	case 128: // text content
		String val = pe.getText();
		tagValue = val;
		// A text value of two quote characters marks an empty auction. It sets COMPLETED and
		// _isNoProduct for commandAction, and ends the traverse.
		if (val.trim().compareTo(EMPTY_VALUE_STRING) == 0) {
			System.out.println("No products to bid on...");
			_isNoProduct = true;
			COMPLETED = true;
			done = true;
			break;
		}
		System.out.println(prefix + " name: " + tagName + 
						"text: " + val);
        // A value is stored under whichever start tag was read last.
        nameValueList.addElement(tagName);
        nameValueList.addElement(val);
		// Only "product" values go into productList, so its index i is the product's position
		// among the 14-slot blocks.
		if (tagName.equals("product")) {
		  numProducts++;
          productList.addElement(val);
		}
		break;
	default:
        System.out.println(prefix + "ignoring some other (legacy) event: " + pe);
		break;
	}// switch
 }// while
}// method
/**
 * This method sends HTTP POST request to the server with 3 arguments
 * email , price and product and gets the response which is either
 * true or false indicating bid success/failure.
 */
public boolean submitData(String email, String price, String product) 
	throws IOException {
    HttpConnection connection = null;
	InputStream dataIn = null;
	OutputStream dataOut = null;
	boolean isSuccess = false;
	StringBuffer responseData = new StringBuffer();
	String userInput1 = "email " + email;
	String userInput2 = "price " + price;
	String userInput3 = "product " + product;
	try {   
	  // Send the data to the server
	  connection = (HttpConnection) Connector.open(SERVLET_URL);
	  System.out.println("Opened a HttpConnection to: " + SERVLET_URL);
	  connection.setRequestMethod(HttpConnection.POST);
	  connection.setRequestProperty("email", email);		
	  connection.setRequestProperty("price", price);	
	  connection.setRequestProperty("product", product);	

	  
	  dataOut = connection.openOutputStream();
	  // The three parts are written with no separator, so email "a@b", price "10" and product "X"
	  // give the body "email a@bprice 10productX". The same values also go in request headers.
	  dataOut.write(userInput1.getBytes());
	  dataOut.write(userInput2.getBytes());
	  dataOut.write(userInput3.getBytes());
	  dataOut.flush();
		   
	  // Get the response from the server
	  dataIn = connection.openDataInputStream();
	  // Store all the characters we read in from the InputStream
	  int ch;
	  while ((ch = dataIn.read()) != -1) 
		  responseData.append((char) ch);
	  String result = responseData.toString(); // should return "TRUE" or "FALSE" 
	  // Close connection and output streams
	  if (dataIn != null) 
	    dataIn.close();
	  if (connection != null) 
		connection.close();
	  if (dataOut != null)
		dataOut.close();
	  System.out.println("results are: " + result);
	  // Only an exact "TRUE" or "true" counts as success. Surrounding whitespace or a trailing
	  // newline makes the bid count as failed.
	  if (result.equals("TRUE") || result.equals("true")) 
		  isSuccess = true;
	}catch (IOException ioe) {
	  ioe.printStackTrace();
	}finally { // close the streams
	    if (connection != null) connection.close();
	    if (dataOut != null) dataOut.close();
		if (dataIn != null) dataIn.close(); 
		// Returning from finally drops any exception from the try or from the close calls, so a
		// failed request gives false instead of an IOException.
		return isSuccess;
	}
}// submitData()
/**
 * This method will send a HTTP GET request to the server, gets the 
 * response with all the XML documents and returns it.
 */
public String getXML() throws IOException {
    
	HttpConnection connection = null;
	InputStream dataIn = null;
	OutputStream dataOut = null;
	
	StringBuffer response = new StringBuffer();

	int ch;
	String result = null;
	try {   
	  // Send the data to the server
	  connection = (HttpConnection) Connector.open(SERVLET_URL);
	  System.out.println("Opened a HttpConnection to: " + SERVLET_URL);
	  connection.setRequestMethod(HttpConnection.GET);
	  // write data
	  dataOut = connection.openOutputStream();
	  dataOut.flush(); // nothing to write
	  // get the response
	  dataIn = connection.openDataInputStream();
	  while ((ch = dataIn.read()) != -1) 
		  response.append((char) ch);
	  result = response.toString();
	  if (dataIn != null) 
		dataIn.close();
	  if (connection != null) 
		connection.close();
	  if (dataOut != null) 
		dataOut.close();
	  System.out.println("Instructions are: " + result);
	  return result;
	}catch (IOException ioe) {
	  System.out.println("IO error getting xmlString from server");
	}finally {
	  System.out.println("In finally...");
	  if (dataIn != null) dataIn.close();
	  if (connection != null) connection.close(); 
	  if (dataOut != null) dataOut.close();
	  // After an IOException, result is still null and is returned as null. The getBytes call in
	  // commandAction then throws, and its catch block reports it.
	  return result;
	}
	
}
/**
 * Respond to commands, including exit
 * On the Exit command, cleanup and notify that the MIDlet has been destroyed.
 */
public void commandAction( Command c, Displayable s ) {

	if ( c == exitCommand ) {
      // clear the nameValueList
	  nameValueList.removeAllElements();
	  productList.removeAllElements();
	  numProducts = 0;
	  _isNoProduct = false;
	  destroyApp( false );
	  notifyDestroyed();
    // get the xml string from the server
	}else if( c == xmlCommand ) {  
		// the request runs on its own thread, so that the phone's event thread stays free
		new Thread() { public void run() {
		try{
          // on xmlCommand it will call getXML() to send a HTTP request to
		  // the servlet
		  byte[] bytes = getXML().getBytes();
		  ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		  InputStreamReader isr = new InputStreamReader(bis);
	      XmlParser parser = new XmlParser(isr);
		  traverse(parser, "");
          if(!_isNoProduct) {
            System.out.println("You have " + numProducts + " products in Auction..");
		    // append the products into the _auctionList(list)
		    for(int i = 0; i < numProducts; i++) {
              String element = (String)productList.elementAt(i);
			  System.out.println(" Product no: " +i+ " is, "+element);
			  _auctionList.append(element, null); // add product names into list
			  System.out.println("appended to _auctionList");
		    }// for loop
                // set the display to auction list
		    System.out.println("gonna setcurrent on _auctionList..");
		    display.setCurrent(_auctionList);
		  }else {
		    // The Auction command is removed so the request cannot be repeated, and delete(0)
		    // removes the instruction text that startApp appended.
		    _mainForm.removeCommand(xmlCommand);
		    _mainForm.delete(0);
		    _mainForm.append("No products in Auction.  Exit and Try again");
		  }// if else not empty product list
		}catch (Exception e) {
		  e.printStackTrace();
		  display.setCurrent(new Alert("Auction", "Could not get the products in auction", null,
		                               AlertType.ERROR));
	    }// catch
		}}.start();
	} else if (c == bidCommand) {
        // from list of screens to bid on screen when the command is clicked
        // this is selected item
		String prodName = _auctionList.getString(_auctionList.getSelectedIndex());
		System.out.println(" bid posted for product " + prodName );
		// Set up the bid Form
		_bidForm.setTitle(prodName);
		// Clearing the form first stops repeated Bid commands from stacking items. The two text
		// fields are the same objects each time, so they keep what was typed before.
		while (_bidForm.size() > 0)
		  _bidForm.delete(0);
        _bidForm.append("Current");
		_bidForm.append("Increment");
        _bidForm.append(_priceTextField);
		_bidForm.append(_emailTextField);
        _bidOrigin = s;
        display.setCurrent(_bidForm);	
	}else if ( c == cancelCommand ) {	
        // Cancel returns to the screen the bid form was opened from: the list or the details.
        display.setCurrent(_bidOrigin);
	}else if ( c == submitCommand ) {	
		System.out.println("Bid submit requested...");
		// The product name travels from the Bid handler to here only as the bid form's title.
		String prodName = _bidForm.getTitle();
		String price = _priceTextField.getString();
		String email = _emailTextField.getString();
		System.out.println(" product is: " + prodName);
        System.out.println(" New price is "+ price);
		System.out.println(" Email address is: " + email);
        // call method submit bid, on its own thread so that the phone's event thread stays free
		new Thread() { public void run() {
		try {
		  boolean isSuccess = submitData(email, price, prodName);
		  _successForm.setTitle(prodName);
		  if (isSuccess) 
		    _successForm.append("Bid submission SUCCESSFUL");
		  else 
		    _successForm.append("Bid submission FAILED");
		  display.setCurrent(_successForm);
		}catch (Exception e) {
		  System.out.println("Error in Submitting bids..");
		  e.printStackTrace();
		}
		}}.start();
	}else if (c == detailCommand) {
	    String product = _auctionList.getString(_auctionList.getSelectedIndex());
		System.out.println(" details requested for product " + product );
        // there are 7 values to each product, using short cut for reference
		// find the offset of that product in the nameValueList
		int prodOffset = 0;
		for (int i = 0; i < productList.size(); i++) {
		  String element = (String)productList.elementAt(i);
		  System.out.println("element is: " + element + "prodName is: " + product);
		  if (element.equals(product))  {
		    prodOffset = i;
		    break;
		  }
		}// for loop
		System.out.println("size of nameValueList "+nameValueList.size());
		// using offset so get the right Details(Attributes or Name Value pairs) 
		System.out.println("offset is: " + prodOffset);
		// Each product fills NUM_OF_XML_TAGS * 2 = 14 slots in nameValueList, name and value
		// alternating, so product 2 covers slots 28 to 41. Stepping by 2 while i < 41 visits 28,
		// 30 ... 40, and i + 1 never passes 41. This relies on every product giving exactly seven
		// text values in the same order.
		for (int i = prodOffset * NUM_OF_XML_TAGS * 2; 
			i < (prodOffset +1) *NUM_OF_XML_TAGS * 2 - 1 && 
		    i < nameValueList.size();
			i = i + 2) {
			String name = (String)nameValueList.elementAt(i);
			String value = (String)nameValueList.elementAt(i + 1);
            System.out.println(name + " = " + value);
			if (name.equals("product")) {
			  _detailForm.setTitle(value);
			}else {
			  if(name.equals("auction-topic")) { // sub for html purposes
			    _detailForm.append ("auction-name");
			  }else _detailForm.append (name);
			  _detailForm.append ("\n");
			  _detailForm.append(value);
			  _detailForm.append ("\n");
			}
		}// for
		display.setCurrent(_detailForm);
	}
		
} // method
}// class
