/*
 * Loads a tile map and the tilesets it uses from binary data, then draws the part of the map under
 * the view every frame. readMap fills the packed tile grid and a list of packed object entries,
 * loads each referenced tileset through loadTileset (which stores a TileSet and a definition
 * Sprite under the same decimal id key), and then calls loadObjects to turn the packed entries
 * into sprites. render draws the ground either tile by tile or through a wrap-around off-screen
 * buffer that resize allocates. It then draws objects, markers, the player and overlays in a fixed
 * back-to-front order. The static viewX/viewY offset and GameCanvas.visibleDrops are shared state:
 * loadObjects adds to the list and refreshObjects reads it back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one map's grid, tileset caches, object lists and buffer state; reset empties the caches
 * and lists between maps.
 */
public final class TileMap implements AppResources {
	/**
	 * Packed cells indexed [row][col]: bit 31 blocked, bits 28-30 transform, bits 21-27 tile id,
	 * bits 13-20 frame; -1 is an empty cell drawn black, and because -1 also has bit 31 set,
	 * isWalkable reports it as blocked.
	 */
	int[][]              tiles;
	/**
	 * One packed long per placed object, read after the grid; render and loadObjects both decode
	 * it.
	 */
	private long[]       encodedTiles;
	/**
	 * Read as signed bytes in readMap, so each is at most 127.
	 */
	int                  cols, rows;
	/**
	 * cols * tileSize and rows * tileSize; indexAt uses these as the bounds of the map.
	 */
	short                pixelWidth;
	short                pixelHeight;
	private short         tileSize;
	Image                tilesetImage;
	short                spare;
	/**
	 * False means the next buffered render must repaint the whole buffer before scrolling it.
	 */
	boolean              bufferValid = true;
	/**
	 * Keyed by the decimal string of a tileset id; the matching definition is in objectDefs under
	 * the same key.
	 */
	private Hashtable tilesets = new Hashtable();
	/**
	 * Each definition Sprite holds the info bits in spriteImage and the object's width and height
	 * in worldX and worldY.
	 */
	private Hashtable objectDefs = new Hashtable();
	private Hashtable labels = new Hashtable();
	/**
	 * Filled by addStaticObject and drawn after the player, so these sprites appear in front of
	 * it.
	 */
	private Vector staticObjects = new Vector();
	/**
	 * Packed object entries whose tileset is absent; render draws their label animation, if any.
	 */
	private Vector dynamicObjects = new Vector();
	/**
	 * After readMap, each entry whose file loaded is overwritten with -1.
	 */
	private short[] tilesetIds = null;
	boolean              loaded = false;
	/**
	 * Top-left corner of the view in map pixels; static, so every TileMap shares it.
	 */
	static int           viewX, viewY;
	private int viewWidth, viewHeight;
	public String name;
	short                tileCount;
	byte                 mode;
	private GameCanvas canvas;
	private Graphics bufferGraphics;
	private Image bufferImage;
	/**
	 * Tile range the buffer currently holds, used to repaint only the edge that scrolled in.
	 */
	private int cachedX0, cachedX1, cachedY0, cachedY1;
	private int bufferWidth, bufferHeight;
	private Vector extraObjects = new Vector();
	private boolean buffered;
	/**
	 * scale divides by 16, so 16 means one to one; it is also the size of the black square painted
	 * for empty cells.
	 */
	public static byte   unitSize = 16;
	/**
	 * Rebuilt every fourth frame by refreshObjects and kept sorted by worldY.
	 */
	private Vector nearObjects = new Vector();
	private Vector overlayObjects = new Vector();
	/**
	 * Cell indexes (row * cols + col); only the first markerCount entries are drawn.
	 */
	public short[] markerCells;
	String[] markerLabels;
	public byte markerCount;

	public TileMap(int tileSize, GameCanvas canvas) {
		// Stored as a short; every position in this class is a multiple of it.
		this.tileSize = (short)tileSize;
		this.canvas = canvas;
	}

    /**
     * Adds a 16 by 32 sprite only when the animation for spriteId loads, and registers that
     * animation as its label. spriteX holds the cell index, not a pixel. Example: cols 20,
     * tileSize 16, cell 45 gives column 5 and row 2, so the world position is (80, 32).
     */
    final void addStaticObject(int spriteId, int cellIdx, boolean active) {
		ItemData item;
		if((item = GameCanvas.loadAnimation(spriteId)) != null) {
            Sprite sprite = new Sprite();
            sprite.spriteImage = spriteId;
            sprite.spriteX = (short)cellIdx;
            sprite.worldX = (short)(columnOf(cellIdx) * this.tileSize);
            sprite.worldY = (short)(rowOf(cellIdx) * this.tileSize);
            sprite.width = 16;
            sprite.height = 32;
            sprite.active = active;
            this.staticObjects.addElement(sprite);
            this.labels.put("" + spriteId, item);
		}
	}

