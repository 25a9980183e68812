/*
 * Time-based sprite animations, kept by file (.anm3, and .mov3 for movies) and name. A file is
 * read with Resources' little-endian readers:
 *   int32 sheets, then per sheet: string group (.obj), string image
 *   int32 animations, then per animation:
 *     string name
 *     int32 frames, then per frame:
 *       int32 time (ms the frame is shown)
 *       int32 pieces, then per piece: int32 sheet, int32 sprite frame, int32 dx, int32 dy
 *       int32 locators, then per locator: string name, int32 x, int32 y
 *     int32 cues, then per cue: int32 time (ms from the start), string key of string ids
 * Piece and locator positions are taken from the point the animation is drawn at; a flipped
 * animation is mirrored around it. A movie file has cues; an .anm3 file has none.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	/* file name -> Hashtable of its animations by name */
	private static Hashtable files = new Hashtable();
	/* file name -> Integer count of preloads not yet released */
	private static Hashtable references = new Hashtable();
	private static String movie;
	
	public long startTime = -1;
	
	private SpriteSheet[] sheets;
	private int[] times;
	private int[][] pieces;
	private Hashtable[] locators;
	private int[] cueTimes;
	private String[] cueKeys;
	private int clipWidth;
	private int clipHeight;
	
	public static boolean drawAnim(Graphics g, String name, String file, boolean flip, int x, int y, int now, long start, boolean loop, boolean centred) {
		Integer references = (Integer) Animation.references.get(file);
		if (references == null || references.intValue() == 0) preload(file);
		
		Animation a = find(file, name);
		if (start == -1) {
			if (a.startTime < 0) a.startTime = now;
			start = a.startTime;
		}
		
		int time = (int) (now - start);
		if (time < 0) time = 0;
		
		int duration = a.duration();
		boolean ended = !loop && time >= duration;
		if (loop) time %= duration;
		
		int frame = 0;
		while (frame < a.times.length - 1 && time >= a.times[frame]) {
			time -= a.times[frame++];
		}
		
		int[] p = a.pieces[frame];
		int clipX = 0;
		int clipY = 0;
		int clipW = 240;
		int clipH = 320;
		
		if (centred) {
			int left = Integer.MAX_VALUE;
			int top = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			int bottom = Integer.MIN_VALUE;
			for (int i = 0; i < p.length; i += 4) {
				Rect r = a.sheets[p[i]].frames[p[i + 1]];
				left = Math.min(left, p[i + 2]);
				top = Math.min(top, p[i + 3]);
				right = Math.max(right, p[i + 2] + r.width);
				bottom = Math.max(bottom, p[i + 3] + r.height);
			}
			if (p.length > 0) {
				x -= left + right >> 1;
				y -= top + bottom >> 1;
			}
			if (a.clipWidth > 0) {
				clipX = x - (a.clipWidth >> 1);
				clipY = y - (a.clipHeight >> 1);
				clipW = a.clipWidth;
				clipH = a.clipHeight;
			}
		}
		
		for (int i = 0; i < p.length; i += 4) {
			SpriteSheet sheet = a.sheets[p[i]];
			int px = flip ? x - p[i + 2] - sheet.frames[p[i + 1]].width : x + p[i + 2];
			TextRenderer.drawSpriteFrame(g, sheet, p[i + 1], flip, px, y + p[i + 3], clipX, clipY, clipW, clipH);
		}
		
		return ended;
	}
	
	public final int duration() {
		int duration = 0;
		for (int i = 0; i < times.length; i++) duration += times[i];
		
		return duration;
	}
	
	public static Animation find(String file, String name) {
		return (Animation) animations(file).get(name);
	}
	
	public static String basePath() {
		return movie;
	}
	
	/* The x or y of a named point in a frame; 0 where the frame has no such point */
	public static int locate(Animation a, boolean x, int frame, String locator, boolean wrap) {
		frame = wrap ? frame % a.times.length : Math.min(frame, a.times.length - 1);
		int[] point = (int[]) a.locators[frame].get(locator);
		if (point == null) return 0;
		
		return x ? point[0] : point[1];
	}
	
	public static void preload(String file) {
		Integer count = (Integer) references.get(file);
		references.put(file, new Integer(count == null ? 1 : count.intValue() + 1));
		
		SpriteSheet[] sheets = sheetsOf(file);
		for (int i = 0; i < sheets.length; i++) TextRenderer.acquire(sheets[i]);
	}
	
	public static void release(String file) {
		Integer count = (Integer) references.get(file);
		if (count == null || count.intValue() == 0) return;
		
		references.put(file, new Integer(count.intValue() - 1));
		
		SpriteSheet[] sheets = sheetsOf(file);
		for (int i = 0; i < sheets.length; i++) TextRenderer.release(sheets[i]);
	}
	
	public static void releaseAll() {
		Enumeration e = references.keys();
		while (e.hasMoreElements()) {
			String file = (String) e.nextElement();
			while (((Integer) references.get(file)).intValue() > 0) release(file);
		}
		references.clear();
	}
	
	public static void clearAll() {
		files.clear();
		movie = null;
	}
	
	public static void openMovie(String file) {
		preload(file);
		movie = file;
	}
	
	/* Readies a movie's animation to play from its next draw inside a width x height box */
	public static void setup(String name, int width, int height) {
		Animation a = find(movie, name);
		a.startTime = -1;
		a.clipWidth = width;
		a.clipHeight = height;
	}
	
	public static int[] frameTimes(Animation a) {
		return a.cueTimes;
	}
	
	public static String[] frameTexts(Animation a) {
		return a.cueKeys;
	}
	
	private static SpriteSheet[] sheetsOf(String file) {
		Enumeration e = animations(file).elements();
		return e.hasMoreElements() ? ((Animation) e.nextElement()).sheets : new SpriteSheet[0];
	}
	
	private static Hashtable animations(String file) {
		Hashtable animations = (Hashtable) files.get(file);
		if (animations != null) return animations;
		
		animations = new Hashtable();
		try {
			DataInputStream is = Resources.openResource(file);
			
			SpriteSheet[] sheets = new SpriteSheet[Resources.readInt32(is)];
			for (int i = 0; i < sheets.length; i++) {
				String group = Resources.readString(is);
				sheets[i] = TextRenderer.getSprite(group, Resources.readString(is));
			}
			
			int count = Resources.readInt32(is);
			for (int i = 0; i < count; i++) {
				Animation a = new Animation();
				String name = Resources.readString(is);
				a.sheets = sheets;
				
				int frames = Resources.readInt32(is);
				a.times = new int[frames];
				a.pieces = new int[frames][];
				a.locators = new Hashtable[frames];
				for (int f = 0; f < frames; f++) {
					a.times[f] = Resources.readInt32(is);
					a.pieces[f] = new int[Resources.readInt32(is) * 4];
					for (int p = 0; p < a.pieces[f].length; p++) a.pieces[f][p] = Resources.readInt32(is);
					
					int points = Resources.readInt32(is);
					a.locators[f] = new Hashtable(points + 1);
					for (int p = 0; p < points; p++) {
						String locator = Resources.readString(is);
						a.locators[f].put(locator, new int[] { Resources.readInt32(is), Resources.readInt32(is) });
					}
				}
				
				int cues = Resources.readInt32(is);
				a.cueTimes = new int[cues];
				a.cueKeys = new String[cues];
				for (int c = 0; c < cues; c++) {
					a.cueTimes[c] = Resources.readInt32(is);
					a.cueKeys[c] = Resources.readString(is);
				}
				
				animations.put(name, a);
			}
			is.close();
		} catch (IOException e) {
			throw new IllegalArgumentException(file);
		}
		files.put(file, animations);
		
		return animations;
	}
}
