import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Request screen. State 4 shows progress, 5 an error, and 6 an update notice. All of its fields
 * are static and shared.
 */
public class DownloadScreen extends BaseView implements Runnable {

	public static boolean useDownloadService = true;
	public static boolean hasHeader = true;
	public static int retryDelayMs = 300;
	public static int activeColor = 0xFF0000;
	public static int inactiveColor = 0xFF;
	public static String appUrl = "";
	public static String message2 = "";

	public static String serverUrl;
	public static String fileName;
	public static byte payload[];
	public static int requestId;

	public static int buttonY;
	public static int frame = 0;
	public static Graphics graphics;
	private static final int STATE_DOWNLOAD = 4;

	public static int state = STATE_DOWNLOAD;
	public static int lastKey = 0;
	public static boolean hasRedirect = false;

	private static DataInputStream pendingStream = null;
	private static String[] pendingSources = null;
	// Set while an animation chain is queued, so a repaint starts no second one.
	private static boolean animating = false;

	public static String statusText = "";
	public static String waitingText = "";

	public DownloadScreen(GameMidlet midlet, int c) {
		super(midlet, c);
		leftKeyLabel = "";
		rightKeyLabel = LocalizedStrings.back;
		headerTitle = "";
		showTitleBar = false;
		setItems((IndexedCommand[]) null);
		showFooter = true;
		showHeader = true;
	}

