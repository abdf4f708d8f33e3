/*
 * Stand-in for the image-to-string library that Unp calls, which can't be had. The string holds
 * the size and every pixel, so two images give equal strings exactly when they have the same size
 * and the same pixels.
 */
import javax.microedition.lcdui.Image;

public class Lib_imtostr {
	public static String imagetostring(Image image) {
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		StringBuffer s = new StringBuffer(w + "x" + h + ":");
		for (int i = 0; i < rgb.length; i++) {
			s.append((char) (rgb[i] >>> 16)).append((char) (rgb[i] & 0xFFFF));
		}
		return s.toString();
	}
}
