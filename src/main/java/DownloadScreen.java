/*
 * Builds a request body (optionally prefixed by the display state and the file name), posts it
 * asynchronously through the display, and shows a waiting screen with a four-square animation
 * until the reply arrives. onReceive decodes the reply: with hasHeader set, a leading flag can
 * announce a new version, which switches to state 6 and holds the unread stream until a key
 * decides what happens next; otherwise the stream goes straight to onData. onData and onError are
 * empty hooks here. All state is static and shared: state picks what paintContent draws and which
 * soft key labels setState sets, and paintContent starts the run loop through callSerially.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class DownloadScreen extends BaseView implements Runnable {

	/**
	 * When false, startDownloadWithText posts the request without switching to this screen.
	 */
	public static boolean showDownloadScreen = true;
	/**
	 * When true, the request starts with writeState output and the name, and the reply is checked
	 * for a version flag; when false, the whole reply goes straight to onData.
	 */
	public static boolean hasHeader = true;
	public static int frameDelayMs = 300;
	/**
	 * Color of the highlighted square; inactiveColor below fills the other three.
	 */
	public static int activeColor = 0xFF0000;
	public static int inactiveColor = 0xFF;
	public static String appUrl = "";
	public static String updateMessage = "";

	/**
	 * These four are saved on every start so that a reply with id -101 can resend the same
	 * request.
	 */
	public static String serverUrl;
	public static String fileName;
	public static byte payload[];
	public static int requestId;

	/**
	 * Y of the square row, set by paintContent and read by run.
	 */
	public static int progressY;
	/**
	 * Index of the highlighted square, cycling 0, 1, 2, 3, 0.
	 */
	public static int frame = 0;
	/**
	 * First Graphics seen by paintContent, reused by run to draw frames outside a paint call.
	 */
	public static Graphics graphics;
	/**
	 * States used here: 4 is waiting, 5 shows the error text, 6 shows the update notice.
	 */
	private static final int STATE_DOWNLOAD = 4;

	public static int state = STATE_DOWNLOAD;
	public static int lastKey = 0;
	public static boolean forcedUpdate = false;

	/**
	 * Reply stream positioned just after the version fields, kept for the state 6 key handler.
	 */
	private static DataInputStream pendingStream = null;
	private static String[] pendingSources = null;
	// Set while an animation chain is queued, so a repaint starts no second one.
	private static boolean animating = false;

	public static String statusText = "";
	public static String waitingText = "";

	public DownloadScreen(GameMidlet midlet, int viewType) {
		super(midlet, viewType);
		leftKeyLabel = "";
		rightKeyLabel = LocalizedStrings.back;
		headerTitle = "";
		showTitleBar = false;
		setItems(null);
		showFooter = true;
		showHeader = true;
	}

	/**
	 * forcedUpdate must already be set before moving to state 6, because it picks quit or ok for
	 * the right key; onReceive reads it first for that reason.
	 */
	public final void setState(int newState) {
		setItems(null);
		state = newState;
		if (state == 5) {
			headerTitle = LocalizedStrings.download;
			leftKeyLabel = "";
			rightKeyLabel = LocalizedStrings.back;
			return;
		} else if (state == 6) {
			headerTitle = LocalizedStrings.update;
			leftKeyLabel = LocalizedStrings.download;
			if (forcedUpdate)
				rightKeyLabel = LocalizedStrings.quit;
			else
				rightKeyLabel = LocalizedStrings.ok;
			return;
		} else {
			headerTitle = LocalizedStrings.download;
			leftKeyLabel = "";
			rightKeyLabel = LocalizedStrings.cancel;
			return;
		}
	}

	/**
	 * Animation loop. It redraws every frameDelayMs and queues itself again, stopping once the
	 * state, current screen or input flag changes.
	 */
	public void run() {
		// Once any condition fails, the chain stops and animating is cleared, so the next paint in
		// state 4 can start a new chain.
		if (state == STATE_DOWNLOAD && GameScreen.currentScreen == this
				&& GameScreen.inputEnabled) {
			drawProgress(progressY);
			GameMidlet.flushCanvas();
			try {
				Thread.sleep(frameDelayMs);
			} catch (Exception exception) {
			}
			// Queues this same runnable again, which forms the loop.
			Display.getDisplay(display).callSerially(this);
			return;
		}
		animating = false;
	}

	public void drawProgress(int y) {
		// With rowHeight 30 and screen width 240: size 10, x starts at 120 - 40 = 80, and squares
		// go at 80, 100, 120 and 140, each 10 wide.
		int size = GameScreen.rowHeight / 3;
		int x = GameMidlet.screenWidth / 2 - 2 * (size + size);
		for (int i = 0; i < 4; i++) {
			graphics.setColor(inactiveColor);
			if (i == frame) {
				graphics.setColor(activeColor);
			}
			graphics.fillRect(x, y, size, size);
			x += size + size;
		}

		frame++;
		frame %= 4;
	}

	/**
	 * On the update notice, -7 quits on a forced update. Otherwise it hands the rest of the held
	 * reply to onData.
	 */
	public final void onAction(int keyCode, int action) {
		// Stored so the scrolling text in paintContent can react to the last key.
		lastKey = action;
		switch (action) {
		case -7:
			if (state == 6) {
				// a forced update leaves only quitting
				if (forcedUpdate) {
					display.quit();
				} else {
					onData(pendingStream, requestId);
				}
			} else {
				// Outside state 6, this key puts the screen back to waiting and hands control to
				// dispatchHandler.
				state = STATE_DOWNLOAD;
				display.dispatchHandler();
			}
			break;

		case -6:
			if (state == 6) {
				try {
					// Opens appUrl and then quits; if platformRequest throws, the exception is
					// swallowed and the screen stays.
					display.platformRequest(appUrl);
					display.quit();
				} catch (Exception f) {
				}
			}
			break;
		}
	}

	public final void paintContent(Graphics g, int top, int bottom) {
		if (state == STATE_DOWNLOAD) {
			// Captured only once, so later paints keep the first Graphics.
			if (graphics == null)
				graphics = g;
			display.fillBackground(g, top, bottom);
			g.setColor(GameMidlet.darkAccentColor);
			g.setFont(GameMidlet.bodyFont);
			g.drawString(statusText, GameMidlet.screenWidth / 2, (top + bottom) / 2
					- GameScreen.rowHeight, Graphics.HCENTER | GameMidlet.textAnchor);
			// The squares sit half a row below the middle and the status text one row above it.
			progressY = (top + bottom) / 2 + GameScreen.rowHeight / 2;
			// The animating flag stops repeated repaints from queuing parallel animation chains.
			if (GameScreen.inputEnabled && !animating) {
				animating = true;
				Display.getDisplay(display).callSerially(this);
			}
		} else if (state == 6) {
			g.setFont(GameMidlet.bodyFont);
			g.setColor(GameMidlet.darkAccentColor);
			GameMidlet.drawScrollingText(g, updateMessage, GameMidlet.screenWidth / 2, top,
					GameMidlet.screenWidth, bottom - top, lastKey, true, 1, 0);
		} else if (state == 5) {
			g.setFont(GameMidlet.bodyFont);
			g.setColor(GameMidlet.darkAccentColor);
			GameMidlet.drawScrollingText(g, LocalizedStrings.errorText, GameMidlet.screenWidth / 2, top,
					GameMidlet.screenWidth, bottom - top, lastKey, true, 1, 0);
		}
	}

	public final void startDownload(String name, String address, byte body[], int id) {
		// Delegation fills in defaults: no request or response headers, then waitingText as the
		// status.
		startDownloadWithMirrors(name, address, body, id, null, null, null);
	}

	public final void startDownloadWithMirrors(String name, String address,
			byte body[], int id, String headerNames[], String headerValues[], String responseHeaders[]) {
		startDownloadWithText(name, address, body, id, headerNames, headerValues, responseHeaders, waitingText);
	}

	public final void startDownloadWithText(String name, String address,
			byte body[], int id, String headerNames[], String headerValues[], String responseHeaders[],
			String text) {
		fileName = name;
		serverUrl = address;
		payload = body;
		requestId = id;
		statusText = text;
		setState(STATE_DOWNLOAD);
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			// Body layout: writeState output and the UTF name (only with hasHeader), then the raw
			// body bytes.
			if (hasHeader) {
				display.writeState(dataoutputstream, false);
				dataoutputstream.writeUTF(name);
			}
			if (body != null) {
				dataoutputstream.write(body);
			}
			byte abyte1[] = bytearrayoutputstream.toByteArray();
			// This screen is passed to postAsync together with the id, URL, body and header
			// arrays.
			display.postAsync(this, id, address, abyte1, headerNames, headerValues, responseHeaders);
		} catch (IOException ioexception) {
			// After an IOException nothing is posted, but the screen switch below still runs.
			ioexception.printStackTrace();
		}
		if (showDownloadScreen)
			if (GameMidlet.navigationStack != null) {
				GameMidlet.navigationStack.navigate("download");
			} else {
				GameMidlet.gameCanvas.startScreen(this, true);
			}
	}

	public void onError(Throwable t, String m, int id) {
	}

	public void onData(DataInputStream d, int id) {
	}

	public final void onReceive(final byte data[], final int id,
			final String headers[]) {
		try {
			if (hasHeader) {
				if (id == -101) {
					// repeat the last request
					startDownload(fileName, serverUrl, payload, requestId);
				} else {
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
							data);
					DataInputStream datainputstream = new DataInputStream(
							bytearrayinputstream);
					// After the version fields, the stream is kept unread so onAction can pass the
					// payload on later.
					// a leading true flag announces a new version before the payload
					if (datainputstream.readBoolean()) {
						// Fields are read in a fixed order: forced flag, app id, message text,
						// then download URL.
						forcedUpdate = datainputstream.readBoolean();
						GameMidlet.previousAppId = datainputstream.readUTF();
						updateMessage = datainputstream.readUTF();
						appUrl = datainputstream.readUTF();
						setState(6);
						pendingStream = datainputstream;
						pendingSources = headers;
					} else {
						onData(datainputstream, id);
					}
				}
			} else {
				ByteArrayInputStream bytearrayinputstream2 = new ByteArrayInputStream(
						data);
				onData(new DataInputStream(bytearrayinputstream2), id);
			}
		} catch (Exception _ex) {
			onError(_ex, "ERROR LOADING RECEIVED DATA", id);
			_ex.printStackTrace();
		}
		// Requested on every path, including after an error, so the new state gets drawn.
		display.requestRender();
	}
}
