/*
 * Stand-in for the animated GIF loader library that Unp calls, which can't be had. It reads the
 * GIF through the phone's file API and hands the decoding on to GifDecoder of animated-gif-lib,
 * which composites each frame as the animation shows it.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.madgag.gif.fmsware.GifDecoder;

public class Lib_anigif3 {
	private static GifDecoder decoder;
	private static int next;

	/** Loads the GIF at a file:/// URL; the next get_frame returns its first frame. */
	public static void load_gif_fs(String url) {
		decoder = new GifDecoder();
		next = 0;
		FileConnection fc = null;
		InputStream in = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			in = fc.openInputStream();
			decoder.read(in);
		} catch (Exception e) {
			System.out.println("warning! cannot read " + url + " : " + e);
		} finally {
			try {
				if (in != null) in.close();
				if (fc != null) fc.close();
			} catch (Exception e) {
			}
		}
	}

	/** Returns the next frame, wrapping round to the first after the last; null if none was read. */
	public static Image get_frame() {
		if (decoder == null || decoder.getFrameCount() == 0) return null;
		BufferedImage b = decoder.getFrame(next);
		next = (next + 1) % decoder.getFrameCount();
		int w = b.getWidth(), h = b.getHeight();
		int[] rgb = b.getRGB(0, 0, w, h, null, 0, w);
		return Image.createRGBImage(rgb, w, h, true);
	}
}
