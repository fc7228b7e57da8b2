/*
 * Acts as the network front end of a map and messaging client: it builds service URLs and JSON
 * bodies, sends them through the display object's request methods with a numeric request code, and
 * routes each response back through onData by that same code to a parser that updates shared
 * MIDlet state. A single static busy flag, always written under the pollThread monitor, lets only
 * one gated request (messages, categories, tile metadata, content) run at a time, and each
 * response handler or onError clears it again. A background poll thread fetches messages on a
 * timer and otherwise waits on its own monitor until a handler notifies it. Map tiles come from a
 * three-step chain: requestTileMetadata, then handleTileMetadataResponse, then loadTile, whose
 * loader thread reads the image and hands it to handleTileData.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;

public final class GeoDownloadPanel extends DownloadScreen {
	/**
	 * Alias of the last friend-relation request, kept so handleRemoveFriendResponse knows which
	 * entry to drop from friendList.
	 */
	private static String lastFriendAlias = "";
	public static boolean loggedIn = false;
	public boolean hasReceiveError = false;
	public boolean tileRequestPending = true;
	/**
	 * Search radii indexed by zoomLevelIndex: requestTileMetadata sends zoomRadii[zoomLevelIndex],
	 * and getContent sends the next one up.
	 */
	public static int[] zoomRadii = new int[] {100, 500, 1000,
			2000, 3500, 5000, 10000, 20000, 50000, 100000
	};
	public static final int maxZoomLevel = zoomRadii.length - 1;
	/**
	 * Grid slot 0..8 of the tile being fetched, row by row from top left, with 4 as the center;
	 * requestTileMetadata sets it and the metadata handler reads it.
	 */
	private static int tileIndex = 4;

	private String serviceBaseUrl = "http://www.mapservice.example/";
	public static int refreshIntervalSeconds = 30;
	private static String lastErrorText;
	public static GeoDownloadPanel instance;
	private static boolean hasNewMessages = false;
	private static int zoomLevelIndex = 2;
	/**
	 * Shared gate for gated requests; code writes it only inside synchronized(pollThread), and any
	 * path that sets it must reach a handler, onError or the tile loader's finally to clear it.
	 */
	public static boolean busy = false;
	public static long lastRefreshTime = 0L;
	public static boolean autoRefresh = false;
	public Thread alertThread;
	/**
	 * Background loop: it first sleeps in 40-second steps until GPS is usable, then refreshes cell
	 * data and copies the location once it is stable. With auto refresh on, it fetches messages
	 * when the interval has passed, otherwise it sleeps 40 seconds. With auto refresh off, it
	 * blocks in wait() until handleContentResponse or handleMessagesResponse calls notify on this
	 * thread.
	 */
	public static Thread pollThread = new Thread() {
		public final void run() {
			while (true) {
				if (!MIDlet.GPSCapable) {
					while (!MIDlet.GPSCapable) {
						try {
							sleep(40000L);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Only announces GPS after an earlier no-location state, and resets the flag
					// so the message appears once.
					if (MIDlet.noLocationFlag) {
						MIDlet.noLocationFlag = false;
						GameScreen.currentScreen.showMessage(LocalizedStrings.getString("gpsAvailable"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
					}

					display.requestRender();
				}
				((MIDlet)display).refreshCellInfo();
				if (MIDlet.isCellStable() && MIDlet.hasLocation()) {
						MIDlet.copyLocation();
				}
				// fetch messages periodically
				if (autoRefresh && refreshIntervalSeconds > 0) {
					// The interval is multiplied as an int before it is added to the long time: 30
					// gives 30000 ms, and values above about 2147483 seconds wrap around.
					if (!busy && System.currentTimeMillis() > lastRefreshTime + refreshIntervalSeconds * 1000) {
						// busy is still false at this point, so getMessages passes its gate and
						// sets it; lastRefreshTime is stamped here and again in
						// handleMessagesResponse.
						GeoDownloadPanel.setNewMessagesFound(false);
						showDownloadScreen = false;
						instance.getMessages();
						lastRefreshTime = System.currentTimeMillis();
					}
					else {
						try {
							sleep(40000L);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else {
					try {
						// Here this is pollThread itself, so the notify calls made under
						// synchronized(pollThread) elsewhere wake this wait.
						synchronized (this) {
							wait();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private int pendingConnectionId = -1;
	public static boolean categoriesLoaded = false;
	public static String sessionId = "";
	public static boolean showWelcome = true;
	// The user name the phone knew before this login: MIDlet.onLoginResult keeps it here before it
	// sets nickName to the server's NickName. The welcome shows only when it was empty.
	public static String knownUserName = "";
	/**
	 * Pre-built loader that the first loadTile call starts, because the field is non-null then;
	 * after it finishes it nulls the field so later calls build a new thread. It reads the URL
	 * stored by loadTile and stops early once busy is cleared.
	 */
	private static Thread tileLoaderThread = new Thread() {
		public final void run() {
			ContentConnection connection;
			connection = null;
			DataInputStream inStream;
			inStream = null;
			final ByteArrayOutputStream byteOut;
			byteOut = new ByteArrayOutputStream();
			setTileDownloadCount(getTileDownloadCount() + 1);

			try  {
				try {
					connection = (ContentConnection)Connector.open(getCurrentTileUrl());
					inStream = connection.openDataInputStream();
					int read;
					// getLength gives -1 when the server sends no length; the other branch then
					// reads to end of stream.
					int toRead = (int)connection.getLength();

					if (toRead != -1) {
						int read2;
						read2 = 0;
						int nums = 0;

						// Clearing busy from another thread stops the copy; handleTileData then
						// gets busy as false and does not set the image.
						while (busy && read2 < toRead) {
							if ((nums = inStream.read()) == -1) {
								System.out.println(" KILL downloading");
								break;
							}
							byteOut.write(nums);
							++read2;
						}
					}
					else {
						int count = 0;
						while ((read = inStream.read()) != -1) {
							byteOut.write(read);
							++count;
							if (busy) {
								// Pauses 100 ms after each 1024 bytes, which gives other threads a
								// chance to run during long downloads.
								if (count == 1024) {
									count = 0;
									sleep(100L);
								}
							}
							else break;
						}
					}

					final byte[] bytes = byteOut.toByteArray();
					byteOut.close();
					// The busy value passed here says whether the download ran to the end without
					// being stopped.
					handleTileData(bytes, busy);
				}
				catch (Exception e) {
					e.printStackTrace();
					// On any failure the tile's loading mark is removed so a later request can
					// load it again.
					MIDlet.mapView.unloadTile(tileIndex);
				}
			}
			finally {
				try  {        
					if (inStream != null) {
						inStream.close();
					}   
					if (connection != null) {
						connection.close();
					}
					byteOut.close();
					// Cleared again even if handleTileData already did so, because the exception
					// path skips that call.
					synchronized(pollThread) {
						busy = false;
					}
					// Nulling the reference makes the next loadTile create a fresh Thread, since a
					// finished Thread cannot be started again.
					GeoDownloadPanel.setTileLoaderThread(null);
					// Repainted once the loader is done, so the paint runs the content load that
					// getContent put off while busy (contentLoadBlocked) and no later clear undoes it.
					display.requestRender();
				}
				catch (Exception e) {	       
				}
			}
		}
	};
	
	private static String currentTileUrl = "";
	private static int tileDownloadCount = 0;
	public static boolean contentLoadBlocked = false;

	/**
	 * Registers itself as the shared instance that the poll thread and setTileIndex call
	 * getMessages on. A platform name containing "SUN" switches the base URL to the test service.
	 */
	public GeoDownloadPanel(GameMidlet gameMidlet, int page) {
		super(gameMidlet, page);
		GeoDownloadPanel.instance = this;
		waitingText = LocalizedStrings.getString("comWait");
		activeColor = 16225309;
		inactiveColor = 1422307;
		hasHeader = false;
		if (MIDlet.platformName.indexOf("SUN") > -1) {
			serviceBaseUrl = "http://test.mapservice.example/service/";
		}
		// Alert thread that waits on its own monitor; each notify from handleMessagesResponse
		// plays one three-tone pattern, and if tone playback throws it plays the system INFO sound
		// instead.
		alertThread = new Thread() {
			public final void run() {
				while (true) {
					try {
						synchronized (this) {
							wait();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Manager.playTone(100, 500, 100);
						sleep(200L);
						Manager.playTone(120, 250, 100);
						sleep(200L);
						Manager.playTone(100, 500, 100);
					}
					catch (Exception e) {
						AlertType.INFO.playSound(MIDlet.display);
					}
				}
			}
		};
		alertThread.start();
		new DownloadThread();
	}

	/**
	 * Updates the local and city coordinates before posting them with code 36, so the map uses the
	 * new point without waiting for the reply.
	 */
	public final void sendLocation(String lat, String lon) {
		String[] keys = new String[2];
		keys[0] = "Latitude";
		keys[1] = "Longitude";
		
		String[] values = new String[2];
		values[0] = lat;
		values[1] = lon;
		
		MIDlet.updateLocation(lat, lon);
		MIDlet.setCityCoordinates(lat, lon);
		String postData = Validator.buildJson(keys, values);

		String requestUrl = buildUrl(36);
		((MIDlet)display).postRequest(this, 36, requestUrl, postData.getBytes());
		HomePanel.setListMode(3);
	}

	/**
	 * Thread.start throws if called twice, so the isAlive check guards repeat logins.
	 */
	private static void startPollThread() {
		// A second login in the same run finds the poll thread already running.
		if (!pollThread.isAlive()) pollThread.start();
	}

	public static int getZoomLevel() {
		return zoomLevelIndex;
	}

	/**
	 * Changing the slot also starts a message fetch, which getMessages skips while busy.
	 */
	public static void setTileIndex(int tileIndex) {
		GeoDownloadPanel.tileIndex = tileIndex;
		instance.getMessages();
	}

	public static boolean isZoomedIn() {
		// True for index 0..3, radius 2000 or smaller.
		if (zoomLevelIndex <= 3) {
			return true;
		}

		return false;
	}

	/**
	 * zoomIn and zoomOut clamp the index to 0..maxZoomLevel.
	 */
	public static void zoomIn() {
		if (zoomLevelIndex == 0) return; // can't zoom further
		--zoomLevelIndex;
	}

	public static void zoomOut() {
		if (zoomLevelIndex == zoomRadii.length - 1) return; // can't zoom further
		++zoomLevelIndex;    
	}

	/**
	 * Stores the index unchecked; callers must keep it within 0..maxZoomLevel, because zoomRadii
	 * is indexed with it.
	 */
	public static void setZoomLevel(int zoomLevelIndex) {
		GeoDownloadPanel.zoomLevelIndex = zoomLevelIndex;
	}

	/**
	 * Request codes are shared with onData and getConnectionName as connection ids. An unknown
	 * code returns the bare "geo.svc" path without the base URL. Code 11 returns a template whose
	 * placeholders getPositionByCellId replaces, and callers append path values to codes 12, 35,
	 * 71, 72 and 73.
	 */
	private String buildUrl(int requestType) {

		switch (requestType) {
		  case 2:
		    return serviceBaseUrl + "geo.svc" + "/CheckForUsers";
		  case 3:
		    return serviceBaseUrl + "geo.svc" + "/GetMessage";
		  case 4:
		    return serviceBaseUrl + "geo.svc" + "/SendMessage";
		  case 7:
		    return serviceBaseUrl + "geo.svc" + "/GetAllCategories";
		  case 11:
		    return serviceBaseUrl + "geo.svc" + "/GetCellIdLocation/MNC/MNC_CODE/MCC/MCC_CODE/LAC/LAC_CODE/CELLID/";
		  case 12:
		    return serviceBaseUrl + "geo.svc" + "/GetLocationByName/";
		  case 35:
		    return serviceBaseUrl + "geo.svc" + "/ChangeRelation/friend/";
		  case 36:
		    return serviceBaseUrl + "geo.svc" + "/UpdateDefaultLocation";
		  case 54:
		    return serviceBaseUrl + "geo.svc" + "/SearchByCategory";
		  case 71:
		    return serviceBaseUrl + "geo.svc" + "/CheckTelephone/";
		  case 72:
		    return serviceBaseUrl + "geo.svc" + "/CheckUsername/";
		  case 73:
		    return serviceBaseUrl + "geo.svc" + "/CheckEmail/";
		  case 110:
		    return serviceBaseUrl + "geo.svc" + "/Login";
		  case 111:
		    return serviceBaseUrl + "geo.svc" + "/RetrieveLogin";
		  case 121:
		    return serviceBaseUrl + "geo.svc" + "/Logout";
		  case 190:
		    return serviceBaseUrl + "geo.svc" + "/GetAllFriends/Id/" + MIDlet.userPhone;
		  case 211:
		    return serviceBaseUrl + "geo.svc" + "/NewUser";
		}

		return "geo.svc";
	}

	/**
	 * The suffix is appended raw, so callers must encode any path values themselves.
	 */
	public final void sendRequest(String pathSuffix, int requestCode) {
		String requestUrl = buildUrl(requestCode) + pathSuffix;
		((MIDlet)display).getRequest(this, requestCode, requestUrl);
	}

	/**
	 * The keys and values arrays are parallel; Global is sent as "1" or "0". The home panel is
	 * shown right after queuing, without waiting for the reply.
	 */
	private void postMessage(String subject, String messageBody, int category, String receiverId, boolean isGlobal, double lat, double lon) {
		String[] keys = new String[] {
				                "Latitude", "Longitude", "Global", "Category", "IdUserRecievers", "Subject", "Body"
		                };
		String[] values = new String[keys.length];
		       
		values[0] = String.valueOf(lat);
		values[1] = String.valueOf(lon);
		if (isGlobal) {    
			values[2] = "1";
		}
		else {
			values[2] = "0"; 
		}
		values[3] = String.valueOf(category);
		values[4] = receiverId;
		values[5] = subject;
		values[6] = messageBody;

		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(4);
		((MIDlet)display).postRequest(this, 4, requestUrl, postData.getBytes());
		MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
	}

	public final void sendLogout() {
		String requestUrl = buildUrl(121);
		display.getAsync(this, 121, requestUrl);
	}

	/**
	 * Posts fixed subject, body and receiver values at the current position, with an empty
	 * category.
	 */
	public final void sendTestMessage() {
		String[] keys = new String[] {
				                "Latitude", "Longitude", "Global", "Category", "IdUserRecievers", "Subject", "Body"
		                };

		String[] values = new String[keys.length];
		values[0] = MIDlet.latdegPos;
		values[1] = MIDlet.lngdegPos;
		values[2] = "0";
		values[3] = "";
		values[4] = "555666777";
		values[5] = "New Geo Test";
		values[6] = "ya encontre body message";    

		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(4);
		((MIDlet)display).postRequest(this, 4, requestUrl, postData.getBytes());
	}

	/**
	 * The value passed as name is sent under the Email key.
	 */
	public final void sendRetrieveLogin(String name) {
		String[] keys = new String[1];
		keys[0] = "Email";
		String[] values = new String[1];
		values[0] = name;
		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(111);
		((MIDlet)display).postRequest(this, 111, requestUrl, postData.getBytes());
	}

	/**
	 * Signs up with Latitude and Longitude fixed at "0", plus the platform name.
	 */
	public final void sendSignup(String countryCode, String phone, String name, String email) {
		String[] keys = new String[] {
				                "CountryCode", "Telephone", "GeoName", "Email", "Latitude", "Longitude", "Platform"
		                };
		String[] values = new String[keys.length];
		values[0] = countryCode;
		values[1] = phone;
		values[2] = name;
		values[3] = email; 
		values[4] = "0";
		values[5] = "0";
		values[6] = MIDlet.platformName;
		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(211);
		((MIDlet)display).postRequest(this, 211, requestUrl, postData.getBytes());
		HomePanel.setListMode(3);
	}

	/**
	 * The post is queued before the logging-in screen is shown; the reply reaches ResponseHandler
	 * through onData with code 110.
	 */
	public final void sendLogin(String userName, String pass) {
		MIDlet.logDebug("====> DownloadPanel.sendLoginRequest");
		String[] keys = new String[] { "UserName", "Password",  "AppVersion", "Platform", "AlarmRef", "Imei" };
		String[] values = new String[keys.length];
		values[0] = userName;
		values[1] = pass;
		values[2] = MIDlet.appId;
		values[3] = MIDlet.platformName;
		values[4] = "alarm-ref:11";
		values[5] = "";

		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(110);
		((MIDlet)display).postRequest(this, 110, requestUrl, postData.getBytes());   
		showLoggingIn();
	}

	/**
	 * Builds ".../ChangeRelation/friend/<alias>/op/<op>".
	 */
	public final void sendFriendRelation(String alias, String op) {
		String requestUrl = buildUrl(35) + alias + "/op/" + op;
		GeoDownloadPanel.lastFriendAlias = alias;
		((MIDlet)display).getRequest(this, 35, requestUrl);
	}

	/**
	 * Sends all numbers under one Telephone key; this call does not touch busy, and
	 * handleTelephoneResponse does not clear it either.
	 */
	public final void sendTelephoneCheck(String[] numbers) {
		showDownloadScreen = true;
		String requestUrl = buildUrl(2);
		String postData = Validator.buildJson("Telephone", numbers);    
		((MIDlet)display).postRequest(this, 2, requestUrl, postData.getBytes());
	}

	public final void getLocationByName(String location) {
		MIDlet.logDebug("DownloadPanel.getLocationWithStreetAndCityREST: " + location);  
		String requestUrl = buildUrl(12);
		location = UrlEncoder.encode(location);
		// A name search resets the zoom to index 2, radius 1000.
		zoomLevelIndex = 2;
		((MIDlet)display).getRequest(this, 12, requestUrl + location);
	}

	/**
	 * Returns without a request while busy, or when cellID contains "AVAIL". Hex LAC and cell id
	 * are turned into decimal, so LAC "1A2B" becomes 6699. This request does not set busy itself.
	 */
	public final void getPositionByCellId(String cellID, String MCC, String MNC, String LAC) {
		MIDlet.logDebug("DownloadPanel.getPositionWithCellIDRESTService: "+ "cellid: " + cellID + " lac: " + LAC + " mcc: " + MCC + " mnc: " + MNC);

		if (busy) return;

		showDownloadScreen = false;

		if (cellID.indexOf("AVAIL") > -1) {
			return;
		}

		String url = "";
		int intCellId = 0;
		int intLAC = 0;

		url = buildUrl(11);
		url = MIDlet.replaceAll(url,"MNC_CODE", MNC);
		url = MIDlet.replaceAll(url,"MCC_CODE", MCC);
		intLAC = hexToInt(LAC);
		url = MIDlet.replaceAll(url, "LAC_CODE", "" + intLAC);
		intCellId = hexToInt(cellID);
		url = url + intCellId;
		MIDlet.logDebug("URL: " + url);
		display.getAsync(this, 11, url);
		MIDlet.logDebug("<==== DownloadPanel.getPositionWithCellIDRESTService");
	}

	/**
	 * Gated by busy; the flag is cleared in handleMessagesResponse, or in onError if the request
	 * fails. The radius is always "2000", whatever the zoom.
	 */
	public final void getMessages() {
		MIDlet.logDebug("====> DownloadPanel.getMessages");

		if (busy) {
			MIDlet.logDebug("BUSY");
			return;
		}
		synchronized (pollThread) {
			busy = true;
		}
		String[] keys = new String[] {"Lat", "Lon", "Radius"};
		String[] values = new String[keys.length];
		values[0] = MIDlet.latdegPos;
		values[1] = MIDlet.lngdegPos;
		values[2] = "2000";
		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(3);
		((MIDlet)display).postRequest(this, 3, requestUrl, postData.getBytes());
		MIDlet.logDebug("<==== DownloadPanel.getMessages");
	}

	/**
	 * Label for a grid slot, used in log output; out-of-range values give the center label.
	 */
	public static final String getTileName(int tileIndex) {
		String tileName;
		switch (tileIndex) {
		case 0:
			tileName = "TOP LEFT TILE";
			break;
		case 1:
			tileName = "TOP CENTER TILE";
			break;
		case 2:
			tileName = "TOP RIGHT TILE";
			break;
		case 3:
			tileName = "LEFT TILE";
			break;
		case 4:
			tileName = "CENTER TILE";
			break;
		case 5:
			tileName = "RIGHT TILE";
			break;
		case 6:
			tileName = "BOTTOM LEFT TILE";
			break;
		case 7:
			tileName = "BOTTOM CENTER TILE";
			break;
		case 8:
			tileName = "BOTTOM RIGHT TILE";
			break;
		default:
			tileName = "CENTER TILE";
			break;
		}

		return tileName;
	}

	/**
	 * The language code is appended as the last path segment; handleCategoriesResponse clears
	 * busy.
	 */
	public final void requestCategories() {
		if (busy) {
			return;
		}
		synchronized (pollThread) {
			busy = true;
		}
		String requestUrl = buildUrl(7) + "/" + LocalizedStrings.getLanguageCode(MIDlet.languageIndex);
		display.getAsync(this, 7, requestUrl);
	}

	/**
	 * The lon, lat parameters are passed to postMessage in its lat, lon order; category -1 marks a
	 * private message.
	 */
	public final void sendMessage(String receiverId, String title, String messageBody, double lon, double lat) {
		MIDlet.logDebug("====> DownloadPanel.sendMessage");
		showDownloadScreen = true; 
		postMessage(title, messageBody, -1, receiverId, false, lat, lon);
		MIDlet.logDebug("<==== DownloadPanel.sendMessage");
	}

	public final void sendPublicMessage(int category, String title, String messageBody, double lon, double lat) {
		MIDlet.logDebug("====> DownloadPanel.sendPublicMessage ");      
		postMessage(title, messageBody, category, "", true, lat, lon);
		showDownloadScreen = true;
		MIDlet.logDebug("<==== DownloadPanel.sendPublicMessage ");              
	}

	/**
	 * Any non-negative num is shown in parentheses after the text, so 5 gives "... (5)"; -1 leaves
	 * out the count.
	 */
	public static void showContactCheckProgress(int num) {
		if (num > -1) {
			statusText = LocalizedStrings.getString("checkingForContacts") + " (" + num + ")";
		} else {
			statusText = LocalizedStrings.getString("checkingForContacts");
		}

		showDownloadScreen = true;
		MIDlet.gameCanvas.startScreen(MIDlet.networkClient, true);
	}

	private static void showLoggingIn() {
		showDownloadScreen = true;
		statusText = LocalizedStrings.getString("loggingIn");
		MIDlet.gameCanvas.startScreen(MIDlet.networkClient, true);
	}

	/**
	 * The user's phone number is part of the URL, and the body is an empty JSON object.
	 */
	private void requestFriends() {
		String requestUrl = buildUrl(190);
		((MIDlet)display).postRequest(this, 190, requestUrl, "{}".getBytes());
	}

	/**
	 * For log output only; ids not listed give "UNKNOWN CONNECTION ID: " plus the number.
	 */
	private static String getConnectionName(int connectionId) {
		String conName = "UNKNOWN CONNECTION ID: " + connectionId;
		switch (connectionId) {
			case 0:     
				conName = "Subscribe connection";
				break;
			case 2:     
				conName = "Look for users connection";
				break;
			case 3:      
				conName = "Get messages connection";
				break;
			case 4:
				conName = "send message connection";
				break;
			case 5:          
				conName = "Get public messages connection";
				break;        
			case 6:  
				conName = "Send public message connection";
				break;
			case 7:        
				conName = "Get Message categories";
				break;
			case 11:       
				conName = "Cell ID REST connection";
				break;     
			case 19:
				conName = "Get Content meta-data";
				break;
			case 23:          
				conName = "Request Tile meta data connection";
				break;        
			case 54:
				conName = "Search with keywords";
				break;
			case 121:         
				conName = "Logout connection";
				break;      
			case 211:      
				conName = "Add new user signup";
				break;
		}
		return conName;
	}

	/**
	 * Reads the whole stream into memory, decodes it with the platform default charset, and
	 * dispatches on the request code the call was made with. Any exception, including parse errors
	 * inside the handlers, goes to onError. The stream is closed here only when no exception
	 * occurs.
	 */
	public final void onData(DataInputStream input, int connectionId) {
		hasReceiveError = false;
		MIDlet.logDebug("====> DownloadPanel.handleReceivedData DATA RECEIVED connectionID: " + getConnectionName(connectionId));
		try {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			int ch;
			while ((ch = input.read()) != -1) {
				xml.write(ch);
			}
			byte[] data = xml.toByteArray();
			String xmlString = new String(data);
			MIDlet.logDebug("processing RESPONSE: " + "\n");
			// Codes sent to ResponseHandler have busy cleared here; the gated handlers (3, 7,
			// content) clear it themselves.
			switch (connectionId) {
			case 2:
				handleTelephoneResponse(xmlString);
				break;        
			case 3:
				handleMessagesResponse(xmlString);
				break;
			case 4:
			case 54:
			case 71:
			case 72:
			case 73:
			case 110:
			case 111:
			case 121:
			case 190:
			case 211:
				ResponseHandler.handleResponse(connectionId, xmlString);
				synchronized(pollThread) {
					busy = false;
				}
				break;
			case 6:
			case 19:
			case 39:
		       	MIDlet.logDebug("    call handler for content");
				handleContentResponse(xmlString);
				break;
			case 7:
				handleCategoriesResponse(xmlString);
				break;
			case 8: {
				// Codes 8 and 9 read lon and lat attributes from the text of one wrapping tag.
				String location = TagParser.extractTagText("rsp", xmlString);
				String lon = TagParser.extractAttribute("lon", location);
				String lat = TagParser.extractAttribute("lat", location);
				MIDlet.updateLocation(lat, lon);
				break;
			}
			case 9: {
				String location = TagParser.extractTagText("GetLocationResponse", xmlString);
				String lon = TagParser.extractAttribute("lon", location);
				String lat = TagParser.extractAttribute("lat", location);
				MIDlet.updateLocation(lat, lon);
				break;
			}
			case 11:
				handleLocationResponse(xmlString);
				break;
			case 12:
				handlePlacemarkResponse(xmlString);
				break;
			case 23:
				handleTileMetadataResponse(xmlString);
				break;
			case 33:        
				break;
			case 35:
				handleRemoveFriendResponse(xmlString);
				break;
			default:
				MIDlet.logDebug("NO CON ID:" + connectionId);
			}
			input.close();
		}
		catch (Exception e) {
			MIDlet.logDebug("Exception in processing received data. ");
			MIDlet.logDebug("Trace: " + e.getMessage());
			MIDlet.logDebug("ERROR: " + e.toString());
			onError(e, "ERR LOAD REC. DATA", connectionId);
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only entries whose Alias is not "none". With aliases "a1", "none", "a3", the first
	 * pass counts 2 and the second copies entries 0 and 2 into two-element arrays. A null or empty
	 * list returns before addFriends is called.
	 */
	private static void handleTelephoneResponse(String data) {
		showDownloadScreen = false;
		String[] userInfos = TagParser.parseTagList("TelephoneUserResponse", data);

		if (userInfos == null || userInfos.length == 0) {
			return;
		}
		String[] phones = new String[userInfos.length];
		String[] aliases = new String[userInfos.length];
		
		int num = 0;
		for (int i = 0; i < userInfos.length; i++) {
			String phone = TagParser.extractTagText("Telephone", userInfos[i]);
			String alias = TagParser.extractTagText("Alias", userInfos[i]);
			if (!alias.equals("none")) {
				++num;
			}
			phones[i] = phone;
			aliases[i] = alias;
		}
		
		String[] registeredPhones = new String[num];
		String[] registeredAliases = new String[num];
		int pos = 0;

		for (int i = 0; i < userInfos.length; i++) {		
			if (!aliases[i].equals("none")) {
				registeredPhones[pos] = phones[i];
				registeredAliases[pos] = aliases[i];
				++pos;
			}
		}

		MIDlet.addFriendsPanel.addFriends(registeredPhones, registeredAliases);
	}

	/**
	 * A reply counts as success when the boolean tag text contains "true". On both paths the alias
	 * is taken out of the in-memory list; only success saves user data, and only failure clears
	 * lastFriendAlias.
	 */
	private void handleRemoveFriendResponse(String data) {
		String status = TagParser.extractTagText("boolean", data);
		if (status.indexOf("true") > -1) {
			MIDlet.friendsScreen.showMessage(LocalizedStrings.getString("friendRemoved"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
			MIDlet.friendList.removeByKey(GeoDownloadPanel.lastFriendAlias);
			((MIDlet)display).saveUserData();
		}
		else {
			MIDlet.friendsScreen.showMessage(LocalizedStrings.getString("friendRemoveError"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
			MIDlet.friendList.removeByKey(GeoDownloadPanel.lastFriendAlias);
			GeoDownloadPanel.lastFriendAlias = "";
		}
		MIDlet.gameCanvas.startScreen(MIDlet.friendsScreen, false);
		display.requestRender();
	}  

	/**
	 * Uses the first placemark whose latitude and longitude are both not the string "0". It
	 * becomes the city point and starts a center-tile request; if no placemark qualifies, nothing
	 * changes.
	 */
	private static void handlePlacemarkResponse(String responseBody) {
		String[] rawResponseData = TagParser.parseTagList("Placemark", responseBody);
		String[] streetNames = new String[rawResponseData.length];
		String[] lats = new String[rawResponseData.length];
		String[] lons = new String[rawResponseData.length];

		for (int i = 0; i < rawResponseData.length; i++) {
			streetNames[i] = TagParser.extractTagText("Address", rawResponseData[i]);
			lats[i] = TagParser.extractTagText("Latitude", rawResponseData[i]);
			lons[i] = TagParser.extractTagText("Longitude", rawResponseData[i]);

			if (!lats[i].equals("0") && !lons[i].equals("0")) {
				MIDlet.setCityCoordinates(lats[i], lons[i]);
				MIDlet.networkClient.requestTileMetadata(4);

				return;
			} 
		}
	}
	
	/**
	 * The raw reply is always stored as the last location. The current location changes only for
	 * non-empty, non-"0" values, and the city point only while the user hasn't changed options.
	 */
	private static void handleLocationResponse(String responseBody) {
		String lat = TagParser.extractTagText("Lat", responseBody);
		String lon = TagParser.extractTagText("Lon", responseBody);
		MIDlet.setLastLocation(lat, lon);
		if (!lat.equals("0") && !lat.equals("") && !lon.equals("0") && !lon.equals("")) {
			MIDlet.updateLocation(lat, lon);
			if (!MIDlet.optionsChanged) {
				MIDlet.setCityCoordinates(lat, lon);
			}
		}
	}
	
	/**
	 * Builds one type-3 PoiElement per Poi tag. A bad category gives -1, and bad coordinates give
	 * 0.0. An exception during the list stops parsing but keeps the items already built, and an
	 * empty result returns null instead of an empty array.
	 */
	private static PoiElement[] parsePois(String data) {   
		Vector list = new Vector();
		
		try {
			String items[] = TagParser.parseTagList("Poi", data);
			
			for (int i = 0; i < items.length; ++i) {
				PoiElement poi  = new PoiElement();
				poi.type = 3;
				poi.id = TagParser.extractTagText("Id", items[i]);
				int category = -1;
				try {
					category = Integer.parseInt(TagParser.extractTagText("Category", items[i]));
				}
				catch (Exception e) {
				  	MIDlet.logDebug("ERROR: cannot parse int for Category");
				}
				poi.category = category;
				poi.provider = TagParser.extractTagText("ContentProvider", items[i]);
				// latitude
				try {
					poi.latitude = Double.parseDouble(TagParser.extractTagText("Latitude", items[i]));
				}
				catch (Exception e) 	{
					MIDlet.logDebug("ERROR parsing double: Latitude" + items[i]);
					poi.latitude = 0.0D;
				}
				// longitude
				try {
					poi.longitude = Double.parseDouble(TagParser.extractTagText("Longitude", items[i]));
				}
				catch (Exception e)	{
					poi.longitude  = 0.0D;
				}
				// now thumb URLs
				String photos = TagParser.extractTagText("Photos", items[i]);
				// photoUrls is left unset when the Photos tag is empty.
				if (photos.length() > 0) {
					poi.photoUrls = TagParser.parseTagList("ImageUrl", photos);
				}
				
				poi.title = Validator.decodeText(TagParser.extractTagText("Title", items[i]));
				poi.summary = Validator.decodeText(TagParser.extractTagText("Summary", items[i]));
				list.addElement(poi);
			}    
		}
		catch (Exception e)	{
			System.out.println("Exception in parsing data: " + e.toString());
		}
		
		if (list.size() > 0) {
			PoiElement poiItems[] = new PoiElement[list.size()];
			for (int i = 0; i < list.size(); ++i) { 
				poiItems[i] = (PoiElement)list.elementAt(i);
			}
			return poiItems;
		}	else {
			return null;
		}
	}	  

	/**
	 * Only POIs with both coordinates non-zero go into pendingList. busy is cleared and the poll
	 * thread woken whether or not parsing found items, so a failed parse still frees the gate.
	 */
	private void handleContentResponse(String data) {
		MIDlet.logDebug("handleGetContentMetadata: " + data);
		PoiElement items[] = parsePois(data);
		
		if (items != null) {     
			for (int i = 0; i < items.length; ++i) {
				PoiElement poi = items[i]; 
				if (poi.latitude != 0D && poi.longitude != 0D) {
					MIDlet.pendingList.addNode(items[i]);
				}
				else {
					MIDlet.logDebug("Error in parsing POI data. Location not defined correctly.");
				}
			}
			
			MIDlet.mapView.focused = true;
			HomePanel.markDirty();
		}      
		
		synchronized(pollThread) {
			busy = false;
			pollThread.notify();
		}
    
		if (MIDlet.pendingList.countItems() > 0) {
			drainPois();
		}
		
		showDownloadScreen = false;
	}

	private static void drainPois() {
		// removeFar also answers true for an empty list, so the loop stops once nothing is left.
		while (MIDlet.pendingList.countItems() > 0 && MIDlet.pendingList.removeFar());
	}

	public static boolean isBusy() {
		return busy;
	}
	/**
	 * Every '#' in the tile URL becomes '&'. Bounds are passed as minLon, maxLon, maxLat, minLat;
	 * a missing value makes parseDouble throw, which onData sends to onError. tileIndex is the
	 * slot stored by requestTileMetadata, and busy is still set, which loadTile requires.
	 */
	private static void handleTileMetadataResponse(String data) {
		String url = TagParser.extractTagText("URL", data);
		if (url.indexOf("#") > -1) url = MIDlet.replaceAll(url, "#", "&");
		String box = TagParser.extractTagText("Box", data);
		String minLat, maxLat, minLon, maxLon;
		minLat = TagParser.extractTagText("MinLat", box);
		maxLat = TagParser.extractTagText("MaxLat", box);
		minLon = TagParser.extractTagText("MinLon", box);
		maxLon = TagParser.extractTagText("MaxLon", box);
		String center = TagParser.extractTagText("Center", data);
		String centerLat, centerLon;
		centerLon = TagParser.extractTagText("Lon", center);
		centerLat = TagParser.extractTagText("Lat", center);
		MIDlet.mapView.setTileBounds(tileIndex, Double.parseDouble(minLon), Double.parseDouble(maxLon), Double.parseDouble(maxLat), Double.parseDouble(minLat));
		MIDlet.mapView.setTileLabels(tileIndex, centerLat, centerLon); 
	    loadTile(url, tileIndex);
	}

	/**
	 * Each row holds {name, id}; getCategoryName matches on column 1 and returns column 0.
	 */
	private static void handleCategoriesResponse(String data) {
		String[] categories = TagParser.parseTagList("GenericCategory", data);
		String[][] catNamesMatrix = new String[categories.length][2];
		((MIDlet)display).categoryCount = categories.length;
		for (int i = 0; i < categories.length; ++i) {
			catNamesMatrix[i][1] = TagParser.extractTagText("Id", categories[i]);
			catNamesMatrix[i][0] = TagParser.extractTagText("Name", categories[i]);
		}
		
		((MIDlet)display).setCategoryRows(catNamesMatrix);
		synchronized (pollThread) {
			busy = false;
		}
		
		categoriesLoaded = true;
	}

	/**
	 * Starts polling, saves the user data and marks the session logged in. The welcome key is sent
	 * only when knownUserName is empty and showWelcome is still true; otherwise the other key code
	 * is sent. Friends are then requested.
	 */
	public final void onLoginSuccess() {
		startPollThread();
		((MIDlet)display).saveUserData();
		loggedIn = true;
		if (!knownUserName.equals("")) {
			showWelcome = false;
		}
		if (showWelcome) {
			display.handleKey(91);
		}
		else {
			display.handleKey(4);
		}
		requestFriends();
	}

	/**
	 * Adds each PrivateMessage whose Id isn't already in messageList and counts the additions.
	 * Parse failures leave latitude or longitude at 0.0, and any other exception ends the loop
	 * with the messages added so far. Afterwards busy is cleared and the refresh time stamped. If
	 * anything was new, the phone vibrates for 2000 ms, the alert thread plays its tones, and a
	 * message with the count is shown.
	 */
	private void handleMessagesResponse(String data) {
		hasNewMessages = false; 
		int newCount = 0;
		MIDlet.logDebug("    handleGetPrivateMessagesConnectionResponse: " + "\n" + data);
		MIDlet.logDebug("    parse response for messages: ");

		try {
			String[] dataItems = TagParser.parseTagList("PrivateMessage", data);
			if (dataItems != null) {
				for (int i = 0; i < dataItems.length; ++i) {
					LabelElement message = new LabelElement(1);
					String id = TagParser.extractTagText("Id", dataItems[i]);
					message.id = id;
					String sender = TagParser.extractTagText("AliasSender", dataItems[i]);
					message.sender = sender;
					String subject = TagParser.extractAttribute("Subject", dataItems[i]);        
					message.subject = subject;
					String body = TagParser.extractAttribute("Body", dataItems[i]);
					message.body = body;
					String created = TagParser.extractTagText("Created", dataItems[i]);
					message.created = created;
					try {
						message.latitude = Double.parseDouble(TagParser.extractTagText("Latitude", dataItems[i]));
					}
					catch	(Exception e) {
						message.latitude = 0.0D;
					}
					try {
						message.longitude = Double.parseDouble(TagParser.extractTagText("Longitude", dataItems[i]));
					}
					catch	(Exception e) {
						message.longitude = 0.0D;
					}
					
					if(!isMessageKnown(message)) {
						MIDlet.messageList.addNode(message);
						hasNewMessages = true;
						++newCount;
					}
				}
			} 
		}
		catch	(Exception e) {
			System.out.println(">>>>>>>>>> NO MESSAGES TO LOAD: <<<<<<<<<");
		}
      
		synchronized(pollThread) {
			lastRefreshTime = System.currentTimeMillis();
			busy = false;
			// With a zero interval the poll thread is not woken; it keeps waiting until some other
			// notify.
			if (refreshIntervalSeconds > 0) {
				pollThread.notify();
			}
		}
    
		MIDlet.lastCellUpdateTime = System.currentTimeMillis();

		if (hasNewMessages) {
			GameMidlet.display.vibrate(2000); 
			HomePanel.markDirty();
			MIDlet.mapView.focused = true;
			synchronized(alertThread) {
				alertThread.notify();
			}
			MIDlet.homePanel.refreshPanel();
			GameScreen.currentScreen.showMessage(LocalizedStrings.getString("newMessageStart") + newCount + LocalizedStrings.getString("newMessagePlural"), LocalizedStrings.getString("comOK"), "" ,MIDlet.centeredMessage);
			display.requestRender();
		}
		showDownloadScreen = false;
	}

	/**
	 * Linear scan by id, so each incoming message costs one pass over messageList.
	 */
	private static boolean isMessageKnown(LabelElement msg) {
		boolean found = false;
		int index = 0;
		LabelElement current;
		current = null;
		while(index < MIDlet.messageList.countItems()) {
			current = (LabelElement)MIDlet.messageList.getAt(index);
			if (current.id.equals(msg.id)) {
				found = true;
				break;
			}
			++index;
		}
		return found;
	}    

	/**
	 * Category ids are joined with spaces: {3, 7, 12} gives "3 7 12", and null or empty gives "".
	 * pendingList and messageList are cleared before the post, so old results vanish even if the
	 * search fails.
	 */
	public final void searchPois(int[] categoryIds, String keywords, String latitude, String longitude, int radius) {
		String[] keys = new String[] { "Category", "Query", "Longitude", "Latitude", "Radius"};
		String[] values = new String[keys.length];
		String categories = "";
		
		if (categoryIds != null && categoryIds.length > 0) {
			categories = String.valueOf(categoryIds[0]);
		}
		
		if (categoryIds != null && categoryIds.length > 1) {
			for (int i = 1; i < categoryIds.length; ++i) {
				categories += " " + categoryIds[i];
			}
		}
		
		values[0] = categories;
		values[1] = keywords;
		values[2] = longitude;
		values[3] = latitude;
		values[4] = "" + radius;
			
		String postData = Validator.buildJson(keys, values);
		String requestUrl = buildUrl(54);      
		MIDlet.pendingList.reset();
		MIDlet.messageList.reset();
		((MIDlet)display).postRequest(this, 54, requestUrl, postData.getBytes());  
		MIDlet.mapView.focused = true;
	}

	/**
	 * The slot comes from findActiveTile, not from the metadata request. A complete center tile,
	 * slot 4, triggers getContent, which sees busy still set and only marks contentLoadBlocked;
	 * the loader's render after busy is cleared then runs that load. unloadTile runs on every
	 * call, including -1 when no tile is active.
	 */
	public static void handleTileData(final byte[] bytes, boolean completeTile) {   
		final int tileIndex = MIDlet.mapView.findActiveTile();
		if (completeTile) {
			if (tileIndex > -1) {
				MIDlet.mapView.setTileImage(bytes, tileIndex);
			}
			if (tileIndex == 4) {
		       	MIDlet.logDebug("    call get content after loading the tile");
				MIDlet.networkClient.getContent("0");
			}
		}
		
		MIDlet.mapView.unloadTile(tileIndex);
		
		synchronized(pollThread) {
			busy = false;
		}
	}

	public static void fetchContentNow() {
		MIDlet.logDebug("call getcontent");
		MIDlet.networkClient.getContent("0");
	}  

	/**
	 * Always returns true, so it can stand in a boolean expression.
	 */
	public static boolean clearBusy() {
		synchronized(pollThread) {
			busy = false;
		}
		
		return true;
	}

	/**
	 * The URL is stored first because the loader thread reads it through getCurrentTileUrl. The
	 * call does nothing unless busy is already set by requestTileMetadata, and nothing while
	 * mapView reports a loaded tile. In those early returns busy is left as it is.
	 */
	private static void loadTile(final String tileUrl, final int tileIndex) {
		currentTileUrl = tileUrl;
		
		if (!busy) return;
		if (MIDlet.mapView.hasLoadedTile()) return;
		MIDlet.mapView.loadTile(tileIndex);
		
		if (tileLoaderThread == null) {
			tileLoaderThread = new Thread() {
			    public final void run() {
				ContentConnection connection;
				connection = null;
				DataInputStream inStream;
				inStream = null;
				final ByteArrayOutputStream byteOut;
				byteOut = new ByteArrayOutputStream();
				setTileDownloadCount(getTileDownloadCount() + 1);

				try {
					try {
						connection = (ContentConnection)Connector.open(getCurrentTileUrl());
						inStream = connection.openDataInputStream();
						int read;
						int toRead = (int)connection.getLength();

						if (toRead != -1) {
							int read2;
							read2 = 0;
							int nums = 0;

							while (busy && read2 < toRead) {
								if ((nums = inStream.read()) == -1) {
									System.out.println(" KILL downloading");
									break;
								}
								byteOut.write(nums);
								// This loader pauses 50 ms after every 1024 bytes when the length
								// is known.
								if (++read2 % 1024 == 0) {
									sleep(50L);
								}
							}
						}
						else {
							int count = 0;
							MIDlet.logDebug("start loading tile " + getTileName(getTileIndex())); 
							while ((read = inStream.read()) != -1) {
								byteOut.write(read);
								++count;
								if (busy) {
									if (count == 1024) {
										count = 0;
										sleep(100L);
									}
								}
								else {
									break;
								}
							}
						}

						final byte[] bytes = byteOut.toByteArray();
						byteOut.close();
						handleTileData(bytes, busy);
					}
					catch (Exception e) {
						MIDlet.logDebug("loadTile exception");
						e.printStackTrace();
						MIDlet.mapView.unloadTile(tileIndex);
					}
				}
				finally {
					try  {        
						if (inStream != null) {
							inStream.close();
						}   
						if (connection != null) {
							connection.close();
						}
						byteOut.close();
						synchronized(pollThread) {
							busy = false;
						}
						GeoDownloadPanel.setTileLoaderThread(null);
						display.requestRender();
					}
					catch (Exception e) {	       
					}
				}
			    }
			};
		}
		// Starts either the thread built above or the pre-built static loader on the first call.
		tileLoaderThread.start();
	}

	/**
	 * Needs a set location that is neither "" nor "0"; it then sets busy and stores the slot for
	 * handleTileMetadataResponse. Slot 0 adds "&N=1&E=-1", slot 3 adds "&E=-1" and slot 4 adds
	 * nothing, so at zoom index 2 the point reads "lon,lat,1000&Z=0&STYLE=GMapsMap" around the
	 * city coordinates.
	 */
	public final void requestTileMetadata(final int tileIndex) {
		if (MIDlet.getLongitude().equals("0") || MIDlet.getLongitude().equals("") || MIDlet.getLatitude().equals("0") || MIDlet.getLatitude().equals("")) {
			showMessage(LocalizedStrings.getString("errorNoLocationSet"), LocalizedStrings.getString("comOK"), "" ,MIDlet.centeredMessage);
			return;
		}

		if (busy) return;
		if (MIDlet.mapView.hasLoadedTile()) return;
		synchronized(pollThread) {
			busy = true;
		}
		
		GeoDownloadPanel.tileIndex = tileIndex;
		String url = "http://www.mapservice.example/map/Simple.ashx?REQUEST=GetTileMetadata&POINT=";
		String tileRemoteIndexes = "";
		String[] tileNames = getTileOffsets(tileIndex);
		tileRemoteIndexes = tileNames[0] + "&" + tileNames[1];
		// These checks leave a single offset without a dangling '&' when the other is empty.
		if (tileNames[0].equals("") && tileNames[1].equals("")) {
			tileRemoteIndexes = "";
		}
		if (tileNames[0].equals("") && !tileNames[1].equals("")) {
			tileRemoteIndexes = tileNames[1];
		}
		if (!tileNames[0].equals("") && tileNames[1].equals("")) {
			tileRemoteIndexes = tileNames[0];
		}
		String style = "&STYLE=GMapsMap";
		String filter = "";
		String z = "&Z=0";
		if (tileRemoteIndexes.equals("")) {
			filter = z + style;
		}
		else {
			filter = "&" + tileRemoteIndexes + z + style;
		}
		                
		String requestUrl = "" + url + MIDlet.getCityLongitude() + "," +  MIDlet.getCityLatitude() + "," + zoomRadii[zoomLevelIndex] + filter;
		display.getAsync(this, 23, requestUrl);
	  }
	  
	  /**
	   * Returns {north, east} offsets for the 3x3 grid: the top row gets N=1, the bottom row N=-1,
	   * the left column E=-1 and the right column E=1, and empty strings mean no offset.
	   */
	  private static String[] getTileOffsets(int tileIndex){
		  String[] indexes = new String[2];
		  indexes[0] = ""; //N
		  indexes[1] = ""; //E
		  switch (tileIndex) {
		  case 0:
			  indexes[0] = "N=1";
			  indexes[1] = "E=-1";
			  break;
		  case 1: 
			  indexes[0] = "N=1";
			  break;
		  case 2: 
			  indexes[0] = "N=1";
			   indexes[1] = "E=1";
			  break;
		  case 3:
			  indexes[1] = "E=-1";
			  break;
		  case 4: 
			  break;
		  case 5: 
			   indexes[1] = "E=1";
			  break;
		  case 6:
			  indexes[0] = "N=-1";
            indexes[1] = "E=-1";
 	        break;
		  case 7: 
 	        indexes[0] = "N=-1";
 	    	break;
		  case 8: 
 	        indexes[0] = "N=-1";
           indexes[1] = "E=1";
 	     	  break;
		  default :
			  break;
		  }   
          return indexes;
	  }
	/**
	 * Loads only at zoom index 0..2 and uses the next larger radius, so index 1 sends zoomRadii[2]
	 * = 1000. While busy it only records contentLoadBlocked. Without categories it requests them
	 * and returns, so a later call must request the content. The reply comes back as code 19 to
	 * handleContentResponse.
	 */
	public final void getContent(String category) {
		MIDlet.logDebug("====> DownloadPanel.getContent");
		if (zoomLevelIndex >= 3) {
			return;
		}
		if (busy) {
			MIDlet.logDebug("============== CANNOT LOAD CONTENT ==============" + "\n");
			contentLoadBlocked = true;
			return;
		}
		if (!categoriesLoaded) {
			requestCategories();
			return;
		}
		synchronized(pollThread) {
			busy = true;
		}
		contentLoadBlocked = false;
		String url = "geo.svc/GetAllPoi/Query/QUERY/Category/CATEGORY/Lon/LONGITUDE/Lat/LATITUDE/Radius/";

		// This check compares against "0.0", while the URL uses the city coordinates; when it
		// fails, busy is released at once.
		if ( !MIDlet.getLongitude().equals("") && !MIDlet.getLongitude().equals("0.0") && !MIDlet.getLatitude().equals("") && !MIDlet.getLatitude().equals("0.0") ) {
			url = MIDlet.replaceAll(url,"QUERY", "dummy");
			url = MIDlet.replaceAll(url,"CATEGORY", category);
			url = MIDlet.replaceAll(url,"LONGITUDE", MIDlet.getCityLongitude());
			url = MIDlet.replaceAll(url,"LATITUDE", MIDlet.getCityLatitude());
			MIDlet.logDebug("URL: " + serviceBaseUrl + url + zoomRadii[zoomLevelIndex + 1]);
			display.getAsync(this, 19, serviceBaseUrl + url + zoomRadii[zoomLevelIndex + 1]);
		}
		else {
			clearBusy();
		}
		MIDlet.logDebug("<==== DownloadPanel.getContent");
	}

	/**
	 * Returns "" when there are no category rows or no id matches.
	 */
	public static String getCategoryName(int id) {
		MIDlet.logDebug("getCategoryName ID:" + id);
		if (((MIDlet)display).categoryRows != null) {
			for (int i = 0; i < ((MIDlet)display).categoryRows.length; ++i) {
				if (((MIDlet)display).categoryRows[i][1].equals(String.valueOf(id)) ) {
					return ((MIDlet)display).categoryRows[i][0];
				}
			}
		}
		else {
			return "";
		}
		
		return "";
	}

	/**
	 * If the details text holds a faultstring, it becomes the error text and any ERROR_CODE tag is
	 * read. busy is then cleared and the receive error flag set. Logged-in users return to the
	 * home panel, others to the login screen. Only code 500 on the messages connection, 3, shows
	 * an extra message; an unparsable code stays 0.
	 */
	public final void onError(Throwable exception, String details, int connectionId) {
		MIDlet.logDebug("DownloadPanel.connectionError: " + details + " Connection: " + getConnectionName(connectionId));    
		LocalizedStrings.errorText = lastErrorText;
		int errorCode = 0;
		String errorCodeText = "";
		String faultString = "";      
		if (!TagParser.extractTagText("faultstring", details).equals("")) {
			      LocalizedStrings.errorText = TagParser.extractTagText("faultstring", details);
			      faultString = TagParser.extractTagText("faultstring", details);
			      errorCodeText = TagParser.extractTagText("ERROR_CODE", details);
		}      
	    super.onError(exception, details, connectionId);
	    
		synchronized(pollThread) {
			busy = false;
		}    
		hasReceiveError = true;

		if (loggedIn) {
			clearPendingAndShowError();
		}
		else {
			MIDlet.gameCanvas.startScreen(MIDlet.loginScreen, false);
		}

		display.requestRender();
		
	    try	{
	    	errorCode = Integer.parseInt(errorCodeText);
	    }
	    catch	(Exception e) {
	    }
	    
	    if (errorCode == 500 && connectionId == 3) {
			GameScreen.currentScreen.showMessage("CONN ERROR: " + faultString,
					LocalizedStrings.getString("comOK") + " ID: " + connectionId ,"",MIDlet.centeredMessage);
		}
	    
	}

	private static void clearPendingAndShowError() {
	    showDownloadScreen = false;
	    MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
	}

	public final void clearPendingError(){
	    hasReceiveError = false;
	}

	/**
	 * Draws four dots centered on the screen, each radius wide and 2*radius apart, and highlights
	 * the dot at frame, which advances mod 4 per call. With rowHeight 30 and width 240, radius is
	 * 12 and the dots start at x 72, 96, 120 and 144.
	 */
	public final void drawProgress(int y) {      
		final int radius = GameScreen.rowHeight / 3 + 2;
		int x = GameMidlet.screenWidth / 2 - (radius + radius) * 2;
		int i = 0;
		while (i < 4) {
			graphics.setColor(inactiveColor);
			if (i == frame) {
				graphics.setColor(activeColor);
			}
			graphics.fillArc(x, y, radius, radius, 0, 360);
			x = x + radius + radius;
			++i;
		}
		frame++;
		frame = frame % 4;
	}  

	/**
	 * Adds each digit, then shifts four bits except after the last: "1A" gives 1, then 16, then
	 * 26. An empty string gives 0, more than eight digits overflow, and a non-hex character makes
	 * parseInt throw.
	 */
	private static int hexToInt(String hex) {
		int len = hex.length();
		int result = 0;
		for (int i = 0; i < len; i++) {
			result += hexDigitToInt(hex.charAt(i));
			if (i < len - 1) {
				result <<= 4;
			} 
		}
		return result;
	}

	private static int hexDigitToInt(char digit) {
		final String digitString = "" + digit;
		int result;
		switch (digit) {
		case 'f':
		case 'F':
			result = 15;
			break;
		case 'e':
		case 'E':
			result = 14;
			break;
		case 'd':
		case 'D':
			result = 13;
			break;
		case 'c':
		case 'C':
			result = 12;
			break;
		case 'b':
		case 'B':
			result = 11;
			break;
		case 'a':
		case 'A':
			result = 10;
			break;
		default:
			result = Integer.parseInt(digitString);
			break;
		}
		
		return result;
	}

	public static void setNewMessagesFound(boolean newMessagesFound) {
		GeoDownloadPanel.hasNewMessages = newMessagesFound;
	}

	public static int getTileDownloadCount() {
		return tileDownloadCount;
	}

	public static void setTileDownloadCount(int tileDownloadCount) {
		GeoDownloadPanel.tileDownloadCount = tileDownloadCount;
	}               

	public static void setTileLoaderThread(Thread tileLoaderThread) {
		GeoDownloadPanel.tileLoaderThread = tileLoaderThread;
	}

	public static String getCurrentTileUrl() {
		return currentTileUrl;
	}

	public static int getTileIndex() {
		return tileIndex;
	}
}
