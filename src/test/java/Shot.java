import javax.microedition.lcdui.Image;
import java.awt.image.BufferedImage;
final class Shot {
	static void save(GameHost game, String file) throws Exception {
		Image img = Image.createImage(240, 320);
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		synchronized (game.screen) {
			GameHost.set(game.screen, "mFrameReady", false);
			GameHost.call(game.screen, "paint", g);
		}
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, rgb, 0, 240);
		javax.imageio.ImageIO.write(b, "png", new java.io.File(file));
	}
}
