/*
 * Draws a scrollable map built from a 3x3 grid of 256-pixel tiles, with the centre tile in slot 4
 * and row-major slots around it, and places the entries of MIDlet's point lists and the device
 * position on top of it. paint() draws the neighbours and then the centre, projects points through
 * the centre tile's geographic bounds, and calls shiftTiles to re-centre the grid once the offsets
 * leave the centre tile. Keys move a cursor or scroll the map. Touches pick the nearest point.
 * nextTick slides the offsets by queued amounts. offsetX and offsetY are shared by every step, and
 * every position is derived from them on each frame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu item that is also a tick task. The network client fills tiles through setTileBounds,
 * setTileLabels and setTileImage, and paint reads those tiles each frame.
 */
public final class MapView extends MenuItem2 implements Tickable {
	/**
	 * Distance nextTick still has to scroll. Each tick uses up 2 pixels of it.
	 */
	private int pendingOffsetX = 0;
	private int pendingOffsetY = 0;
	/**
	 * Degrees per pixel across the centre tile, recomputed in updatePointPositions from its
	 * east-west span divided by 256.
	 */
	private double scaleX = 0.0D;
	private double scaleY = 0.0D;
	/**
	 * Static, so it is shared by all instances. paint creates it once from the offset of the first
	 * frame.
	 */
	public static Point center;
	/**
	 * Raw bytes of the last centre tile image passed to setTileImage. writeState persists them.
	 */
	private byte[] pictureBytes;
	/**
	 * Element for the device position. updatePointPositions gives it a position and onScreen, and
	 * drawUserMarker draws it.
	 */
	public Element userMarker = new Element();
	/**
	 * Index into pendingList, or into messageList when usingSecondList is true. -1 means no
	 * selection.
	 */
	private int selectedIndex = 0;
	// 3x3 grid of map tiles, index 4 is the centre tile
	private ItemState[] tiles = new ItemState[9];
	/**
	 * Pixel displacement of the centre tile from its resting place. Tile shifts adjust it by 256
	 * so the picture does not jump.
	 */
	private int offsetY = 0;
	private int offsetX = 0;
	/**
	 * Starts at -1 so the first paint always sees a change and projects the points.
	 */
	private int lastOffsetX = -1;
	private int lastOffsetY = -1;
	/**
	 * Example: a 240-pixel-wide screen gives 110 pixels.
	 */
	public static final int SEARCH_RADIUS = MIDlet.screenWidth / 2 - 10;
	/**
	 * Horizontal overhang of a 256-pixel tile past the screen. A 240-wide screen gives 8, and
	 * screens wider than 256 give a negative value.
	 */
	private int originX = 0;
	/**
	 * Vertical counterpart of originX. paint recomputes it from viewHeight on every frame.
	 */
	private int originY = 0;
	/**
	 * While true, handleKey moves the cursor or scrolls the map, and paint shows the crosshair
	 * instead of the points.
	 */
	public boolean scrollEnabled = true;
	public int cursorX = GameMidlet.screenWidth / 2;
	public int cursorY = GameMidlet.screenHeight / 2;
	private int viewHeight = 0;
	/**
	 * When this equals 1, drawNeighborTiles draws nothing.
	 */
	private int hidden = 0;
	private long marker = 0L;
	private Image badgeImage = null;
	/**
	 * Set by findNearestPointIndex to show which list selectedIndex refers to.
	 */
	public boolean usingSecondList = false;
	/**
	 * Scratch values from the last projection in updatePointPositions, in tile pixels and screen
	 * pixels.
	 */
	public int pointDx;
	public int pointDy;
	public int screenX;
	public int screenY;
	/**
	 * Created on first use by drawPoints.
	 */
	private Image highlightRing = null;
	/**
	 * Last pressed point. -1 means no touch is in progress.
	 */
	private int touchX = -1;
	private int touchY = -1;
	/**
	 * Set by a drag and cleared on release. While it is set, paint skips point projection and a
	 * release makes no tap selection.
	 */
	public boolean dragging = false;
	/**
	 * Set on press and cleared only by handleKey. While it is set, paint does not change the
	 * selection on its own.
	 */
	public boolean touching = false;
	public Image buffer = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
	/**
	 * Delay in milliseconds that nextTick returns while scrolling continues.
	 */
	private long frameDelay;
	// Flags and an element that callers set (HomePanel, LocationScreen); nothing reads them.
	public boolean loaded = false;
	public boolean recentering = false;
	public Element list = new Element();
	
	/**
	 * Fills all nine slots with empty ItemState objects, so code that indexes tiles never meets
	 * null.
	 */
	public MapView() {
		this.buffer.getGraphics();
		this.frameDelay = 200L;
		// Example: a 240-wide screen gives (256 - 240) / 2 = 8.
		this.originX = (256 - MIDlet.screenWidth) / 2;

		for (int i = 0; i < 9; ++i) {
			this.tiles[i] = new ItemState();
		}

		// On a 319-pixel-high screen the cursor starts at 160 instead of 159. This matches the +1
		// in resetCursor.
		if (GameMidlet.screenHeight == 319) {
			++this.cursorY;
		}

	}

	public final void setCursorPosition(Point point) {
		this.cursorY = point.y;
		this.cursorX = point.x;
	}

	/**
	 * Puts the cursor at the horizontal middle and one pixel below the vertical middle, shifted by
	 * offset. Example: a 240x320 screen with offset 40 gives (120, 201).
	 */
	public final void resetCursor() {
		this.cursorY = MIDlet.screenHeight / 2 + 1 + this.offset;
		this.cursorX = MIDlet.screenWidth / 2;
	}

	/**
	 * Geographic bounds of a tile. updatePointPositions needs all four bounds of slot 4 to be
	 * nonzero, and the coordinate getters interpolate between them.
	 */
	public final void setTileBounds(int index, double west, double east, double north, double south) {
		this.tiles[index].west = west;
		this.tiles[index].east = east;
		this.tiles[index].north = north;
		this.tiles[index].south = south;
	}

	/**
	 * A label of "0" or "" marks the tile as unusable, both in isTileUsable and in the check paint
	 * makes before a shift. shiftTiles passes these labels to setCityCoordinates.
	 */
	public final void setTileLabels(int index, String centerLat, String centerLon) {
		this.tiles[index].latitude = centerLat;
		this.tiles[index].longitude = centerLon;
	}

	/**
	 * Decodes the bytes into the tile's image. If the data is empty or cannot be decoded, the slot
	 * gets the blank icon and imageSet is cleared.
	 */
	public final void setTileImage(byte[] data, int index) {
		if (this.marker != this.marker) {
			;
		} else {
			// Only the centre tile's bytes are kept for writeState.
			if (index == 4) {
				this.pictureBytes = data;
			}

			if (data.length > 0) {
				try {
					// Returning here skips the blank-icon fallback below.
					this.tiles[index].setImage(Image.createImage(data, 0, data.length));
					return;
				} catch (Exception e) {
					// A decoding failure falls through to the blank placeholder.
					;
				}
			}

			this.tiles[index].setImage(MIDlet.blankTileIcon);
			// Leaving imageSet false makes drawNeighborTiles request this slot's metadata again.
			this.tiles[index].imageSet = false;
		}
	}

