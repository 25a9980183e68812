/*
 * A looping selector that shows one label at a time on a tiled plate, each label paired with a
 * returned value. step changes the selection and starts a slide of ANIM_TIME, measured in the
 * units of the time argument. paint draws the background bar and plate, offset while the slide
 * runs, and ends the slide once it has run out. The sprite sheet and the bar measures are static,
 * so loadResources must run before any widget is built, and the most recently built widget's width
 * sets the layout for all widgets.
 */
import javax.microedition.lcdui.Graphics;

public final class SliderWidget {
	private static final int ANIM_TIME = 400;
	
	private static int barWidth;
	private static int barHeight;
	
	/**
	 * Width of the plate: end caps plus whole middle tiles, computed in the constructor.
	 */
	private static int sliderLength;
	private int textOffset;
	
	private String[] labels;
	private int[] values;
	public int id;
	private int index;
	private int prevIndex;
	private int fontId;
	
	private int animStart;
	private boolean reverse;
	
	private static SpriteSheet sprites;
	
	/**
	 * Copies labels and values so later changes by the caller do not affect the widget. labels and
	 * values are indexed together and must be the same length.
	 */
	public SliderWidget(int id, String[] labels, int[] values, int width, int fontId) {
		this.labels = new String[labels.length];
		System.arraycopy(labels, 0, this.labels, 0, labels.length);
		
		this.values = new int[values.length];
		System.arraycopy(values, 0, this.values, 0, values.length);
		
		this.id = id;
		barWidth = width;
		// Removes a 10-pixel margin and an end cap on each side, rounds down to whole middle
		// tiles, then adds both caps back. With width 200, cap 8 and tile 6: (200 - 36) / 6 = 27
		// tiles, giving 162 + 16 = 178.
		sliderLength = ((barWidth - ((10 + sprites.frames[63].width) << 1)) / sprites.frames[55].width) * sprites.frames[55].width + (sprites.frames[63].width << 1);
		this.fontId = fontId;
		
		barHeight = sprites.frames[42].height >> 1;
		textOffset = (sprites.frames[42].height - TextRenderer.getLineHeight(this.fontId)) >> 1;
		
		animStart = -1;
	}
	
	public final void paint(Graphics graphics, int x, int y, int time) {
		int i;
		
		for(i = 0; i <= barWidth; i += sprites.frames[42].width) {
			TextRenderer.drawSprite(graphics, sprites, 42, false, x + i, y);
		}
		
		for(i = 0; i <= barWidth; i += sprites.frames[1].width) {
			TextRenderer.drawSprite(graphics, sprites, 1, false, x + i, y);
			TextRenderer.drawSprite(graphics, sprites, 1, false, x + i, y + sprites.frames[42].height - sprites.frames[1].height);
		}
		
		i = x + ((barWidth - sliderLength) >> 1);
		// Half of the slide moves the plate away by up to barMiddle while it still shows the
		// previous label. The other half starts it at minus barMiddle and brings it to 0 with the
		// new label, so the two halves enter from opposite sides.
		int barMiddle = barWidth * 3 >> 1;
		
		int idx = index;
		// Painting is what ends a slide, so a widget that is not painted stays locked against
		// step.
		if(animStart >= 0 && time - animStart > ANIM_TIME) animStart = -1;
		if(animStart >= 0) {
			int abMove = MathUtil.percentOf(barMiddle << 1, MathUtil.ratio(time - animStart, ANIM_TIME));
			int dir = reverse ? -1 : 1;
			
			if(abMove > barMiddle) i += dir * (abMove - (barMiddle << 1));
			else {
				i += dir * abMove;
				idx = prevIndex;
			}
		}
		
		int top = y;
		y += barHeight + 2;
				
		TextRenderer.drawSprite(graphics, sprites, 63, false, i, y);
		TextRenderer.drawSprite(graphics, sprites, 67, false, i, y - sprites.frames[67].height);
		TextRenderer.drawSprite(graphics, sprites, 60, false, i + sliderLength - sprites.frames[60].width, y);
		TextRenderer.drawSprite(graphics, sprites, 64, false, i + sliderLength - sprites.frames[64].width, y - sprites.frames[64].height);
		
		// Middle tiles cycle through frames 55, 57 and 58 so the plate is not one repeated tile.
		int sprite = 55;
		for(int e = sprites.frames[63].width; e <= sliderLength - (sprites.frames[60].width << 1); e += sprites.frames[55].width) {
			TextRenderer.drawSprite(graphics, sprites, sprite, false, i + e, y);
			TextRenderer.drawSprite(graphics, sprites, 54, false, i + e, y - sprites.frames[54].height);
			
			if(sprite == 55) sprite = 57;
			else if(sprite == 57) sprite = 58;
			else sprite = 55;
		}
		
		TextRenderer.drawSprite(graphics, sprites, 11, false, i + (15 - sprites.frames[11].width >> 1), y - (sprites.frames[11].height >> 1) - 3);
		TextRenderer.drawSprite(graphics, sprites, 11, false, i + sliderLength - 15 + (15 - sprites.frames[11].width >> 1), y - (sprites.frames[11].height >> 1) - 3);
		TextRenderer.drawSprite(graphics, sprites, 37, false, i + 15, y - (sprites.frames[37].height >> 1) - 3);
		TextRenderer.drawSprite(graphics, sprites, 37, true, i + sliderLength - 15 - sprites.frames[37].width, y - (sprites.frames[37].height >> 1) - 3);
		
		int textWidth = sliderLength - ((sprites.frames[37].width + 15 + 1) << 1);
		int textX = i + sprites.frames[37].width + 1 + 15;
		
		TextRenderer.drawText(graphics, labels[idx], fontId, time, 20, true, true, textX, top + textOffset + 2 - 3, textWidth, TextRenderer.getLineHeight(fontId));
	}
	
