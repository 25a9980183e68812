/*
 * A named sheet of a sprite group: its frames by index and the image they are cut from, which is
 * null until TextRenderer.acquire loads it.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image image;
	public Rect[] frames;
	public String group;
	public String name;
	
	public SpriteSheet(Image image, Rect[] frames, String group, String name) {
		this.image = image;
		this.frames = frames;
		this.group = group;
		this.name = name;
	}
}