	/**
	 * Any state other than 5 or 6 shows the progress texts with a cancel label.
	 */
	public final void setState(int i) {
		setItems((IndexedCommand[]) null);
		state = i;
		if (state == 5) {
			headerTitle = LocalizedStrings.download;
			leftKeyLabel = "";
			rightKeyLabel = LocalizedStrings.back;
			return;
		} else if (state == 6) {
			headerTitle = LocalizedStrings.update;
			leftKeyLabel = LocalizedStrings.download;
			if (hasRedirect)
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
	 * Animation loop. It redraws every retryDelayMs and queues itself again, stopping once the
	 * state, current screen or input flag changes.
	 */
	public void run() {
		if (state == 4 && GameScreen.currentScreen == this
				&& GameScreen.inputEnabled) {
			drawProgress(buttonY);
			GameMidlet.flushCanvas();
			try {
				Thread.sleep((long) retryDelayMs);
			} catch (Exception exception) {
			}
			Display.getDisplay(display).callSerially(this);
			return;
		}
		animating = false;
	}

	/**
	 * Four squares of side rowHeight / 3, placed every two sides. With rowHeight 30, they start 40
	 * pixels left of center. The square at index frame gets the active color.
	 */
	public void drawProgress(int y) {
		int j = GameScreen.rowHeight / 3;
		int k = GameMidlet.screenWidth / 2 - 2 * (j + j);
		for (int l = 0; l < 4; l++) {
			graphics.setColor(inactiveColor);
			if (l == frame) {
				graphics.setColor(activeColor);
			}
			graphics.fillRect(k, y, j, j);
			k += j + j;
		}

		// frame cycles 0 to 3.
		frame++;
		frame %= 4;
	}

	/**
	 * On the update notice, -7 quits when redirected. Otherwise it hands the rest of the held
	 * reply to onData.
	 */
	public final void onAction(int j, int c) {
		lastKey = c;
		switch (c) {
		case -7:
			if (state == 6) {
				// a forced update leaves only quitting
				if (hasRedirect) {
					display.quit();
				} else {
					onData(pendingStream, requestId);
				}
			} else {
				state = STATE_DOWNLOAD;
				display.dispatchHandler();
			}
			break;

		// If opening the link throws, the app does not quit and the notice stays.
		case -6:
			if (state == 6) {
				try {
					display.platformRequest(appUrl);
					display.quit();
				} catch (Exception f) {
				}
			}
			break;
		}
	}

	public final void paintContent(Graphics g, int i, int j) {
		if (state == 4) {
			// Only the first Graphics is kept; drawProgress draws with it.
			if (graphics == null)
				graphics = g;
			display.fillBackground(g, i, j);
			g.setColor(GameMidlet.darkAccentColor);
			g.setFont(GameMidlet.bodyFont);
			g.drawString(statusText, GameMidlet.screenWidth / 2, (i + j) / 2
					- GameScreen.rowHeight, 1 | GameMidlet.textAnchor);
			buttonY = (i + j) / 2 + GameScreen.rowHeight / 2;
			if (GameScreen.inputEnabled && !animating) {
				animating = true;
				Display.getDisplay(display).callSerially(this);
			}
		} else if (state == 6) {
			g.setFont(GameMidlet.bodyFont);
			g.setColor(GameMidlet.darkAccentColor);
			GameMidlet.drawScrollingText(g, message2, GameMidlet.screenWidth / 2, i,
					GameMidlet.screenWidth, j - i, lastKey, true, 1, 0);
		} else if (state == 5) {
			g.setFont(GameMidlet.bodyFont);
			g.setColor(GameMidlet.darkAccentColor);
			GameMidlet.drawScrollingText(g, LocalizedStrings.errorText, GameMidlet.screenWidth / 2, i,
					GameMidlet.screenWidth, j - i, lastKey, true, 1, 0);
		}
	}

	public final void startDownload(String s, String s1, byte abyte0[], int i) {
		startDownloadWithMirrors(s, s1, abyte0, i, null, null, null);
	}

	public final void startDownloadWithMirrors(String s, String s1,
			byte abyte0[], int i, String as[], String as1[], String as2[]) {
		startDownloadWithText(s, s1, abyte0, i, as, as1, as2, waitingText);
	}

	/**
	 * The request body is the midlet state and file name when hasHeader is set, followed by the
	 * raw payload, if any.
	 */
	public final void startDownloadWithText(String s, String s1,
			byte abyte0[], int i, String as[], String as1[], String as2[],
			String s2) {
		fileName = s;
		serverUrl = s1;
		payload = abyte0;
		requestId = i;
		statusText = s2;
		setState(STATE_DOWNLOAD);
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			if (hasHeader) {
				display.writeState(dataoutputstream, false);
				dataoutputstream.writeUTF(s);
			}
			if (abyte0 != null) {
				dataoutputstream.write(abyte0);
			}
			byte abyte1[] = bytearrayoutputstream.toByteArray();
			display.postAsync(this, i, s1, abyte1, as, as1, as2);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		// The screen is shown even when building the request failed.
		if (useDownloadService)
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

	/**
	 * Reply id -101 resends the stored request.
	 */
	public final void onReceive(final byte abyte0[], final int i,
			final String as[]) {
		try {
			if (hasHeader) {
				if (i == -101) {
					// repeat the last request
					startDownload(fileName, serverUrl, payload, requestId);
				} else {
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
							abyte0);
					DataInputStream datainputstream = new DataInputStream(
							bytearrayinputstream);
					// After the version fields, the stream is kept unread so onAction can pass the
					// payload on later.
					boolean flag;
					// a leading true flag announces a new version before the payload
					if (flag = datainputstream.readBoolean()) {
						hasRedirect = datainputstream.readBoolean();
						GameMidlet.previousAppId = datainputstream.readUTF();
						message2 = datainputstream.readUTF();
						appUrl = datainputstream.readUTF();
						setState(6);
						pendingStream = datainputstream;
						pendingSources = as;
					} else {
						onData(datainputstream, i);
					}
				}
			} else {
				ByteArrayInputStream bytearrayinputstream2 = new ByteArrayInputStream(
						abyte0);
				onData(new DataInputStream(bytearrayinputstream2), i);
			}
		} catch (Exception _ex) {
			// Any read failure, including a short reply, goes to onError.
			onError(_ex, "ERROR LOADING RECEIVED DATA", i);
			_ex.printStackTrace();
		}
		// Runs after every reply, including failed ones.
		display.requestRender();
	}
}