    /**
     * Clamps to 0 .. cols-1, so a negative cell, whose Java remainder is negative, maps to column
     * 0.
     */
    private int columnOf(int cell) {
		int col;
        if((col = cell % this.cols) <= 0) {
			col = 0;
		}

		if(col >= this.cols - 1) {
			col = this.cols - 1;
		}

		return col;
	}

	/**
	 * Clamps to 0 .. rows-1. Example: cols 10, rows 5, cell 73 gives 7, clamped to the last row 4.
	 */
	private int rowOf(int cell) {
		int row;
        if((row = cell / this.cols) <= 0) {
			row = 0;
		}

		if(row >= this.rows - 1) {
			row = this.rows - 1;
		}

		return row;
	}

	private void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
		// Copies a rectangle of the wrap-around buffer to the screen with no transform; anchor 20
		// is TOP | LEFT.
		GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, this.bufferImage, srcX, srcY, width, height, 0, destX, destY, 20);
	}

    /**
     * Places each marker at the horizontal centre and bottom edge of its tile in screen pixels,
     * adding viewX/viewY back for the world-space hit test. false draws animation 6003, true draws
     * the label text 20 pixels above the tile's top. Example: tileSize 16, cols 10, cell 23, view
     * at origin gives (56, 48).
     */
    public final void drawMarkers(boolean showLabels) {
		for(int i = 0; i < this.markerCount; ++i) {
			int x = this.markerCells[i] % this.cols * this.tileSize - viewX + this.tileSize / 2;
			int y = this.markerCells[i] / this.cols * this.tileSize - viewY + this.tileSize;
            if(GameCanvas.hitTestRect(x - this.tileSize / 2 + viewX, y - this.tileSize / 2 + viewY, this.tileSize, this.tileSize)) {
				if(!showLabels) {
					Effect.draw(GameCanvas.loadAnimation(6003), x, y);
                } else if(this.markerLabels != null) {
					GameCanvas.instance.dataManager.drawText(x, y - this.tileSize - 20, this.markerLabels[i], 17);
				}
			}
		}

	}

	public static short scale(int value) {
		// Example: with unitSize 8, scale(40) is 40 * 8 / 16 = 20; the result is truncated to a
		// short.
		return (short)(value * unitSize / 16);
	}

	/**
	 * Draws nothing until a player exists and visibleDrops is non-empty. Layers are painted back
	 * to front, so moving a step changes what overlaps what.
	 */
	public final void render() {
        if(GameCanvas.animationPlayer != null && GameCanvas.visibleDrops != null && GameCanvas.visibleDrops.size() != 0) {
            if(this.tiles != null) {
                if(!this.buffered) {
					int width = this.viewWidth;
					int height = this.viewHeight;
					GameCanvas.canvasGraphics.setColor(0);
					GameCanvas.canvasGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
					// Covers viewWidth / tileSize + 2 columns so partly visible tiles at both
					// edges are drawn; width 176 with 16-pixel tiles gives 13 columns.
					int firstCol = viewX / this.tileSize;
					int firstRow = viewY / this.tileSize;
                    for(int row = firstRow; row < height / this.tileSize + 2 + firstRow; ++row) {
                        for(int col = firstCol; col < width / this.tileSize + 2 + firstCol; ++col) {
                            if(col >= 0 && row >= 0 && row < this.rows && col < this.cols) {
								int x = col * this.tileSize - viewX;
								int y = row * this.tileSize - viewY;
								Graphics graphics = GameCanvas.canvasGraphics;
								int tile = this.tiles[row][col];
                                if(tile == -1) {
									graphics.setColor(0);
									graphics.fillRect(x, y, unitSize, unitSize);
                                } else {
									// Unpacks the tile id, frame and transform fields of the cell,
									// in that argument order.
									this.drawTile(graphics, tile >> 21 & 127, x, y, tile >> 13 & 255, tile >> 28 & 7);
								}
							}
						}
					}
                } else {
                    int firstCol = viewX / this.tileSize;
                    // The last visible column; with width 176 and tiles of 16, firstCol 4 gives
                    // lastCol 4 + 11 + 1 = 16.
                    int lastCol = firstCol + this.viewWidth / this.tileSize + 1;
                    int firstRow = viewY / this.tileSize;
                    int lastRow = firstRow + this.viewHeight / this.tileSize + 1;
                    // A full repaint also resets the cached range, so the scroll checks below find
                    // nothing to do that frame.
                    if(!this.bufferValid) {
						this.redrawBuffer(firstCol, firstRow, lastCol, lastRow);
						this.cachedX0 = firstCol;
						this.cachedY0 = firstRow;
						this.cachedX1 = lastCol;
						this.cachedY1 = lastRow;
						this.bufferValid = true;
					}

                    // redraw only the columns that scrolled into view
                    if(this.cachedX0 != firstCol) {
						int from;
						int to;
                        // Scrolling right repaints from the old last column onward; redrawBuffer
                        // starts one column before its argument, so cachedX0 3, cachedX1 14,
                        // firstCol 4, lastCol 15 repaints columns 14 and 15.
                        if(this.cachedX0 < firstCol) {
							from = this.cachedX1 + 1;
							to = lastCol;
                        } else {
							from = firstCol;
							to = this.cachedX0 - 1;
						}

						this.redrawBuffer(from, firstRow, to, lastRow);
						this.cachedX0 = firstCol;
						this.cachedX1 = lastCol;
					}

                    // redraw only the rows that scrolled into view
                    if(this.cachedY0 != firstRow) {
						int from;
						int to;
                        // Works like the column case: moving down repaints the rows after the old
                        // last row, moving up the rows before the old first row.
                        if(this.cachedY0 < firstRow) {
							from = this.cachedY1 + 1;
							to = lastRow;
                        } else {
							from = firstRow;
							to = this.cachedY0 - 1;
						}

						this.redrawBuffer(firstCol, from, lastCol, to);
						this.cachedY0 = firstRow;
						this.cachedY1 = lastRow;
					}

					// Buffer positions of the view's corners. Example: bufferWidth 208, viewWidth
					// 176, viewX 300 gives srcX 92 and endX 60, so endX is not above srcX and the
					// view wraps horizontally.
					int srcX = viewX % this.bufferWidth;
					int srcY = viewY % this.bufferHeight;
					int endX = (viewX + this.viewWidth) % this.bufferWidth;
					int endY = (viewY + this.viewHeight) % this.bufferHeight;
					this.canvas.trace("\u041f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043f\u043e\u043b\u043e\u0442\u043d\u043e...");
                    // the buffer wraps around, so the view may need up to four pieces
                    if(endX > srcX) {
                        if(endY > srcY) {
							this.drawRegion(srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
                        } else {
							this.drawRegion(srcX, srcY, this.viewWidth, this.viewHeight - endY, 0, 0);
							this.drawRegion(srcX, 0, this.viewWidth, endY, 0, this.viewHeight - endY);
						}
                    } else if(endY > srcY) {
						// Continuing the example: 116 pixels from x 92 to the buffer's right edge
						// fill the left side, then 60 pixels from x 0 fill the rest at destination
						// 116.
						this.drawRegion(srcX, srcY, this.viewWidth - endX, this.viewHeight, 0, 0);
						this.drawRegion(0, srcY, endX, this.viewHeight, this.viewWidth - endX, 0);
                    } else {
						this.drawRegion(srcX, srcY, this.viewWidth - endX, this.viewHeight - endY, 0, 0);
						this.drawRegion(srcX, 0, this.viewWidth - endX, endY, 0, this.viewHeight - endY);
						this.drawRegion(0, srcY, endX, this.viewHeight - endY, this.viewWidth - endX, 0);
						this.drawRegion(0, 0, endX, endY, this.viewWidth - endX, this.viewHeight - endY);
					}
				}
			}

            GameCanvas.instance.trace("\u0413\u043e\u0442\u043e\u0432\u043e\u0439 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u0438");
            // Only entries with a definition are drawn, and each is bottom-aligned to the bottom
            // of its cell (row + 1).
            if(this.encodedTiles != null) {
                for(int i = 0; i < this.encodedTiles.length; ++i) {
					// bits 0-11 tile id, 12-14 transform, 15-27 cell index
					long encoded = this.encodedTiles[i];
					int tileId = (int)(encoded & 4095L);
					int transform = (int)(encoded >> 12 & 7L);
					int cell = (int)(encoded >> 15 & 8191L);
					String key = "" + tileId;
					Sprite def;
                    if(this.objectDefs != null && this.objectDefs.containsKey(key) && (def = (Sprite)this.objectDefs.get(key)) != null) {
						int col = this.columnOf(cell);
						int row = this.rowOf(cell) + 1;
						int width = def.worldX;
						int height = def.worldY;
                        // A negative size is shifted by 256, so a stored -56 becomes 200.
                        if(width < 0) {
							width += 256;
						}

                        if(height < 0) {
							height += 256;
						}

						int x = col * this.tileSize - viewX;
						int y = row * this.tileSize - height - viewY;
                        // Culls with a 5-pixel margin on each side and leaves the bottom 40 pixels
                        // of the view uncovered.
                        if(x + width - 5 > 0 && x + 5 < this.viewWidth && y + height - 5 > 0 && y + 5 < this.viewHeight - 40) {
							this.drawTile(GameCanvas.canvasGraphics, tileId, x, y, 0, transform);
						}
					}
				}

				GameCanvas.instance.trace("---" + this.encodedTiles.length + "\u041d\u0430 \u043f\u0435\u0440\u0435\u0434\u043d\u0435\u043c \u043f\u043b\u0430\u043d\u0435 \u0441\u043b\u043e\u0439");
			}

            if(!this.dynamicObjects.isEmpty()) {
                for(int i = 0; i < this.dynamicObjects.size(); ++i) {
					Sprite sprite = (Sprite)this.dynamicObjects.elementAt(i);
					// Passes spriteX as the frame; loadObjects stored the entry's transform bits
					// there.
					this.drawLabel(sprite, sprite.worldX - viewX, sprite.worldY - viewY, sprite.spriteX);
				}
			}

            GameCanvas.instance.trace("\u0414\u0438\u043d\u0430\u043c\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0441\u043b\u043e\u0439");
			this.drawMarkers(false);
			GameCanvas.instance.trace("\u041f\u043e\u0441\u043b\u0435 \u0440\u0438\u0441\u043e\u0432\u0430\u043d\u0438\u044f \u043e\u0431\u044a\u0435\u043a\u0442\u0430");
			this.drawDebugGrid();
            GameCanvas.animationPlayer.draw();
			// Rebuilds and updates the near objects after the player is drawn, so they paint over
			// it.
			this.refreshObjects();
            if(!this.staticObjects.isEmpty()) {
                for(int i = 0; i < this.staticObjects.size(); ++i) {
					Sprite sprite = (Sprite)this.staticObjects.elementAt(i);
					this.drawLabel(sprite, sprite.worldX - viewX, sprite.worldY - viewY, 0);
				}
			}

			Sprite overlay;
            // Overlay sprites update last, on top of everything else from this map.
            for(int i = 0; i < this.overlayObjects.size(); ++i) {
                if((overlay = (Sprite)this.overlayObjects.elementAt(i)) != null) {
					overlay.update();
				}
			}

			GameCanvas.instance.trace(this.nearObjects.size() + "," + this.overlayObjects.size() + "," + this.staticObjects.size() + "," + this.dynamicObjects.size() + "\u041f\u043e\u0441\u043b\u0435 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0438");
			// Runs after all drawing so each sprite's onActive sees this frame's view.
			this.updateVisibility();
			GameCanvas.instance.dataManager.paint();
			GameCanvas.instance.trace("\u041f\u043e\u0441\u043b\u0435 \u0442\u043e\u0433\u043e, \u043a\u0430\u043a \u043d\u0430 \u043f\u0435\u0440\u0435\u0434\u043d\u0435\u043c\n\u043f\u043b\u0430\u043d\u0435 \u0441\u043b\u043e\u0439");
		}

	}

    /**
     * Returns without drawing unless both a definition and a TileSet exist for tileId. Kind 0
     * draws one tileSize square from the image chosen by frame; kind 1 draws nothing; kinds 2 and
     * 3 use frame 0 for the upper layer and frame 1 for the base.
     */
    public final void drawTile(Graphics graphics, int tileId, int x, int y, int frame, int transform) {
		System.currentTimeMillis();
		String key = "" + tileId;
		Sprite def = (Sprite)this.objectDefs.get(key);
		Object tileset = this.tilesets.get(key);
        if(def == null || tileset == null) {
			return;
		}

		int info = def.spriteImage;
		short width = def.worldX;
		short height = def.worldY;
		// Bits 3-10 of the info word; for info 81 (binary 1010001) this gives 10, and kindOf gives
		// kind 2.
		int baseOffset = info >> 3 & 255;
		int playerX = 0;
		int playerY = 0;
		if(GameCanvas.animationPlayer != null) {
			playerX = GameCanvas.animationPlayer.worldX - viewX;
			playerY = GameCanvas.animationPlayer.worldY - viewY;
		}

		TileSet set = (TileSet)tileset;
        switch(kindOf(info)) {
		case 0:
			Image image;
			if((image = set.getImage(frame)) != null) {
				GraphicsUtil.drawRegion(graphics, image, 0, 0, this.tileSize, this.tileSize, transform, x, y, 20);
			}
            break;
		case 1:
            return;
		case 2:
		case 3:
            switch(frame) {
			case 0:
				Image layer;
                // With more than one image, image 1 is the upper layer, shifted down by height -
                // baseOffset; otherwise image 0 is drawn at the cell's position.
                if((layer = set.getImageCount() > 1 ? set.getImage(1) : set.getImage(0)) != null) {
					int offset = set.getImageCount() > 1 ? height - baseOffset : 0;
					GraphicsUtil.drawRegion(graphics, layer, 0, 0, layer.getWidth(), layer.getHeight(), transform, x, y + offset, 20);
				}
                break;
			case 1:
                // Only objects with a non-zero base offset draw a base; the visibility test only
                // runs while the player is within the object's larger dimension.
                if(baseOffset > 0) {
					Image base = set.getImage(0);
					GraphicsUtil.drawRegion(graphics, base, 0, 0, base.getWidth(), base.getHeight(), transform, x, y, 20);
                    // the player is drawn hidden while standing behind this object
                    if(GameCanvas.animationPlayer != null && Utils.distance(x, y, playerX, playerY) <= (width > height ? width : height)) {
						GameCanvas.animationPlayer.visible = !Geometry.contains(playerX, playerY, x, y, width, height);
                    }
                    return;
                }
                break;
            default:
                break;
			}
            return;
        default:
            break;
		}
	}

    /**
     * Draws the sprite's label animation horizontally centred on it and 14 pixels above, only when
     * the sprite passes the world-space hitTestRect check.
     */
    private void drawLabel(Sprite sprite, int x, int y, int frame) {
		String key = "" + sprite.spriteImage;
        if(this.labels.containsKey(key)) {
			int labelX = x + sprite.width / 2;
			int labelY = y - 14;
			short width = sprite.width;
			short height = sprite.height;
            if(GameCanvas.hitTestRect(sprite.worldX + width / 2 - 1, sprite.worldY - 14, width, height)) {
				Effect.drawFrame((ItemData)this.labels.get("" + sprite.spriteImage), labelX, labelY, frame);
			}
		}

	}

    /**
     * Returns a 1-based cell index, or 0 when the point is outside the map. Example: size 16, cols
     * 20, point (35, 20) gives 1 * 20 + 2 + 1 = 23.
     */
    public final int indexAt(int x, int y, int size) {
        return x >= 0 && x < this.pixelWidth && y >= 0 && y < this.pixelHeight ? y / size * this.cols + x / size + 1 : 0;
	}

    // bit 0 clear: plain tile; bit 1: 1; bit 2: palette-swapped copy; otherwise layered object
    private int kindOf(int info) {
		boolean plain = (info & 1) != 1;
		boolean empty = (info >> 1 & 1) == 1;
		boolean recolored = (info >> 2 & 1) == 1;
        // Examples: info 6 has bit 0 clear, giving 0; info 3 gives 1; info 5 gives 3; info 1 gives
        // 2.
        return plain ? 0 : (empty ? 1 : (recolored ? 3 : 2));
	}

    /**
     * Resets the view to the origin and drops the old buffer. With useBuffer it allocates one
     * wider than the view by up to two tiles and marks it for a full repaint. Must be called
     * before a buffered render, since render divides by the buffer size.
     */
    public final void resize(int width, int height, boolean useBuffer) {
		this.viewWidth = width;
		this.viewHeight = height;
		this.buffered = useBuffer;
		// The old image is released and System.gc runs before the new one is allocated, so both
		// are not held at once.
		this.bufferHeight = this.bufferWidth = 0;
		this.bufferImage = null;
		this.bufferGraphics = null;
		this.bufferValid = true;
		viewY = viewX = 0;
		System.gc();

        if(useBuffer) {
			// Rounds up to whole tiles and adds one more: width 176 with tiles of 16 gives (176 +
			// 31) / 16 = 12, so 12 * 16 + 16 = 208.
			this.bufferWidth = (width + 2 * this.tileSize - 1) / this.tileSize * this.tileSize + this.tileSize;
			this.bufferHeight = (height + 2 * this.tileSize - 1) / this.tileSize * this.tileSize + this.tileSize;
			this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
			this.bufferGraphics = this.bufferImage.getGraphics();
			this.bufferValid = false;
		}

	}

    /**
     * Takes column then row but indexes [row][col]; both must lie inside the grid.
     */
    public final boolean isWalkable(int col, int row) {
		// the top bit of a tile marks it as blocked
		return (this.tiles[row][col] >> 31 & 1) != 1;
	}

    /**
     * Turns each packed entry into a sprite named "_TS_" plus the raw value, bottom-aligned to its
     * cell. Entries with a tileset go to GameCanvas.visibleDrops unless that TileSet has exactly
     * one image; entries with none go to dynamicObjects. Must run after the tilesets and
     * definitions are loaded.
     */
    public final void loadObjects() {
        for(int counter = 0; counter < this.encodedTiles.length; counter++) {
            Sprite sprite = new Sprite();
            long encoded = this.encodedTiles[counter];
            sprite.spriteName = "_TS_" + encoded;
            int spriteImageId = (int)encoded & 4095;
            sprite.spriteImage = spriteImageId;
            // Holds the transform bits; render passes this value on as the frame.
            sprite.spriteX = (byte)(int)(encoded >> 12 & 7L);
            int cell = (int)(encoded >> 15 & 8191L);
            Sprite objectDef = (Sprite)this.objectDefs.get("" + spriteImageId);
            sprite.active = objectDef != null;
            Object tileset = this.tilesets.get("" + spriteImageId);
            short col = (short)this.columnOf(cell);
            short row = (short)(this.rowOf(cell) + 1);
            sprite.worldX = (short)(col * this.tileSize);
            sprite.worldY = (short)(row * this.tileSize);
            if(objectDef != null) {
                // Sprites without a definition keep the Sprite defaults for size and are marked
                // inactive.
                sprite.width = objectDef.worldX;
                sprite.height = objectDef.worldY;
            }

            if(tileset != null) {
                if(!(tileset instanceof TileSet) || ((TileSet)tileset).getImageCount() != 1) {
                    GameCanvas.visibleDrops.addElement(sprite);
                }
            } else {
                this.dynamicObjects.addElement(sprite);
            }
        }

	}

    /**
     * Ignores null or empty data and an empty folder. A read error is swallowed, so a bad file
     * leaves the map partly loaded with no error reported.
     */
    public final void loadFromBytes(byte[] data, String folder) {
        if(data != null && data.length != 0 && folder != null && !folder.equals("")) {
			ByteArrayInputStream input = null;
			DataInputStream stream = null;
			try {
				input = new ByteArrayInputStream(data);
				stream = new DataInputStream(input);
				this.readMap(stream, folder);
            } catch(Exception e) {
            } finally {
                try {
					stream.close();
					input.close();
                } catch(Exception e) {
				}
			}
		}
	}

    /**
     * Reads: a byte count of tileset ids (shorts); a byte count of frame sets, each a set id byte,
     * a length byte and that many frame bytes; cols and rows bytes; rows * cols grid ints; a short
     * count of packed longs. A read failure is swallowed and loading goes on with the fields read
     * so far.
     */
    private void readMap(DataInputStream stream, String folder) {
		byte[][] frames = null;
		byte[] frameSetIds = null;
        try {
			// A count read as a negative byte makes the loop read no ids.
			byte count = stream.readByte();
			Vector ids = new Vector();
            for(int i = 0; i < count; ++i) {
				short id = stream.readShort();
                ids.addElement(new Integer(id));
			}

			this.tilesetIds = new short[ids.size()];
            for(int i = 0; i < this.tilesetIds.length; ++i) {
				this.tilesetIds[i] = ((Integer)ids.elementAt(i)).shortValue();
			}

			frames = new byte[stream.readByte()][];
			frameSetIds = new byte[frames.length];
            for(int i = 0; i < frames.length; ++i) {
				frameSetIds[i] = stream.readByte();
				frames[i] = new byte[stream.readByte()];
                for(int j = 0; j < frames[i].length; ++j) {
					frames[i][j] = stream.readByte();
				}
			}

			this.cols = stream.readByte();
			this.rows = stream.readByte();
			this.pixelWidth = (short)(this.cols * this.tileSize);
			this.pixelHeight = (short)(this.rows * this.tileSize);
			this.tiles = new int[this.rows][this.cols];

            for(int row = 0; row < this.rows; ++row) {
                for(int col = 0; col < this.cols; ++col) {
					this.tiles[row][col] = stream.readInt();
				}
			}

            this.encodedTiles = new long[stream.readShort()];

            for(int i = 0; i < this.encodedTiles.length; ++i) {
				this.encodedTiles[i] = stream.readLong();
            }
        } catch(Exception e) {
        } finally {
            try {
				stream.close();
            } catch(Exception e) {
			}
		}

		// Each tileset comes from folder/id.bin and needs more than one byte; shorter or missing
		// files are skipped and keep their id.
		this.tilesets.clear();

        for(int i = 0; i < this.tilesetIds.length; ++i) {
			short id = this.tilesetIds[i];
			byte[] data;
            if((data = Utils.loadBytes(folder + "/" + id + ".bin")) != null && data.length > 1) {
				String key = "" + this.tilesetIds[i];
				TileSet tileset = this.loadTileset(key, data);
				ItemData item;
				// When an animation exists for the id, the TileSet is dropped from tilesets while
				// its definition stays, so drawTile skips it and the animation is used as a label.
				if((item = GameCanvas.loadAnimation(id)) != null) {
					this.tilesets.remove(key);
					this.labels.put("" + id, item);
				}

                // Prepares every frame listed for a frame set whose id matches this tileset.
                for(int j = 0; j < frameSetIds.length; ++j) {
					if(this.tilesetIds[i] == frameSetIds[j] && tileset != null) {
                        for(int k = 0; k < frames[j].length; ++k) {
							tileset.prepareFrame(frames[j][k], null);
						}
					}
				}

				this.tilesetIds[i] = -1;
			}
		}

		// Comes after the tileset loop because loadObjects reads tilesets and objectDefs.
		this.loadObjects();
        if(this.buffered) {
			this.bufferValid = false;
		}

	}

    /**
     * Returns false and raises event 2 with mapId when the map file is absent; a file that exists
     * but fails to parse still returns true.
     */
    public final boolean loadMap(LoadCallback callback, int mapId, String mapFolder, String tilesetFolder) {
		byte[] data;
        if((data = Utils.loadBytes(mapFolder + "/" + mapId + ".bin")) != null) {
			this.loadFromBytes(data, tilesetFolder);
            return true;
        } else {
			callback.onEvent(2, mapId);
            return false;
		}
	}

	/**
	 * Reads an info int, width and height shorts, then a byte count of palettes, each a byte
	 * length followed by that many ints; the rest depends on kindOf(info). On any error it returns
	 * null and stores nothing.
	 */
	public final TileSet loadTileset(String key, byte[] bytes) {
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(input);
		Sprite def = new Sprite();
		TileSet tileset = new TileSet();

        try {
			def.spriteImage = stream.readInt();
			short width = def.worldX = stream.readShort();
			short height = def.worldY = stream.readShort();
			int[][] palettes = new int[stream.readByte()][];

            for(int i = 0; i < palettes.length; ++i) {
                palettes[i] = new int[stream.readByte()];

                for(int j = 0; j < palettes[i].length; ++j) {
					palettes[i][j] = stream.readInt();
				}
			}

            switch(this.kindOf(def.spriteImage)) {
			case 0:
				tileset.load(stream);
				// Plain tilesets are cut into tileSize squares, which drawTile later picks by
				// frame.
				tileset.split(tileset.getImage(0), this.tileSize);
                break;
			case 2:
				tileset.load(stream);
                break;
			case 3: {
				// recolor an already loaded tileset through a palette
				short baseId = stream.readShort();
				// The stored byte is incremented here and again when indexing, so a stored 0
				// selects palettes[2]; each pixel is matched against palettes[0] and replaced by
				// the colour at the same index.
				byte paletteIndex = (byte)(stream.readByte() + 1);
				// The base tileset must already be in tilesets, so it has to appear earlier in the
				// map's id list.
				Image base = ((TileSet)this.tilesets.get("" + baseId)).getImage(0);
				int[] pixels = new int[width * height];
				base.getRGB(pixels, 0, width, 0, 0, width, height);

                for(int i = 0; i < pixels.length; ++i) {
					int colorIndex = Geometry.indexOf(pixels[i], palettes[0]);
					pixels[i] = palettes[paletteIndex + 1][colorIndex];
				}

				Image[] images;
				(images = new Image[1])[0] = Image.createRGBImage(pixels, width, height, true);
				tileset.setImages(images);
                break;
			}
            default:
                break;
            }

			// Both entries share one key, which drawTile and loadObjects rely on.
			this.tilesets.put(key, tileset);
			this.objectDefs.put(key, def);
			new StringBuffer().append("\u52a0\u8f7d\u56fe\u7d20, setId=").append(def.spriteImage >> 11 & 511).append(", \u6570\u636e\u957f\u5ea6=").append(bytes.length).toString();
			GameCanvas.onIdle();
            return tileset;
        } catch(Exception e) {
			new StringBuffer().append("error tilesetid=").append(key).toString();
			GameCanvas.onIdle();
            return null;
        } finally {
            try {
				stream.close();
				input.close();
            } catch(Exception e) {
			}
		}
	}

    // the buffer wraps around, so positions are taken modulo its size
    private void redrawBuffer(int col0, int row0, int col1, int row1) {
		// For row0 0 this is -16 % bufferHeight = -16; row -1 is outside the map, so nothing is
		// drawn and the next row starts at 0.
		int bufferY = ((row0 - 1) * this.tileSize) % this.bufferHeight;

        for(int row = row0 - 1; row <= row1; ++row) {
			int bufferX = ((col0 - 1) * this.tileSize) % this.bufferWidth;

            for(int col = col0 - 1; col <= col1; ++col) {
				short cell;
                if((cell = (short)(col >= 0 && col < this.cols && row >= 0 && row < this.rows ? row * this.rows + col : -1)) != -1) {
					int tile = this.tiles[row][col];
                    if(tile == -1) {
						this.bufferGraphics.setColor(0);
						this.bufferGraphics.fillRect(bufferX, bufferY, unitSize, unitSize);
                    } else {
						this.drawTile(this.bufferGraphics, tile >> 21 & 127, bufferX, bufferY, tile >> 13 & 255, tile >> 28 & 7);
					}
				}

				bufferX = (bufferX + this.tileSize) % this.bufferWidth;
			}

			bufferY = (bufferY + this.tileSize) % this.bufferHeight;
		}

	}

	/**
	 * When Hero.showPath is set, marks each visible cell on the player's path, stored as [col,
	 * row] pairs, with a red 3 by 3 dot at its centre.
	 */
	private void drawDebugGrid() {
		int width = this.viewWidth;
		int height = this.viewHeight;
		int firstCol = viewX / this.tileSize;
		int firstRow = viewY / this.tileSize;
        for(int row = firstRow; row < height / this.tileSize + 2 + firstRow; ++row) {
            for(int col = firstCol; col < width / this.tileSize + 2 + firstCol; ++col) {
                if(col >= 0 && row >= 0 && row < this.rows && col < this.cols) {
					int x = col * this.tileSize - viewX;
					int y = row * this.tileSize - viewY;
                    if(GameCanvas.animationPlayer != null && Hero.showPath && GameCanvas.animationPlayer.path != null) {
						GameCanvas.canvasGraphics.setColor(16711680);

                        for(int i = 0; i < GameCanvas.animationPlayer.path.length; ++i) {
                            if(GameCanvas.animationPlayer.path[i][0] == col && GameCanvas.animationPlayer.path[i][1] == row) {
								GameCanvas.canvasGraphics.fillRect(x + this.tileSize / 2 - 1, y + this.tileSize / 2 - 1, 3, 3);
                                break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Gives each near and overlay sprite the result of the hitTestRect check on its world
	 * rectangle through onActive.
	 */
	private void updateVisibility() {
        for(int i = 0; i < this.nearObjects.size(); ++i) {
			boolean visible = true;
			Sprite sprite = (Sprite)this.nearObjects.elementAt(i);
            if(!GameCanvas.hitTestRect(sprite.worldX, sprite.worldY, sprite.width, sprite.height)) {
				visible = false;
			}

			sprite.onActive(visible);
		}

        for(int i = 0; i < this.overlayObjects.size(); ++i) {
			boolean visible = true;
			Sprite sprite = (Sprite)this.overlayObjects.elementAt(i);
            if(!GameCanvas.hitTestRect(sprite.worldX, sprite.worldY, sprite.width, sprite.height)) {
				visible = false;
			}

			sprite.onActive(visible);
		}

	}

	/**
	 * Empties the caches and object lists but keeps the grid and packed entries; the buffer is
	 * blacked out only over a view-sized area at its top-left.
	 */
	public final void reset() {
		this.objectDefs.clear();
		this.extraObjects.removeAllElements();
		this.labels.clear();
		this.staticObjects.removeAllElements();
		this.dynamicObjects.removeAllElements();
		this.tilesets.clear();
		this.nearObjects.removeAllElements();
		this.overlayObjects.removeAllElements();
		this.canvas.noticeLines = null;
        if(this.buffered && this.bufferGraphics != null) {
			this.bufferGraphics.setColor(0);
			this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
		}

	}

	private void refreshObjects() {
        // The lists are rebuilt every fourth frame; in between, the previous lists are reused.
        if(GameCanvas.frameCounter % 4 == 0) {
			this.nearObjects.removeAllElements();
			this.overlayObjects.removeAllElements();

            for(int i = 0; i < GameCanvas.visibleDrops.size(); ++i) {
				Sprite sprite = (Sprite)GameCanvas.visibleDrops.elementAt(i);
				int width = sprite.width < 0 ? sprite.width + 256 : (int)sprite.width;
				int height = sprite.height < 0 ? sprite.height + 256 : (int)sprite.height;

                // The hit test's x is shifted right by half the width, and sizes below zero are
                // shifted by 256 as in render.
                if(GameCanvas.hitTestRect(sprite.worldX + width / 2, sprite.worldY, width, height)) {
                    if(sprite instanceof Actor && ((Actor)sprite).hasFlag(10)) {
						this.overlayObjects.addElement(sprite);
                    } else {
						// keep near objects sorted by their y position
						int low = 0;
						int high = this.nearObjects.size() - 1;
						int position = 0;

                        // Finds the first position whose y is not below the new sprite's. Example:
                        // ys 10, 20, 30 and a new 20 give position 1, so it goes before the
                        // existing 20.
                        while(low <= high) {
							int mid = low + (high - low) / 2;
							Sprite other;
                            if((other = (Sprite)this.nearObjects.elementAt(mid)).worldY < sprite.worldY) {
								position = low = mid + 1;
								continue;
							}
							high = mid - 1;
						}

						this.nearObjects.insertElementAt(sprite, position);
					}
				}
			}
		}

        for(int i = 0; i < this.nearObjects.size(); ++i) {
			try {
				Sprite sprite;
                // Map-object sprites named "_TS_" update even when off screen; an exception from
                // one sprite is swallowed so the rest still update.
                if((sprite = (Sprite)this.nearObjects.elementAt(i)) != null && (sprite.spriteName.startsWith("_TS_") || GameCanvas.hitTestRect(sprite.worldX, sprite.worldY, sprite.width, sprite.height))) {
					sprite.update();
				}
            } catch(Exception e) {
			}
		}

	}

    // the map's name as an image (the map header), shown under the minimap
    Image banner;
    // false while the world data of a new map is read
    boolean ready;
}
