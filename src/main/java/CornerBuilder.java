/*
 * Renders a square, anti-aliased corner mask as a grid of translucent tiles and wraps them in a
 * TiledImage. buildCorner or place sizes the layer and calls splitIntoTiles, which sets rows and
 * cols and fills each pixel from five sub-pixel samples tested by isCellFilled. buildCorner may
 * then rearrange the grid through applyTransform, which moves tiles and transforms each one's
 * pixels with transformImage. The fields keep the last built grid, so paint draws whatever the
 * latest call left, or a filled triangle when there are no tiles but polygon is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CornerBuilder {
    /**
     * Transform codes for applyTransform and transformImage; they are compared by equality one at
     * a time, never combined as bits.
     */
    public static int FLIP_HORIZONTAL = 1;
    public static int ROTATE_90 = 2;
    public static int ROTATE_180 = 4;
    public static int ROTATE_270 = 8;
    public static int FLIP_VERTICAL = 16;
    private Image[] tiles;
    private int offsetX;
    private int offsetY;
    private int rows;
    private int cols;
    /**
     * Static, so every instance shares it; splitIntoTiles divides by it, and the constructor sets
     * it to 32.
     */
    private static int tileSize;
    private boolean wrap = false;
    private int height;
    private int width;
    private int[] polygon;
    private int polygonColor;

    public CornerBuilder() {
        tileSize = 32;
        polygon = null;
    }

    /**
     * The untransformed mask is opaque outside a quarter ellipse centred on the layer's top-left
     * corner. Flag bits 0x20 with 4 mirror it so the curve centres on the top-right, 0x10 with 4
     * turn it to the bottom-right, and 0x10 with 8 flip it to the bottom-left. The first matching
     * test wins, and any other flags leave the mask as built.
     */
    public final TiledImage buildCorner(int width, int color, int flags) {
        this.width = width;
        this.height = width;
        this.offsetX = 0;
        this.offsetY = 0;
        this.wrap = false;
        this.tiles = splitIntoTiles(color);
        if((flags & 0x20) == 32 && (flags & 4) == 4) {
            applyTransform(FLIP_HORIZONTAL);
        } else if((flags & 0x10) == 16 && (flags & 4) == 4) {
            applyTransform(ROTATE_180);
        } else if((flags & 0x10) == 16 && (flags & 8) == 8) {
            applyTransform(FLIP_VERTICAL);
        }

        return toLayer();
    }

    /**
     * Places the square layer with its corner at x, y (note the argument order) and builds its
     * tiles in polygonColor.
     */
    public final TiledImage place(int y, int x, int size) {
        this.offsetY = y;
        this.offsetX = x;
        this.width = size;
        this.height = size;
        this.tiles = splitIntoTiles(polygonColor);
        return toLayer();
    }

    /**
     * Relies on rows and cols describing the current tiles, so it runs after splitIntoTiles and
     * any applyTransform.
     */
    private TiledImage toLayer() {
        TiledImage layer = new TiledImage();
        layer.setTiles(tiles, rows, cols);
        return layer;
    }

    /**
     * Cuts width by height into tileSize squares, with a narrower last column and a shorter last
     * row when the size does not divide evenly: width 70 gives cols 3 with widths 32, 32 and 6,
     * while width 64 gives cols 2 and lastW stays a full 32. Sets rows and cols as a side effect.
     */
    private Image[] splitIntoTiles(int color) {
        int layerW = width;
        int layerH = height;
        cols = width / tileSize;
        rows = height / tileSize;
        int lastW = width % tileSize;
        int lastH = height % tileSize;
        if(lastW != 0) {
            ++cols;
        } else {
            lastW = tileSize;
        }

        if(lastH != 0) {
            ++rows;
        } else {
            lastH = tileSize;
        }

        Image[] images = new Image[cols * rows];
        // One buffer serves every tile and is indexed with the tile's own width, so a partial tile
        // uses only its first tileW times tileH entries.
        int[] pixels = new int[tileSize * tileSize];

        for(int tileRow = 0; tileRow < rows; ++tileRow) {
            int y0 = tileRow * tileSize;
            int tileH = tileSize;
            if(tileRow == rows - 1) {
                tileH = lastH;
            }

            for(int tileCol = 0; tileCol < cols; ++tileCol) {
                int x0 = tileCol * tileSize;
                int tileW = tileSize;
                if(tileCol == cols - 1) {
                    tileW = lastW;
                }

                for(int py = 0; py < tileH; ++py) {
                    // Sample coordinates are in hundredths of a pixel
                    int sy = (y0 + py) * 100;

                    for(int px = 0; px < tileW; ++px) {
                        int sx = (x0 + px) * 100;
                        // Both counts record samples that land on the edge band; the pixel line
                        // turns their sum into alpha, 255 times the hits over 5, so two hits give
                        // 255 * 40 / 100 = 102 and all five give 255, ORed into color's top byte.
                        int edgeHits = 0;
                        int centerHits = 0;
                        // The samples sit at (70, 90), (90, 30), (10, 70), (30, 10) and (50, 50)
                        // hundredths inside the pixel.
                        if(!isCellFilled(sx + 100 - 30, sy + 100 - 10, layerW, layerH)) {
                            ++edgeHits;
                        }

                        if(!isCellFilled(sx + 100 - 10, sy + 30, layerW, layerH)) {
                            ++edgeHits;
                        }

                        if(!isCellFilled(sx + 10, sy + 100 - 30, layerW, layerH)) {
                            ++edgeHits;
                        }

                        if(!isCellFilled(sx + 30, sy + 10, layerW, layerH)) {
                            ++edgeHits;
                        }

                        if(!isCellFilled(sx + 50, sy + 50, layerW, layerH)) {
                            ++centerHits;
                        }

                        // Each of the five samples adds 20% to the pixel's alpha
                        pixels[px + py * tileW] = color | 255 * (20 * edgeHits + 20 * centerHits) / 100 << 24;
                    }
                }

                // Alpha processing is on, so the computed top byte makes the tile translucent.
                images[tileCol + tileRow * cols] = Image.createRGBImage(pixels, tileW, tileH, true);
            }
        }

        return images;
    }

    // False when the scaled point falls on the elliptical edge band of the layer
    private static boolean isCellFilled(int x, int y, int w, int h) {
        // Each squared ratio comes out in ten-thousandths, so the sum divided by 10000 is 1 only
        // when the normalised radius squared is at least 1 and below 2. For a 32-pixel layer,
        // (3200, 0) gives 10240000 / 1024 = 10000 and lies on the band, while (1600, 1600) gives
        // 2500 + 2500 = 5000 and does not. Each term is truncated separately before the sum.
        return (x * x / (w * w) + y * y / (h * h)) / 10000 != 1;
    }

    /**
     * Returns a new image built from the mirrored or rotated pixel array; both quarter turns also
     * swap width and height, and any other type recreates the image unchanged.
     */
    private static Image transformImage(Image image, int type) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        if(type == FLIP_HORIZONTAL) {
            for(int row = 0; row < height; ++row) {
                int rowStart = row * width;

                for(int col = 0; col < width >> 1; ++col) {
                    int mirror = width - 1 - col;
                    int tmp = pixels[rowStart + col];
                    pixels[rowStart + col] = pixels[rowStart + mirror];
                    pixels[rowStart + mirror] = tmp;
                }
            }
        } else if(type == FLIP_VERTICAL) {
            for(int col = 0; col < width; ++col) {
                for(int row = 0; row < height >> 1; ++row) {
                    int topStart = row * width;
                    int bottomStart = width * (height - 1 - row);
                    int tmp = pixels[col + topStart];
                    pixels[col + topStart] = pixels[col + bottomStart];
                    pixels[col + bottomStart] = tmp;
                }
            }
        } else if(type == ROTATE_90) {
            // A quarter turn anticlockwise: output row r, column c takes source row c, column
            // width-1-r, so a 3-wide, 2-high image with rows a b c / d e f becomes c f / b e / a
            // d.
            int[] rotated = new int[pixels.length];
            int length = pixels.length;

            for(int idx = 0; idx < length; ++idx) {
                rotated[idx] = pixels[width * (idx % height + 1) - 1 - idx / height];
            }

            int swap = width;
            width = height;
            height = swap;
            pixels = rotated;
        } else if(type == ROTATE_180) {
            int length = pixels.length;
            int half = pixels.length >> 1;

            for(int idx = 0; idx < half; ++idx) {
                int tmp = pixels[length - (idx + 1)];
                pixels[length - (idx + 1)] = pixels[idx];
                pixels[idx] = tmp;
            }
        } else if(type == ROTATE_270) {
            // A quarter turn clockwise: output row r, column c takes source row height-1-c, column
            // r, so a b c / d e f becomes d a / e b / f c.
            int[] rotated = new int[pixels.length];
            int length = pixels.length;

            for(int idx = 0; idx < length; ++idx) {
                rotated[idx] = pixels[width * (height - idx % height) - width + idx / height];
            }

            pixels = rotated;
            int swap = width;
            width = height;
            height = swap;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Applies the transform to the whole layer: tiles move to their mirrored or rotated grid slots
     * and each tile's pixels are transformed too, so a partial edge tile ends up on the opposite
     * edge with its content turned. A single-tile layer only transforms that tile.
     */
    private void applyTransform(int type) {
        if(tiles.length == 1) {
            tiles[0] = transformImage(tiles[0], type);
        } else {
            Image image;
            if(type == FLIP_HORIZONTAL) {
                for(int row = 0; row < rows; ++row) {
                    int rowStart = cols * row;
                    if(this.cols > 1) {
                        for(int col = 0; col < cols >> 1; ++col) {
                            int mirror = cols - 1 - col;
                            image = transformImage(tiles[rowStart + col], FLIP_HORIZONTAL);
                            tiles[rowStart + col] = transformImage(tiles[rowStart + mirror], FLIP_HORIZONTAL);
                            tiles[rowStart + mirror] = image;
                        }
                        // An odd middle column stays in place but is mirrored too.
                        if((cols & 1) == 1) {
                            tiles[rowStart + (cols >> 1)] = transformImage(tiles[rowStart + (cols >> 1)], FLIP_HORIZONTAL);
                        }
                    } else {
                        tiles[rowStart] = transformImage(tiles[rowStart], FLIP_HORIZONTAL);
                    }
                }
            } else if(type == FLIP_VERTICAL) {
                for(int col = 0; col < cols; ++col) {
                    int bottomStart;
                    if(rows > 1) {
                        for(int row = 0; row < rows >> 1; ++row) {
                            int topStart = cols * row;
                            int bottomRow = rows - 1 - row;
                            bottomStart = cols * bottomRow;
                            Image swapped = transformImage(tiles[col + topStart], FLIP_VERTICAL);
                            tiles[col + topStart] = transformImage(tiles[col + bottomStart], FLIP_VERTICAL);
                            tiles[col + bottomStart] = swapped;
                        }
                        // An odd middle row stays in place but is flipped too.
                        if((rows & 1) == 1) {
                            tiles[col + cols * (rows >> 1)] = transformImage(tiles[col + cols * (rows >> 1)], FLIP_VERTICAL);
                        }
                    } else {
                        tiles[col] = transformImage(tiles[col], FLIP_VERTICAL);
                    }
                }
            } else if(type == ROTATE_90) {
                Image[] images = new Image[rows * cols];
                int length = images.length;

                for(int idx = 0; idx < length; ++idx) {
                    // Same index mapping as the pixel quarter turn in transformImage, applied to
                    // tile slots, with rows as the new row length.
                    int col = idx % rows;
                    int row = idx / rows;
                    int src = cols * (col + 1) - 1 - row;
                    images[idx] = transformImage(tiles[src], ROTATE_90);
                }

                tiles = null;
                tiles = images;
                // The grid's dimensions swap, and rows and cols must follow before toLayer or
                // drawTiles reads them.
                int swap = cols;
                cols = rows;
                rows = swap;
            } else if(type == ROTATE_180) {
                int length;
                if((length = tiles.length) > 1) {
                    int half = length >> 1;

                    for(int idx = 0; idx < half; ++idx) {
                        image = transformImage(tiles[length - (idx + 1)], ROTATE_180);
                        tiles[length - (idx + 1)] = null;
                        tiles[length - (idx + 1)] = transformImage(tiles[idx], ROTATE_180);
                        tiles[idx] = null;
                        tiles[idx] = image;
                    }
                    // An odd centre tile stays in place but is rotated too.
                    if((length & 1) == 1) {
                        tiles[half] = transformImage(tiles[half], ROTATE_180);
                    }
                } else {
                    tiles[0] = transformImage(tiles[0], ROTATE_180);
                }
            } else if(type == ROTATE_270) {
                Image[] images = new Image[rows * cols];
                int length = images.length;

                for(int idx = 0; idx < length; ++idx) {
                    int col = idx % rows;
                    int row = idx / rows;
                    int src = cols * (rows - col) - cols + row;
                    images[idx] = transformImage(tiles[src], ROTATE_270);
                }

                tiles = null;
                tiles = images;
                int swap = cols;
                cols = rows;
                rows = swap;
            }

        }
    }

    public final boolean hasContent() {
        return this.tiles != null || this.polygon != null;
    }

    public final void paint(Graphics graphics) {
        drawTiles(graphics);
    }

    private void drawTiles(Graphics graphics) {
        // With no tiles only the triangle is drawn, in polygonColor, and the caller's colour is
        // restored afterwards.
        if(this.tiles == null) {
            if(this.polygon != null) {
                int color = graphics.getColor();
                graphics.setColor(this.polygonColor);
                graphics.fillTriangle(this.polygon[0], this.polygon[1], this.polygon[2], this.polygon[3], this.polygon[4], this.polygon[5]);
                graphics.setColor(color);
            }

        } else if(!this.wrap) {
            // Positions accumulate each tile's actual width, and each row takes its height from
            // its first tile, so narrower edge tiles line up wherever they sit; anchor 0 places a
            // tile by its top-left corner.
            int rowY = 0;

            for(int row = 0; row < this.rows; ++row) {
                int rowStart = row * this.cols;
                int y = this.offsetY + rowY;
                int colX = 0;

                for(int col = 0; col < this.cols; ++col) {
                    int px = this.offsetX + colX;
                    graphics.drawImage(this.tiles[col + rowStart], px, y, 0);
                    colX += this.tiles[col + rowStart].getWidth();
                }

                rowY += this.tiles[rowStart].getHeight();
            }

        } else {
            // Draws the layer four times, mirrored into each quadrant
            int tileW = tileSize;
            int tileH = tileSize;

            int row;
            int col;
            int rowStart;
            int w;
            int xMirror;
            // The first tile of a row goes at the row start and later ones at its width plus
            // tileSize per further column, so a partial tile that a flip moved to the front still
            // lines up.
            for(row = 0; row < this.rows; ++row) {
                rowStart = row * this.cols;
                w = this.tiles[rowStart].getWidth();
                graphics.drawImage(this.tiles[rowStart], this.offsetX, this.offsetY + tileH * row, 0);

                for(col = 0; col < this.cols - 1; ++col) {
                    graphics.drawImage(this.tiles[col + rowStart + 1], this.offsetX + tileW * col + w, this.offsetY + tileH * row, 0);
                }
            }

            // FLIP_HORIZONTAL, ROTATE_180, FLIP_HORIZONTAL, ROTATE_180 draw the original at the
            // offset, a mirror to its left at offsetX - width, a vertical flip above at offsetY -
            // height and a half turn above-left; the last call brings the tiles back to their
            // starting orientation, so every paint in this mode transforms each tile four times.
            applyTransform(FLIP_HORIZONTAL);
            xMirror = this.offsetX - this.width;

            for(row = 0; row < this.rows; ++row) {
                rowStart = row * this.cols;
                w = this.tiles[rowStart].getWidth();
                graphics.drawImage(this.tiles[rowStart], xMirror, this.offsetY + tileH * row, 0);

                for(col = 0; col < this.cols - 1; ++col) {
                    graphics.drawImage(this.tiles[col + rowStart + 1], xMirror + tileW * col + w, this.offsetY + tileH * row, 0);
                }
            }

            applyTransform(ROTATE_180);
            // row is reused from here as the top y of the two upper copies, and col below holds
            // each row's first tile width.
            row = this.offsetY - this.height;

            int mirrorRow;
            for(mirrorRow = 0; mirrorRow < this.rows; ++mirrorRow) {
                rowStart = mirrorRow * this.cols;
                col = this.tiles[rowStart].getWidth();
                graphics.drawImage(this.tiles[rowStart], this.offsetX, row + tileH * mirrorRow, 0);

                for(int col1 = 0; col1 < this.cols - 1; ++col1) {
                    graphics.drawImage(this.tiles[col1 + rowStart + 1], this.offsetX + tileW * col1 + col, row + tileH * mirrorRow, 0);
                }
            }

            applyTransform(FLIP_HORIZONTAL);

            for(mirrorRow = 0; mirrorRow < this.rows; ++mirrorRow) {
                rowStart = mirrorRow * this.cols;
                col = this.tiles[rowStart].getWidth();
                graphics.drawImage(this.tiles[rowStart], xMirror, row + tileH * mirrorRow, 0);

                for(int col1 = 0; col1 < this.cols - 1; ++col1) {
                    graphics.drawImage(this.tiles[col1 + rowStart + 1], xMirror + tileW * col1 + col, row + tileH * mirrorRow, 0);
                }
            }

            applyTransform(ROTATE_180);
        }
    }
}
