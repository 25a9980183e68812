/*
 * The level's scrolling map: a grid of tiles from one sprite sheet, of which the view shows the
 * part at cameraX, cameraY. A .dmp2 map is read with Resources' little-endian readers:
 *   string group (.obj), string image   the tile sheet
 *   int32 columns, int32 rows, int32 tile width, int32 tile height
 *   columns * rows int32 tile frame indices, row by row
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Camera {
	public static int cameraX;
	public static int cameraY;
	public static int worldWidth;
	public static int worldHeight;
	
	private static SpriteSheet tiles;
	private static int[] cells;
	private static int columns;
	private static int tileWidth;
	private static int tileHeight;
	private static int viewWidth;
	private static int viewHeight;
	
	public static void load(String file) {
		reset();
		try {
			DataInputStream is = Resources.openResource(file);
			String group = Resources.readString(is);
			tiles = TextRenderer.getSprite(group, Resources.readString(is));
			TextRenderer.acquire(tiles);
			
			columns = Resources.readInt32(is);
			int rows = Resources.readInt32(is);
			tileWidth = Resources.readInt32(is);
			tileHeight = Resources.readInt32(is);
			
			cells = new int[columns * rows];
			for (int i = 0; i < cells.length; i++) cells[i] = Resources.readInt32(is);
			is.close();
			
			worldWidth = columns * tileWidth;
			worldHeight = rows * tileHeight;
		} catch (IOException e) {
			throw new IllegalArgumentException(file);
		}
	}
	
	/* The view starts at the map's top left corner */
	public static void start(int now) {
		cameraX = cameraY = 0;
	}
	
	public static void setBounds(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}
	
	public static void setPosition(int x, int y) {
		cameraX = Resources.clamp(x, 0, worldWidth - viewWidth);
		cameraY = Resources.clamp(y, 0, worldHeight - viewHeight);
	}
	
	/* Draws the view with its top left corner at x, y */
	public static void render(Graphics g, int x, int y, int now) {
		int rows = cells.length / columns;
		
		for (int row = cameraY / tileHeight; row < rows && row * tileHeight < cameraY + viewHeight; row++) {
			for (int column = cameraX / tileWidth; column < columns && column * tileWidth < cameraX + viewWidth; column++) {
				TextRenderer.drawSpriteFrame(g, tiles, cells[row * columns + column], false,
						x + column * tileWidth - cameraX, y + row * tileHeight - cameraY, x, y, viewWidth, viewHeight);
			}
		}
	}
	
	public static void reset() {
		if (tiles != null) TextRenderer.release(tiles);
		
		tiles = null;
		cells = null;
		cameraX = cameraY = 0;
	}
}
