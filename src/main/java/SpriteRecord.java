/**
 * Holds one sprite's raw image, mask and palette bytes, size indices, flags, format and origin,
 * starting at null or -1.
 */
public final class SpriteRecord {
	public byte[] imageData = null;
	public byte[] maskData = null;
	public byte[] paletteData = null;
	
	public byte widthIndex = -1;
	public byte heightIndex = -1;
	public byte flags = -1;
	public byte format = -1;
	
	public short originX = -1;
	public short originY = -1;
}