	/**
	 * While a slide is running the call changes nothing and returns the current value. Otherwise
	 * the index wraps at both ends, and reverse records the direction for paint.
	 */
	public final int step(boolean forward, int time) {
		if(animStart < 0) {
			prevIndex = index;
			
			if(forward) {
				index++;
				if(index == labels.length) {
					index = 0;
				}
			}
			
			if(!forward) {
				index--;
				if(index < 0) {
					index = labels.length - 1;
				}
			}
			
			animStart = time;
			reverse = forward;
		}
		
		return values[index];
	}
	
	public final int getValue() {
		return values[index];
	}
	
	/**
	 * Full height of frame 42, twice the static barHeight field.
	 */
	public static int getBarHeight() {
		return sprites.frames[42].height;
	}
	
	public static final void loadResources() {
		if(sprites == null) {
			sprites = TextRenderer.getSprite("interface.obj", "interface_win.png");
			TextRenderer.acquire(sprites);
		}
	}
	
	public static final void releaseResources() {
		if(sprites != null) {
			TextRenderer.release(sprites);
			sprites = null;
		}
	}
	
	/**
	 * Draws only a plate centred in width, with a fixed label in font 0, using the given sprites
	 * instead of the static ones. There is no background or animation. Returns the height to
	 * advance the layout by.
	 */
	public static int paintWithLabel(Graphics graphics, SpriteSheet sprites, int y, int width, String label, int time) {
		int height = sprites.frames[42].height;
		
		int barHeight = (height >> 1) + 2;
		int sliderLength = ((width - ((10 + sprites.frames[63].width) << 1)) / sprites.frames[55].width) * sprites.frames[55].width + (sprites.frames[63].width << 1);
		int x = width - sliderLength >> 1;
		
		TextRenderer.drawSprite(graphics, sprites, 63, false, x, y + barHeight);
		TextRenderer.drawSprite(graphics, sprites, 67, false, x, y + barHeight - sprites.frames[67].height);
		TextRenderer.drawSprite(graphics, sprites, 60, false, x + sliderLength - sprites.frames[60].width, y + barHeight);
		TextRenderer.drawSprite(graphics, sprites, 64, false, x + sliderLength - sprites.frames[64].width, y + barHeight - sprites.frames[64].height);
		
		int sprite = 55;
		for(int e = sprites.frames[63].width; e <= sliderLength - (sprites.frames[60].width << 1); e += sprites.frames[55].width) {
			TextRenderer.drawSprite(graphics, sprites, sprite, false, x + e, y + barHeight);
			TextRenderer.drawSprite(graphics, sprites, 54, false, x + e, y + barHeight - sprites.frames[54].height);
			
			if(sprite == 55) sprite = 57;
			else if(sprite == 57) sprite = 58;
			else sprite = 55;
		}
		
		TextRenderer.drawSprite(graphics, sprites, 11, false, x + (15 - sprites.frames[11].width >> 1), y + barHeight - (sprites.frames[11].height >> 1) - 3);
		TextRenderer.drawSprite(graphics, sprites, 11, false, x + sliderLength - 15 + (15 - sprites.frames[11].width >> 1), y + barHeight - (sprites.frames[11].height >> 1) - 3);
		
		int textWidth = sliderLength - ((15 + 1) << 1);
		int textX = x + 15 + 1;
		
		TextRenderer.drawText(graphics, label, 0, time, 20, true, true, textX, y + barHeight - (TextRenderer.getLineHeight(0) >> 1) - 3, textWidth, TextRenderer.getLineHeight(0));
		
		return height;
	}
}
