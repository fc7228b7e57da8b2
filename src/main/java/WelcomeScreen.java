/*
 * Paints the welcome screen's orange background on every call. At step 0 it then draws one of two
 * layouts, chosen by GameMidlet.isReady: the full welcome layout before the game is ready, or only
 * the wait text after. The full layout is a logo, a banner tiled along the bottom in landscape, a
 * panel with a small triangle pointer, and a greeting that is truncated to fit. The panel geometry
 * is stored in fields during painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WelcomeScreen extends BaseView {
	public int panelY;
	public int panelHeight;
	public int gap = 10;
	public int padding = 3;
	public int contentWidth;

	public static Image logoImage;
	public static Image bannerImage;

	public WelcomeScreen(GameMidlet midlet) {
		super(midlet, 0);
	}

	public final void onAction(int keyCode, int action) {
	}

	/**
	 * Paints the welcome screen and always returns 0. Nothing is drawn unless step is 0. Before
	 * GameMidlet.isReady it draws the logo, banner and welcome panel; after that it draws only the
	 * wait text.
	 */
	public final int paintStep(Graphics g, int step) {
		g.setColor(0xf7941d);
		g.fillRect(0, 0, MIDlet.screenWidth, MIDlet.screenHeight);

		// Leaves a one-eighth margin on each side. For example, a width of 240 gives 240 - 30*2 =
		// 180, with the panel at x 30.
		contentWidth = GameMidlet.screenWidth - ((GameMidlet.screenWidth / 8) * 2);
		String waitText = LocalizedStrings.wait;
		// The localized "comWait" string replaces LocalizedStrings.wait whenever it exists.
		waitText = LocalizedStrings.getString("comWait") != null ? LocalizedStrings.getString("comWait")
				: waitText;
		if (step == 0) {
			if (!GameMidlet.isReady) {
				if (logoImage != null)
					g.drawImage(logoImage, GameMidlet.screenWidth / 2, 0, Graphics.TOP
							| Graphics.HCENTER);
				// The banner is drawn only in landscape, and a second copy follows it when the
				// screen is wider than one banner.
				if (MIDlet.screenWidth > MIDlet.screenHeight && bannerImage != null) {
					g.drawImage(bannerImage, 0, GameMidlet.screenHeight, Graphics.LEFT
							| Graphics.BOTTOM);
					if (MIDlet.screenWidth > bannerImage.getWidth()) {
						g.drawImage(bannerImage, bannerImage.getWidth(),
								GameMidlet.screenHeight, Graphics.LEFT
										| Graphics.BOTTOM);
					}
				}
				// The panel is three rows tall, or two when rows are taller than 20 pixels.
				this.panelHeight = GameScreen.rowHeight * 3;

				if (GameScreen.rowHeight > 20) {
					this.panelHeight = GameScreen.rowHeight * 2;
				}
				// With a banner, the panel sits just above it, overlapping by 15 pixels; otherwise
				// its top is scaled from the logo height, so a 320-high logo gives 140.
				if (bannerImage != null) {
					panelY = (MIDlet.screenHeight - bannerImage.getHeight())
							- this.panelHeight + 15;
				} else {
					panelY = (logoImage.getHeight() * 140) / 320;
				}
				GameMidlet.drawPanel(g, GameMidlet.screenWidth / 8, this.panelY, contentWidth,
						this.panelHeight, gap, 48,
						GameMidlet.allBitsColor, GameMidlet.allBitsColor, 0xf7941d, 1,
						0x21000000);
				g.setColor(MIDlet.allBitsColor);
				g.drawString(MIDlet.statusText, 0, 0, 0);

				// Draws vertical lines that get shorter as they go, forming a triangle under the
				// panel at two-thirds of the screen width. With rowHeight 20, i runs from 10 to 19
				// and the lengths run from 9 down to 0.
				for (int i = GameScreen.rowHeight / 2; i < GameScreen.rowHeight; i++) {
					g.setColor(GameMidlet.allBitsColor);
					g.drawLine(i + (GameMidlet.screenWidth * 2 / 3), this.panelY + this.panelHeight
							- 1, i + (GameMidlet.screenWidth * 2 / 3),
							(this.panelY + this.panelHeight - 1)
									+ (GameScreen.rowHeight - (i + 1)));
				}
				g.setColor(0x15b3e3);
				g.setFont(MIDlet.boldFont);
				String welcomeStr = null;
				if (MIDlet.nickName == null || MIDlet.nickName.equals("")){
					welcomeStr = LocalizedStrings.getString("welcome");
				}else {
					welcomeStr = LocalizedStrings.getString("welcome") + " " + MIDlet.nickName;
				}

				int welcomeW = MIDlet.boldFont.stringWidth(welcomeStr);

				// The greeting is cut to the panel's inner width so it never spills past the
				// padding.
				if (welcomeW > contentWidth - (padding * 2)) {
					welcomeStr = MIDlet.truncateText(welcomeStr, "..", MIDlet.boldFont,
							contentWidth - (padding * 2));
				}

				// Places the text one half-row above the panel's vertical middle.
				g.drawString(welcomeStr, GameMidlet.screenWidth / 2, (this.panelY)
						+ ((this.panelHeight / 2) - GameScreen.rowHeight / 2),
						GameMidlet.textAnchor | Graphics.HCENTER);

				return 0;
			} else {
				// Once ready, the layout is replaced by the wait text only, centred on the
				// screen's baseline.
				g
						.setFont(MIDlet.boldFont);
				g.setColor(MIDlet.allBitsColor);

				g
						.drawString(waitText, GameMidlet.screenWidth / 2,
								GameMidlet.screenHeight / 2, Graphics.HCENTER
										| Graphics.BASELINE);
			}
		}
		return 0;
	}

	public final void paintContent(Graphics g, int w, int h) {
	}

}