	/**
	 * The pin is anchored BOTTOM | LEFT, so its bottom-left corner sits on the projected point.
	 */
	private void drawUserMarker(Graphics g) {
		if (this.userMarker.onScreen) {
			g.drawImage(MIDlet.bluePinImg, this.userMarker.position.x, this.userMarker.position.y, Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	/**
	 * Returns the first slot whose busy flag is set, or -1 when none is set.
	 */
	public final int findActiveTile() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i].busy) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Draws one frame. Neighbours come first, then the centre tile, then either the crosshair or
	 * the points with the info panel. After drawing it may request missing tiles or content and
	 * shift the grid when the view has left the centre tile. Every exit restores the saved clip.
	 */
	public final void paint(Graphics g, int scrollPos, int top, int bottom) {
		int[] savedClip = GameScreen.saveClip();
		// Example: with top 40 and bottom 240, viewHeight is 200 and originY is (256 - 200) / 2 =
		// 28.
		this.viewHeight = bottom - top;
		this.originY = (256 - this.viewHeight) / 2;
		// On tab 0 the item scrolls with its list, so offset follows layoutY and scrollPos. The
		// clip also leaves out the scrollbar when the screen can scroll.
		if (HomePanel.tab == 0) {
			this.offset = this.layoutY + top - scrollPos;
			g.setClip(0, this.offset, GameMidlet.screenWidth - (screen.scrollable ? GameMidlet.scrollbarWidth : 0), this.getHeight());
		} else {
			this.offset = top;
			g.setClip(0, this.offset, GameMidlet.screenWidth, this.getHeight());
		}

		if (center == null) {
			center = new Point();
			center.x = MIDlet.screenWidth / 2;
			center.y = this.offset + this.getHeight() / 2;
		}

		// The neighbours are drawn first so the centre tile covers any overlap.
		this.drawNeighborTiles(g);
		if (this.tiles[4] != null && this.tiles[4].image != null) {
			g.drawImage(this.tiles[4].image, (GameMidlet.screenWidth - (screen.scrollable ? GameMidlet.scrollbarWidth : 0)) / 2 + this.offsetX, this.offset + this.getHeight() / 2 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
			if (MIDlet.platformName.indexOf("SUN") > -1 || MIDlet.emulatorMode) {
				g.setColor(4144959);
				g.drawRect(this.offsetX - this.originX, this.offset + this.offsetY - this.originY - 1, 256, 256);
			}

			// In scroll mode with the item selected, only the cursor pin is shown. Points are not
			// reprojected there.
			if (this.scrollEnabled && this.selected) {
				this.drawCrosshair(g);
			} else if (HomePanel.tab == 0 && !this.dragging) {
				// Reprojection runs only when the offsets changed since the last frame or the item
				// has focus. top is passed as offset - originY.
				if (this.lastOffsetX != this.offsetX || this.lastOffsetY != this.offsetY || this.focused) {
					this.updatePointPositions(0, this.offset - this.originY, GeoDownloadPanel.isZoomedIn());
					// While a touch is active, onPointerReleased decides the selection.
					if (!this.touching) {
						this.selectedIndex = this.findNearestPoint(SEARCH_RADIUS);
					}
				}

				this.lastOffsetY = this.offsetY;
				this.lastOffsetX = this.offsetX;
				// The device pin waits until the centre tile has a real image.
				if (this.tiles[4].imageSet) {
					this.drawUserMarker(g);
				}

				if (GeoDownloadPanel.isZoomedIn()) {
					this.drawPoints(g, this.selectedIndex);
					g.setColor(MIDlet.textColor);
					g.setFont(MIDlet.boldFont);
					if (MIDlet.pendingList.countItems() > 0 && this.selectedIndex > -1) {
						Element element = null;
						if (this.usingSecondList) {
							// selectedIndex is an index into the list that findNearestPointIndex
							// chose.
							element = MIDlet.messageList.getAt(this.selectedIndex);
						} else {
							element = MIDlet.pendingList.getAt(this.selectedIndex);
						}

						if (element != null) {
							this.drawInfoPanel(g, element, this.offset + 10);
						}
					}
				}
			}
		} else {
			// With no centre image, a blank placeholder is drawn and slot 4's metadata is
			// requested again on every such frame.
			g.setColor(MIDlet.backgroundColor);
			g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX, this.offset + this.getHeight() / 2 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
			MIDlet.networkClient.requestTileMetadata(4);
		}

		if (GeoDownloadPanel.contentLoadBlocked) {
			GeoDownloadPanel.fetchContentNow();
		}

		// getTileDirection is called only after isInsideView has reported that the view left the
		// centre tile.
		if (!this.isInsideView(this.offsetX, this.offsetY, this.viewHeight)) {
			int direction = this.getTileDirection(this.offsetX, this.offsetY, this.viewHeight);
			// A target tile without a label cannot become the centre, so the frame ends without a
			// shift. The clip is restored before returning.
			if (this.tiles[direction].latitude.equals("0") || this.tiles[direction].latitude.equals("")) {
				GameScreen.restoreClip(savedClip);
				return;
			}

			this.shiftTiles(direction);
		}

		if (this.tiles[4].imageSet) {
			this.ensureBadge();
		}

		GameScreen.restoreClip(savedClip);
	}

	/**
	 * True only when both labels are something other than "0" and "". moveVertically and
	 * moveHorizontally use it to refuse scrolling toward empty tiles.
	 */
	private boolean isTileUsable(int index) {
		if (!this.tiles[index].latitude.equals("0") && !this.tiles[index].latitude.equals("") && !this.tiles[index].longitude.equals("0") && !this.tiles[index].longitude.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the badge image once and keeps it for later frames.
	 */
	private void ensureBadge() {
		if (this.badgeImage == null) {
			this.badgeImage = createCircleImage(1422307, 120, 25, 100);
		}
	}

	/**
	 * Draws a filled circle in color, then punches a white inner circle when innerSize is smaller
	 * than size. Opaque white pixels become fully transparent. Example: size 120 and innerSize 100
	 * give an inset of 10 and a ring 10 pixels wide.
	 */
	private static Image createCircleImage(int color, int size, int alpha, int innerSize) {
		Image image = Image.createImage(size, size);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillArc(0, 0, size, size, 90, 360);
		// A white fill here is what the loop below makes transparent, which leaves a hole.
		if (innerSize < size) {
			g.setColor(16777215);
			int inset = (size - innerSize) / 2;
			g.fillArc(inset, inset, innerSize, innerSize, 90, 360);
		}

		int[] pixels = new int[size * size];
		image.getRGB(pixels, 0, size, 0, 0, size, size);

		for (int i = 0; i < pixels.length; ++i) {
			// -1 is opaque white. This covers both the inner circle and the corners of the fresh
			// mutable image, which MIDP fills with white. Any pixel of the ring colour that is
			// exactly white would vanish as well.
			if (pixels[i] == -1) {
				pixels[i] = 16777215;
			} else {
				// Every other pixel is opaque, so ANDing with the mask makes its alpha byte equal
				// to alpha. Example: alpha 90 gives 90 out of 255.
				pixels[i] = pixels[i] & (alpha << 24 | 0xFFFFFF);
			}
		}

		return Image.createRGBImage(pixels, size, size, true);
	}

	/**
	 * Same technique as createCircleImage but without the inner hole. drawPoints uses it for a
	 * 40-pixel highlight.
	 */
	private static Image createDiscImage(int color, int size, int alpha) {
		Image image = Image.createImage(size, size);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillArc(0, 0, size, size, 90, 360);
		int[] pixels = new int[size * size];
		image.getRGB(pixels, 0, size, 0, 0, size, size);

		for (int i = 0; i < pixels.length; ++i) {
			if (pixels[i] == -1) {
				pixels[i] = 16777215;
			} else {
				pixels[i] = pixels[i] & (alpha << 24 | 0xFFFFFF);
			}
		}

		return Image.createRGBImage(pixels, size, size, true);
	}

	/**
	 * For each of the eight neighbours, draws the tile when the centre's offset exposes that side,
	 * or when the screen is larger than a tile along that axis. A slot without an image gets the
	 * blank icon, and its metadata is requested while imageSet is false. Slot = row * 3 + column.
	 * Row 0 is drawn 256 pixels up and column 0 is drawn 256 pixels left.
	 */
	private void drawNeighborTiles(Graphics g) {
		if (this.hidden != 1) {
			// A positive offsetY moves the centre down and exposes slot 1 above it.
			if (this.offsetY > 0 || this.viewHeight > 256) {
				if (!this.tiles[1].imageSet) {
					MIDlet.networkClient.requestTileMetadata(1);
				}

				Image image;
				if ((image = this.tiles[1].image) != null) {
					g.drawImage(image, GameMidlet.screenWidth / 2 + this.offsetX, this.offset + this.getHeight() / 2 + this.offsetY - 256, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX, this.offset + this.getHeight() / 2 + this.offsetY - 256, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			Image tileImage;
			// A negative offsetY exposes slot 7 below.
			if (this.offsetY < 0 || this.viewHeight > 256) {
				if (!this.tiles[7].imageSet) {
					MIDlet.networkClient.requestTileMetadata(7);
				}

				if ((tileImage = this.tiles[7].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX, this.offset + this.getHeight() / 2 + this.offsetY + 256, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX, this.offset + this.getHeight() / 2 + this.offsetY + 256, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Slot 2, top right. It needs the right side exposed (offsetX < 0 on narrow screens,
			// or any screen wider than 256) and the top exposed.
			if ((this.offsetX < 0 && MIDlet.screenWidth < 256 || MIDlet.screenWidth > 256) && (this.offsetY > 0 || this.viewHeight > 256)) {
				if (!this.tiles[2].imageSet) {
					MIDlet.networkClient.requestTileMetadata(2);
				}

				if ((tileImage = this.tiles[2].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX + 256, this.offset + this.getHeight() / 2 + this.offsetY - 256, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX + 256, this.offset + this.getHeight() / 2 + this.offsetY - 256, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Slot 8, bottom right. Its test uses screenHeight - offsetY above 256, together with
			// bottom exposure, instead of the horizontal test the other right-hand slots use.
			if (MIDlet.screenHeight - this.offsetY > 256 && (this.offsetY < 0 || this.viewHeight > 256)) {
				if (!this.tiles[8].imageSet) {
					MIDlet.networkClient.requestTileMetadata(8);
				}

				if ((tileImage = this.tiles[8].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX + 256, this.offset + this.getHeight() / 2 + this.offsetY + 256, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX + 256, this.offset + this.getHeight() / 2 + this.offsetY + 256, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Slot 5, right. Its horizontal test is the same one used for slot 2.
			if (this.offsetX < 0 && MIDlet.screenWidth < 256 || MIDlet.screenWidth > 256) {
				if (!this.tiles[5].imageSet) {
					MIDlet.networkClient.requestTileMetadata(5);
				}

				if ((tileImage = this.tiles[5].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX + 256, this.offset + this.getHeight() / 2 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX + 256, this.offset + this.getHeight() / 2 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// A positive offsetX moves the centre right and exposes slot 3 on the left.
			if (this.offsetX > 0 || MIDlet.screenWidth > 256) {
				if (!this.tiles[3].imageSet) {
					MIDlet.networkClient.requestTileMetadata(3);
				}

				if ((tileImage = this.tiles[3].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX - 256, this.offset + this.getHeight() / 2 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX - 256, this.offset + this.getHeight() / 2 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Slot 6, bottom left, needs both left and bottom exposure.
			if ((this.offsetX > 0 || MIDlet.screenWidth > 256) && (this.offsetY < 0 || this.viewHeight > 256)) {
				if (!this.tiles[6].imageSet) {
					MIDlet.networkClient.requestTileMetadata(6);
				}

				if ((tileImage = this.tiles[6].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX - 256, this.offset + this.getHeight() / 2 + this.offsetY + 256, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX - 256, this.offset + this.getHeight() / 2 + this.offsetY + 256, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Slot 0, top left, needs both left and top exposure.
			if ((this.offsetX > 0 || MIDlet.screenWidth > 256) && (this.offsetY > 0 || this.viewHeight > 256)) {
				if (!this.tiles[0].imageSet) {
					MIDlet.networkClient.requestTileMetadata(0);
				}

				if ((tileImage = this.tiles[0].image) != null) {
					g.drawImage(tileImage, GameMidlet.screenWidth / 2 + this.offsetX - 256, this.offset + this.getHeight() / 2 + this.offsetY - 256, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(MIDlet.blankTileIcon, GameMidlet.screenWidth / 2 + this.offsetX - 256, this.offset + this.getHeight() / 2 + this.offsetY - 256, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

		}
	}

	/**
	 * Maps offsets that crossed a view limit to the neighbour slot now under the view. A positive
	 * dx means the map moved right, so the left column (0, 3, 6) is chosen, and the row is picked
	 * by comparing dy with ±128. A value exactly at ±128, or no crossed limit, yields 4.
	 */
	private int getTileDirection(int dx, int dy, int height) {
		// Narrow screens. Example at width 240 with originX 8: dx >= 247 chooses the left column,
		// and dy 200 then returns 0.
		if (256 > MIDlet.screenWidth) {
			if (dx >= MIDlet.screenWidth + this.originX - 1) {
				if (dy > 128) {
					return 0;
				}

				if (dy < 128 && dy > -128) {
					return 3;
				}

				if (dy < -128) {
					return 6;
				}
			} else if (dx + (this.originX + MIDlet.screenWidth) < 0) {
				if (dy > 128) {
					return 2;
				}

				if (dy < 128 && dy > -128) {
					return 5;
				}

				if (dy < -128) {
					return 8;
				}
			} else if (dy > this.originY + height) {
				if (dx > 128) {
					return 0;
				}

				if (dx < 128 && dx > -128) {
					return 1;
				}

				if (dx < -128) {
					return 2;
				}
			} else if (dy + (this.originY + height) < 0) {
				if (dx > 128) {
					return 6;
				}

				if (dx < 128 && dx > -128) {
					return 7;
				}

				if (dx < -128) {
					return 8;
				}
			}
		} else if (dx > 256 + this.originX) {
			if (dy > 128) {
				return 0;
			}

			if (dy < 128 && dy > -128) {
				return 3;
			}

			if (dy < -128) {
				return 6;
			}
		} else if (dx + this.originX < -256) {
			if (dy > 128) {
				return 2;
			}

			if (dy < 128 && dy > -128) {
				return 5;
			}

			if (dy < -128) {
				return 8;
			}
		} else if (dy > this.originY + height) {
			if (dx > 128) {
				return 0;
			}

			if (dx < 128 && dx > -128) {
				return 1;
			}

			if (dx < -128) {
				return 2;
			}
		} else if (dy + (this.originY + height) < 0) {
			if (dx > 128) {
				return 6;
			}

			if (dx < 128 && dx > -128) {
				return 7;
			}

			if (dx < -128) {
				return 8;
			}
		}

		return 4;
	}

	/**
	 * False once an offset passes the limits around the centre tile. Every false result also sets
	 * MIDlet.tileOutsideView, and paint then asks getTileDirection which neighbour to shift to.
	 */
	private boolean isInsideView(int dx, int dy, int height) {
		// The narrow-screen limits match the ones getTileDirection tests, so a false result here
		// lines up with a non-4 direction there, apart from the ±128 boundaries.
		if (256 > MIDlet.screenWidth) {
			if (dx < MIDlet.screenWidth + this.originX - 1) {
				if (dx + this.originX + MIDlet.screenWidth >= 0) {
					if (dy > this.originY + height) {
						MIDlet.tileOutsideView = true;
						return false;
					} else if (dy + (this.originY + height) < 0) {
						MIDlet.tileOutsideView = true;
						return false;
					} else {
						return true;
					}
				} else {
					MIDlet.tileOutsideView = true;
					return false;
				}
			} else {
				MIDlet.tileOutsideView = true;
				return false;
			}
		} else if (dx > 256 - (MIDlet.screenWidth - 256) / 2) {
			MIDlet.tileOutsideView = true;
			return false;
		} else if (dx < (MIDlet.screenWidth - 256) / 2 - 256) {
			MIDlet.tileOutsideView = true;
			return false;
		} else if (dy > this.originY + height) {
			MIDlet.tileOutsideView = true;
			return false;
		} else if (dy + (this.originY + height) < 0) {
			MIDlet.tileOutsideView = true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Re-centres the grid on a neighbour. The neighbour's labels go to setCityCoordinates, tiles
	 * that still overlap move to their new slots, newly exposed slots get empty ItemState objects,
	 * and the offsets are adjusted so the picture stays in place. Direction 4 changes nothing here
	 * but still requests content and a render.
	 */
	private void shiftTiles(int direction) {
		switch (direction) {
		case 0:
			MIDlet.setCityCoordinates(this.tiles[0].latitude, this.tiles[0].longitude);
			// Each slot is read before it is overwritten. For example, tiles[8] takes the old
			// centre before tiles[4] is replaced.
			this.tiles[8] = this.tiles[4];
			this.tiles[4] = this.tiles[0];
			this.tiles[7] = this.tiles[3];
			this.tiles[5] = this.tiles[1];
			this.tiles[0] = new ItemState();
			this.tiles[1] = new ItemState();
			this.tiles[2] = new ItemState();
			this.tiles[3] = new ItemState();
			this.tiles[6] = new ItemState();
			this.offsetX -= 256;
			this.offsetY -= 256;
			break;
		case 1:
			// Moving to the top tile shifts rows 0 and 1 down one row. offsetY is set to 0 rather
			// than reduced by 256.
			MIDlet.setCityCoordinates(this.tiles[1].latitude, this.tiles[1].longitude);
			this.tiles[8] = this.tiles[5];
			this.tiles[6] = this.tiles[3];
			this.tiles[7] = this.tiles[4];
			this.tiles[5] = this.tiles[2];
			this.tiles[4] = this.tiles[1];
			this.tiles[3] = this.tiles[0];
			this.tiles[0] = new ItemState();
			this.tiles[1] = new ItemState();
			this.tiles[2] = new ItemState();
			this.offsetY = 0;
			break;
		case 2:
			MIDlet.setCityCoordinates(this.tiles[2].latitude, this.tiles[2].longitude);
			this.tiles[6] = this.tiles[4];
			this.tiles[4] = this.tiles[2];
			this.tiles[7] = this.tiles[5];
			this.tiles[3] = this.tiles[1];
			this.tiles[0] = new ItemState();
			this.tiles[1] = new ItemState();
			this.tiles[2] = new ItemState();
			this.tiles[5] = new ItemState();
			this.tiles[8] = new ItemState();
			this.offsetX += 256;
			this.offsetY -= 256;
			break;
		case 3:
			// Moving to the left tile shifts columns 0 and 1 right, and offsetX is set to 0.
			MIDlet.setCityCoordinates(this.tiles[3].latitude, this.tiles[3].longitude);
			this.tiles[2] = this.tiles[1];
			this.tiles[5] = this.tiles[4];
			this.tiles[8] = this.tiles[7];
			this.tiles[1] = this.tiles[0];
			this.tiles[4] = this.tiles[3];
			this.tiles[7] = this.tiles[6];
			this.tiles[0] = new ItemState();
			this.tiles[3] = new ItemState();
			this.tiles[6] = new ItemState();
			this.offsetX = 0;
			break;
		case 4:
		default:
			break;
		case 5:
			MIDlet.setCityCoordinates(this.tiles[5].latitude, this.tiles[5].longitude);
			this.tiles[0] = this.tiles[1];
			this.tiles[3] = this.tiles[4];
			this.tiles[6] = this.tiles[7];
			this.tiles[1] = this.tiles[2];
			this.tiles[4] = this.tiles[5];
			this.tiles[7] = this.tiles[8];
			this.tiles[2] = new ItemState();
			this.tiles[5] = new ItemState();
			this.tiles[8] = new ItemState();
			this.offsetX = 0;
			break;
		case 6:
			MIDlet.setCityCoordinates(this.tiles[6].latitude, this.tiles[6].longitude);
			this.tiles[2] = this.tiles[4];
			this.tiles[4] = this.tiles[6];
			this.tiles[1] = this.tiles[3];
			this.tiles[5] = this.tiles[7];
			this.tiles[0] = new ItemState();
			this.tiles[3] = new ItemState();
			this.tiles[8] = new ItemState();
			this.tiles[7] = new ItemState();
			this.tiles[6] = new ItemState();
			this.offsetX -= 256;
			this.offsetY += 256;
			break;
		case 7:
			MIDlet.setCityCoordinates(this.tiles[7].latitude, this.tiles[7].longitude);
			this.tiles[2] = this.tiles[5];
			this.tiles[0] = this.tiles[3];
			this.tiles[1] = this.tiles[4];
			this.tiles[5] = this.tiles[8];
			this.tiles[4] = this.tiles[7];
			this.tiles[3] = this.tiles[6];
			this.tiles[6] = new ItemState();
			this.tiles[7] = new ItemState();
			this.tiles[8] = new ItemState();
			this.offsetY = 0;
			break;
		case 8:
			MIDlet.setCityCoordinates(this.tiles[8].latitude, this.tiles[8].longitude);
			this.tiles[0] = this.tiles[4];
			this.tiles[4] = this.tiles[8];
			this.tiles[1] = this.tiles[5];
			this.tiles[3] = this.tiles[7];
			this.tiles[2] = new ItemState();
			this.tiles[5] = new ItemState();
			this.tiles[6] = new ItemState();
			this.tiles[7] = new ItemState();
			this.tiles[8] = new ItemState();
			this.offsetX += 256;
			this.offsetY += 256;
		}

		// Runs after every direction, including 4.
		MIDlet.networkClient.getContent("0");
		((MIDlet)Screen.display).requestRender();
	}

	public final int findNearestPoint(int radius) {
		// The probe is the middle of the area from offset down to the display height, moved 8
		// pixels left and 8 down. onPointerReleased shifts a touch the same way before searching.
		return this.findNearestPointIndex(radius, (MIDlet.screenWidth - 16) / 2, (MIDlet.screenHeight - this.offset + 16) / 2 + this.offset);
	}

	/**
	 * Finds the closest point to (px, py) by squared distance, first in pendingList and then in
	 * messageList. messageList wins only when it is strictly closer or pendingList is empty. A
	 * radius of 0 means no limit. Otherwise the winner must lie strictly inside radius². Example:
	 * radius 15 gives 225, so a point 10 pixels across and 10 down (200) is accepted.
	 */
	private int findNearestPointIndex(int radius, int px, int py) {
		this.usingSecondList = false;
		int primaryCount = MIDlet.pendingList.countItems();
		int secondaryCount = MIDlet.messageList.countItems();
		// Both lists empty: no selection.
		if (primaryCount + secondaryCount <= 0) {
			return -1;
		} else {
			int[] primaryDistances = new int[primaryCount];
			int[] secondaryDistances = new int[secondaryCount];
			int index = 0;
			int bestSecondary = 0;
			int bestPrimary = 0;
			if (primaryCount > 0) {
				// The scan stops at the first element without a position. Later entries are never
				// compared.
				while (index < primaryCount) {
					if (MIDlet.pendingList.getAt(index).position == null) {
						System.out.println("Point " + index + " is NULL");
						break;
					}

					primaryDistances[index] = (px - MIDlet.pendingList.getAt(index).position.x) * (px - MIDlet.pendingList.getAt(index).position.x) + (py - MIDlet.pendingList.getAt(index).position.y) * (py - MIDlet.pendingList.getAt(index).position.y);
					// On equal distances the later index wins, because min returns the value
					// shared by both.
					if (index > 0 && Math.min(primaryDistances[index], primaryDistances[bestPrimary]) == primaryDistances[index]) {
						bestPrimary = index;
					}

					++index;
				}
			}

			if (secondaryCount > 0) {
				// This scan also stops at the first element without a position.
				for (index = 0; index < MIDlet.messageList.countItems() && MIDlet.messageList.getAt(index).position != null; ++index) {
					secondaryDistances[index] = (px - MIDlet.messageList.getAt(index).position.x) * (px - MIDlet.messageList.getAt(index).position.x) + (py - MIDlet.messageList.getAt(index).position.y) * (py - MIDlet.messageList.getAt(index).position.y);
					if (index > 0 && Math.min(secondaryDistances[index], secondaryDistances[bestSecondary]) == secondaryDistances[index]) {
						bestSecondary = index;
					}
				}
			}

			if (primaryCount > 0 && secondaryCount > 0) {
				// On a tie the primary list is kept.
				if (secondaryDistances[bestSecondary] < primaryDistances[bestPrimary]) {
					this.usingSecondList = true;
				}
			} else if (primaryCount == 0 && secondaryCount > 0) {
				this.usingSecondList = true;
			}

			if (radius == 0) {
				if (this.usingSecondList) {
					return bestSecondary;
				}

				return bestPrimary;
			} else {
				if (this.usingSecondList) {
					if (secondaryDistances[bestSecondary] < radius * radius) {
						return bestSecondary;
					}
				} else if (primaryDistances[bestPrimary] < radius * radius) {
					return bestPrimary;
				}

				return -1;
			}
		}
	}

	/**
	 * Projects coordinates onto the screen through the centre tile's bounds. Example: west 10.0
	 * and east 10.256 give scaleX 0.001, so longitude 10.1 lands at pointDx 100 and screenX = left
	 * + 100 + offsetX - originX. When any bound is 0, nothing is updated and previous positions
	 * remain.
	 */
	private void updatePointPositions(int left, int top, boolean updateAll) {
		if (this.tiles[4].north != 0.0D && this.tiles[4].south != 0.0D && this.tiles[4].west != 0.0D && this.tiles[4].east != 0.0D) {
			this.scaleX = (this.tiles[4].east - this.tiles[4].west) / 256.0D;
			this.scaleY = (this.tiles[4].north - this.tiles[4].south) / 256.0D;
			// An empty string or "0.0" for either coordinate counts as no fix, and the device pin
			// is then hidden.
			if (!MIDlet.getLongitude().equals("") && !MIDlet.getLatitude().equals("") && !MIDlet.getLongitude().equals("0.0") && !MIDlet.getLatitude().equals("0.0")) {
				this.pointDx = (int)((Double.parseDouble(MIDlet.getLongitude()) - this.tiles[4].west) / this.scaleX);
				this.pointDy = (int)((this.tiles[4].north - Double.parseDouble(MIDlet.getLatitude())) / this.scaleY);
				// Subtracting originX places the tile's left edge at -originX when offsetX is 0,
				// matching the centred drawing.
				this.screenX = left + this.pointDx + this.offsetX - this.originX;
				this.screenY = top + this.pointDy + this.offsetY;
				this.userMarker.position = new Point(this.screenX, this.screenY);
				// onScreen receives the isOnScreen result, so true means the point is inside the
				// view. drawUserMarker and drawPoints draw only elements whose onScreen is true.
				this.userMarker.onScreen = this.isOnScreen(this.screenX, this.screenY);
			} else {
				this.userMarker.position = new Point(0, 0);
				this.userMarker.onScreen = false;
			}

			// paint passes GeoDownloadPanel.isZoomedIn() here, so the list points are projected
			// only when zoomed in.
			if (updateAll) {
				int i;
				if (MIDlet.pendingList != null && MIDlet.pendingList.countItems() > 0) {
					for (i = 0; i < MIDlet.pendingList.countItems(); ++i) {
						// longitude is placed on the west–east axis and latitude on the north–south
						// axis, in the same way as the device position above.
						this.pointDx = (int)((MIDlet.pendingList.getAt(i).longitude - this.tiles[4].west) / this.scaleX);
						this.pointDy = (int)((this.tiles[4].north - MIDlet.pendingList.getAt(i).latitude) / this.scaleY);
						this.screenX = left + this.pointDx + this.offsetX - this.originX;
						this.screenY = top + this.pointDy + this.offsetY;
						MIDlet.pendingList.getAt(i).position = new Point(this.screenX, this.screenY);
						MIDlet.pendingList.getAt(i).onScreen = this.isOnScreen(this.screenX, this.screenY);
					}
				}

				if (MIDlet.messageList != null && MIDlet.messageList.countItems() > 0) {
					for (i = 0; i < MIDlet.messageList.countItems(); ++i) {
						this.pointDx = (int)((MIDlet.messageList.getAt(i).longitude - this.tiles[4].west) / this.scaleX);
						this.pointDy = (int)((this.tiles[4].north - MIDlet.messageList.getAt(i).latitude) / this.scaleY);
						this.screenX = left + this.pointDx + this.offsetX - this.originX;
						this.screenY = top + this.pointDy + this.offsetY;
						MIDlet.messageList.getAt(i).position = new Point(this.screenX, this.screenY);
						MIDlet.messageList.getAt(i).onScreen = this.isOnScreen(this.screenX, this.screenY);
					}
				}

				// sentList entries are projected too. drawPoints shows them with a plain pin and
				// never highlights them.
				if (MIDlet.sentList != null && MIDlet.sentList.countItems() > 0) {
					for (i = 0; i < MIDlet.sentList.countItems(); ++i) {
						this.pointDx = (int)((MIDlet.sentList.getAt(i).longitude - this.tiles[4].west) / this.scaleX);
						this.pointDy = (int)((this.tiles[4].north - MIDlet.sentList.getAt(i).latitude) / this.scaleY);
						this.screenX = left + this.pointDx + this.offsetX - this.originX;
						this.screenY = top + this.pointDy + this.offsetY;
						MIDlet.sentList.getAt(i).position = new Point(this.screenX, this.screenY);
						MIDlet.sentList.getAt(i).onScreen = this.isOnScreen(this.screenX, this.screenY);
					}
				}
			}

		}
	}

	/**
	 * Only the list named by usingSecondList gets the highlight ring and the selected flag,
	 * because selectedIndex refers to that list. The ring is drawn 12 pixels left of and below the
	 * icon's anchor point (both are anchored at BOTTOM | LEFT).
	 */
	private void drawPoints(Graphics g, int highlighted) {
		if (this.highlightRing == null) {
			// A 40-pixel disc at alpha 90, built once.
			this.highlightRing = createDiscImage(16225309, 40, 90);
		}

		if (MIDlet.pendingList != null && MIDlet.pendingList.countItems() > 0) {
			for (int i = 0; i < MIDlet.pendingList.countItems(); ++i) {
				if (MIDlet.pendingList.getAt(i).onScreen) {
					Image icon = null;
					Element element = MIDlet.pendingList.getAt(i);
					// Type 0 uses a star pin when it has a sponsor and a green pin otherwise. Type
					// 1 always uses the green pin. Type 3 uses its category icon. Type 0 and type
					// 1 use the selected variant at the highlighted index.
					switch (element.type) {
					case 0:
						if (((LabelElement)element).sponsor.equals("")) {
							if (i == highlighted) {
								icon = MIDlet.selectedGreenIcon;
							} else {
								icon = MIDlet.greenPinIcon;
							}
						} else if (i == highlighted) {
							icon = MIDlet.selectedStarPinImg;
						} else {
							icon = MIDlet.starPinImg;
						}
						break;
					case 1:
						if (i == highlighted) {
							icon = MIDlet.selectedGreenIcon;
						} else {
							icon = MIDlet.greenPinIcon;
						}
						break;
					case 3:
						icon = MIDlet.getCategoryIcon(((PoiElement)element).category);
					}

					if (i == highlighted && !this.usingSecondList) {
						element.selected = true;
						g.drawImage(this.highlightRing, element.position.x - 12, element.position.y + 12, Graphics.BOTTOM | Graphics.LEFT);
					}

					g.drawImage(icon, element.position.x, element.position.y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		if (MIDlet.messageList != null && MIDlet.messageList.countItems() > 0) {
			for (int i = 0; i < MIDlet.messageList.countItems(); ++i) {
				if (MIDlet.messageList.getAt(i).onScreen) {
					Image icon = null;
					Element element = MIDlet.messageList.getAt(i);
					switch (element.type) {
					case 0:
						if (((LabelElement)element).sponsor.equals("")) {
							if (i == highlighted) {
								icon = MIDlet.selectedGreenIcon;
							} else {
								icon = MIDlet.greenPinIcon;
							}
						} else if (i == highlighted) {
							icon = MIDlet.selectedStarPinImg;
						} else {
							icon = MIDlet.starPinImg;
						}
						break;
					case 1:
						if (i == highlighted) {
							icon = MIDlet.selectedGreenIcon;
						} else {
							icon = MIDlet.greenPinIcon;
						}
						break;
					case 3:
						icon = MIDlet.getCategoryIcon(((PoiElement)element).category);
					}

					if (i == highlighted && this.usingSecondList) {
						element.selected = true;
						g.drawImage(this.highlightRing, element.position.x - 12, element.position.y + 12, Graphics.BOTTOM | Graphics.LEFT);
					}

					g.drawImage(icon, element.position.x, element.position.y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		// Sent entries always get the plain green pin, with no highlight or selection.
		if (MIDlet.sentList != null && MIDlet.sentList.countItems() > 0) {
			for (int i = 0; i < MIDlet.sentList.countItems(); ++i) {
				if (MIDlet.sentList.getAt(i).onScreen) {
					Element element = MIDlet.sentList.getAt(i);
					g.drawImage(MIDlet.greenPinIcon, element.position.x, element.position.y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}

		}
	}

	/**
	 * Bounds are inclusive. Example: with offset 40 and viewHeight 200, y values from 40 through
	 * 240 count as on screen.
	 */
	private boolean isOnScreen(int px, int py) {
		if (px >= 0 && px <= MIDlet.screenWidth && py >= this.offset && py <= this.offset + this.viewHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the screen's view bounds, not the top and bottom that paint receives.
	 */
	public final int getHeight() {
		return screen.viewBottom - screen.viewTop;
	}

	/**
	 * The pin's bottom-left corner marks the cursor. On SUN platforms, full-width and full-height
	 * lines also cross at it.
	 */
	private void drawCrosshair(Graphics g) {
		g.drawImage(MIDlet.redPinImg, this.cursorX, this.cursorY, Graphics.BOTTOM | Graphics.LEFT);
		if (MIDlet.platformName.indexOf("SUN") > -1) {
			g.setColor(MIDlet.crosshairColor);
			g.drawLine(0, this.cursorY, MIDlet.screenWidth, this.cursorY);
			g.drawLine(this.cursorX, 0, this.cursorX, MIDlet.screenHeight);
		}

	}

	/**
	 * touching is not cleared on release. Only handleKey resets it.
	 */
	public final void onPointerPressed(int px, int py) {
		this.touching = true;
		this.touchX = px;
		this.touchY = py;
	}

	public final void onPointerDragged(int px, int py) {
		this.dragging = true;
	}

	/**
	 * A release without a drag selects the nearest point within 15 pixels, using the same 8-pixel
	 * shift as findNearestPoint. A render is requested only when the selection changes, including
	 * a change to -1 when nothing is near. The touch and drag state is cleared afterwards.
	 */
	public final void onPointerReleased(int px, int py) {
		int nearest;
		if (!this.dragging && (nearest = this.findNearestPointIndex(15, px - 8, py + 8)) != this.selectedIndex) {
			this.selectedIndex = nearest;
			BaseView.display.requestRender();
		}

		this.touchY = -1;
		this.touchX = -1;
		this.dragging = false;
	}

	/**
	 * Builds a two-line summary and draws it in a panel. Types 0 and 1 show "sender: subject" and
	 * the body. Type 3 shows "category name: title" and the summary. Other types draw nothing.
	 * Both lines are truncated to screenWidth - 3 * rowHeight, and the second line also loses the
	 * icon width.
	 */
	private void drawInfoPanel(Graphics g, Element element, int top) {
		Image icon = MIDlet.starIcon;
		String title;
		String subtitle;
		if (element.type == 1 || element.type == 0) {
			title = GameMidlet.truncateText(((LabelElement)element).sender + ": " + ((LabelElement)element).subject, "..", MIDlet.boldFont, MIDlet.screenWidth - 3 * GameScreen.rowHeight);
			subtitle = GameMidlet.truncateText(((LabelElement)element).body, "..", MIDlet.bodyFont, MIDlet.screenWidth - 3 * GameScreen.rowHeight - icon.getWidth());
		} else {
			if (element.type != 3) {
				return;
			}

			icon = MIDlet.getCategoryIcon(((PoiElement)element).category);
			title = GameMidlet.truncateText(((MIDlet)Screen.display).getNameForCode(((PoiElement)element).category) + ": " + ((PoiElement)element).title, "..", MIDlet.boldFont, MIDlet.screenWidth - 3 * GameScreen.rowHeight);
			subtitle = GameMidlet.truncateText(((PoiElement)element).summary, "..", MIDlet.bodyFont, MIDlet.screenWidth - 3 * GameScreen.rowHeight - icon.getWidth());
		}

		// When top lies in the upper half of the content area, the panel goes near the bottom.
		// Otherwise it starts 4 rows from the top. Example: rowHeight 20 puts the bottom panel at
		// viewBottom - 60 with height 48.
		if (top < (GameScreen.contentBottom - GameScreen.topHeight) / 2) {
			ShapeRenderer.drawPanel(g, GameScreen.rowHeight / 2, screen.viewBottom - 3 * GameScreen.rowHeight, GameMidlet.screenWidth - GameScreen.rowHeight, 8 + 2 * GameScreen.rowHeight, 10, 48, -570425345, -570425345, 11049348, 1, 0, 100, -1, 0);
			g.setColor(16225309);
			g.drawImage(icon, GameScreen.rowHeight * 2 - MIDlet.starIcon.getWidth() - 3, screen.viewBottom - 3 * GameScreen.rowHeight + 4 + GameMidlet.textBaseline, Graphics.TOP | Graphics.LEFT);
			g.setFont(MIDlet.boldFont);
			g.drawString(title, GameScreen.rowHeight * 2, screen.viewBottom - 3 * GameScreen.rowHeight + 4 + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
			g.drawString(subtitle, GameScreen.rowHeight * 2, screen.viewBottom - 2 * GameScreen.rowHeight + 4 + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
		} else {
			ShapeRenderer.drawPanel(g, GameScreen.rowHeight / 2, 4 * GameScreen.rowHeight, GameMidlet.screenWidth - GameScreen.rowHeight, 8 + 2 * GameScreen.rowHeight, 10, 48, -570425345, -570425345, 11049348, 1, 0, 100, -1, 0);
			g.setColor(16225309);
			g.drawImage(MIDlet.starIcon, GameScreen.rowHeight * 2 - MIDlet.starIcon.getWidth() - 3, 4 * GameScreen.rowHeight + 4 + GameMidlet.textBaseline, Graphics.TOP | Graphics.LEFT);
			g.setFont(MIDlet.boldFont);
			g.drawString(title, GameScreen.rowHeight * 2, 4 * GameScreen.rowHeight + 4 + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
			g.drawString(subtitle, GameScreen.rowHeight * 2, 5 * GameScreen.rowHeight + 4 + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
		}

	}

	/**
	 * Discards every tile's bounds, labels and image. pictureBytes and the offsets are kept.
	 */
	public final void clearTiles() {
		for (int i = 0; i < this.tiles.length; ++i) {
			this.tiles[i] = new ItemState();
		}

	}

	/**
	 * Converts the cursor into geographic coordinates by interpolating between the bounds of the
	 * tile under the view centre. For example, dx 100 in a tile from 10.0 to 10.256 gives 10.1. dy
	 * counts from the tile's top, with the centre tile's middle at 128. Throws NumberFormatException
	 * when that tile's label is not a number.
	 */
	public final double[] getCenterCoordinates() {
		double[] coords = new double[2];
		int region = this.getTileRegion();
		int dx = this.cursorX - this.offsetX + this.originX;
		int dy = this.cursorY - (this.offset + this.getHeight() / 2 + this.offsetY) + 128;
		coords[0] = this.tiles[region].west + dx * (this.tiles[region].east - this.tiles[region].west) / 256.0D;
		coords[1] = this.tiles[region].north + dy * (this.tiles[region].south - this.tiles[region].north) / 256.0D;
		Double.parseDouble(this.tiles[region].latitude);
		return coords;
	}

	/**
	 * Picks the slot under the view centre from the offsets, using the same column-then-row layout
	 * as the grid. Example at width 240: offsetX 130 is greater than 120, so the result is in the
	 * left column.
	 */
	private int getTileRegion() {
		if (this.offsetX > MIDlet.screenWidth / 2) {
			if (this.offsetY - this.originY > this.viewHeight / 2) {
				return 0;
			} else {
				return this.offsetY + this.viewHeight / 2 - this.originY < 0 ? 6 : 3;
			}
		} else if (this.offsetX + MIDlet.screenWidth / 2 < 0) {
			if (this.offsetY - this.originY > this.viewHeight / 2) {
				return 2;
			} else {
				return this.offsetY - this.originY + this.viewHeight / 2 < 0 ? 8 : 5;
			}
		} else if (this.offsetY - this.originY > this.viewHeight / 2) {
			return 1;
		} else {
			return this.offsetY - this.originY + this.viewHeight / 2 < 0 ? 7 : 4;
		}
	}

	/**
	 * Only offsetX and offsetY are zeroed. Because lastOffsetX and lastOffsetY no longer match,
	 * the next paint reprojects the points.
	 */
	public final void resetOffsets() {
		this.offsetX = 0;
		this.offsetY = 0;
	}

	/**
	 * Starts from zero, subtracts the shift produced by the offsets across this instance's centre
	 * tile span, then adds the two values from MIDlet.mapView's centre tile. Example: offsetX 64
	 * on a 0.256-degree span subtracts 0.064 from the first value.
	 */
	public final double[] getCurrentCoordinates() {
		double[] coords = new double[2];
		double latShift = this.offsetY * (this.tiles[4].south - this.tiles[4].north) / 256.0D;
		double lonShift = this.offsetX * (this.tiles[4].east - this.tiles[4].west) / 256.0D;
		coords[1] -= latShift;
		coords[0] -= lonShift;
		String[] values = MIDlet.mapView.tiles[4].getValues();
		coords[0] += Double.parseDouble(values[0]);
		coords[1] += Double.parseDouble(values[1]);
		return coords;
	}

	/**
	 * Game actions 1, 2, 5 and 6 are MIDP's UP, LEFT, RIGHT and DOWN, and 8 is FIRE. The cursor
	 * moves in 5-pixel steps. At a 30-pixel side margin, or at the top and bottom of the view, the
	 * map scrolls instead.
	 */
	public final void handleKey(int key, int action) {
		// A key clears the touch state so paint can choose the selection again.
		this.touching = false;
		if (this.scrollEnabled) {
			switch (action) {
			case 1:
				if (this.cursorY - 5 < this.offset) {
					// At the top edge, a larger offsetY moves the map down, so more of the area
					// above comes into view.
					this.offsetY += 5;
				} else {
					this.cursorY -= 5;
				}
				break;
			case 2:
				if (this.cursorX - 5 < 30) {
					this.offsetX += 5;
				} else {
					this.cursorX -= 5;
				}
				break;
			case 3:
			case 4:
			case 7:
			default:
				break;
			case 5:
				if (this.cursorX + 5 > GameMidlet.screenWidth - 30) {
					this.offsetX -= 5;
				} else {
					this.cursorX += 5;
				}
				break;
			case 6:
				if (this.cursorY + 5 > this.offset + this.getHeight()) {
					this.offsetY -= 5;
				} else {
					this.cursorY += 5;
				}
				break;
			case 8:
				screen.onFire();
			}

		} else {
			// Outside scroll mode, keys go to MenuItem2's handling.
			super.handleKey(key, action);
		}
	}

	/**
	 * Calls clearBusy on the tile. findActiveTile and hasLoadedTile test its busy field.
	 */
	public final void unloadTile(int index) {
		this.tiles[index].clearBusy();
	}

	public final void loadTile(int index) {
		this.tiles[index].setBusy();
	}

	/**
	 * The layout is the picture length, then the bytes and the zoom level. A length of 0 is
	 * written alone when no picture exists. readState reads the fields in the same order.
	 */
	public final void writeState(DataOutputStream out) throws Exception {
		if (this.pictureBytes != null) {
			out.writeInt(this.pictureBytes.length);
			out.write(this.pictureBytes);
			out.writeInt(GeoDownloadPanel.getZoomLevel());
		} else {
			out.writeInt(0);
		}

	}

	public static void readState(DataInputStream in) throws Exception {
		int length = in.readInt();
		if (length != 0) {
			// the stored picture bytes are skipped, only the zoom level is restored
			in.read(new byte[length]);
			GeoDownloadPanel.setZoomLevel(in.readInt());
		}

	}

	public final boolean hasLoadedTile() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i].busy) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The delta is applied only when it stays inside the centre tile (direction 4) or the tile it
	 * would reach has usable labels. Otherwise the move is dropped.
	 */
	public final void moveVertically(int delta) {
		int direction = this.getTileDirection(this.offsetX, this.offsetY + delta, this.viewHeight);
		if (direction != 4 && this.isTileUsable(direction) || direction == 4) {
			this.offsetY += delta;
		}

	}

	public final void moveHorizontally(int delta) {
		int direction = this.getTileDirection(this.offsetX + delta, this.offsetY, this.viewHeight);
		if (direction != 4 && this.isTileUsable(direction) || direction == 4) {
			this.offsetX += delta;
		}

	}

	/**
	 * Moves each offset 2 pixels per tick toward its pending amount, X first. A remainder of 2 or
	 * less is applied at once, which removes the task and returns 0 immediately. Example:
	 * pendingOffsetX 5 gives +2, +2, then +1 and stop.
	 */
	public final long nextTick() {
		if (this.pendingOffsetX - 2 > 0) {
			this.offsetX += 2;
			this.pendingOffsetX -= 2;
		} else {
			if (this.pendingOffsetX > 0 && this.pendingOffsetX - 2 <= 0) {
				this.offsetX += this.pendingOffsetX;
				this.pendingOffsetX = 0;
				this.stopTicking();
				return 0L;
			}

			if (this.pendingOffsetX + 2 < 0) {
				this.offsetX -= 2;
				this.pendingOffsetX += 2;
			} else if (this.pendingOffsetX < 0 && this.pendingOffsetX + 2 >= 0) {
				this.offsetX += this.pendingOffsetX;
				this.pendingOffsetX = 0;
				this.stopTicking();
				return 0L;
			}
		}

		if (this.pendingOffsetY - 2 > 0) {
			this.offsetY += 2;
			this.pendingOffsetY -= 2;
		} else {
			if (this.pendingOffsetY > 0 && this.pendingOffsetY - 2 <= 0) {
				this.offsetY += this.pendingOffsetY;
				this.pendingOffsetY = 0;
				this.stopTicking();
				return 0L;
			}

			if (this.pendingOffsetY + 2 < 0) {
				this.offsetY -= 2;
				this.pendingOffsetY += 2;
			} else if (this.pendingOffsetY < 0 && this.pendingOffsetY + 2 >= 0) {
				this.offsetY += this.pendingOffsetY;
				this.pendingOffsetY = 0;
				this.stopTicking();
				return 0L;
			}
		}

		return this.frameDelay;
	}

	/**
	 * Removes this view from the canvas task list, so nextTick is no longer scheduled.
	 */
	private void stopTicking() {
		MIDlet.gameCanvas.removeTask(this);
	}
}
