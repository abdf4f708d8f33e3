/*
 * Stand-in for the GIF writer library that Unp calls, which can't be had. It hands the encoding
 * on to AnimatedGifEncoder of animated-gif-lib and writes the result through the phone's file API.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

public class Lib_gif {
	private static AnimatedGifEncoder encoder;
	private static ByteArrayOutputStream bytes;

	/** Starts a new GIF whose frames last delay milliseconds. */
	public static void init(int delay) {
		bytes = new ByteArrayOutputStream();
		encoder = new AnimatedGifEncoder();
		encoder.start(bytes);
		encoder.setDelay(delay);
	}

	public static void add_frame(Image image) {
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, w, h, rgb, 0, w);
		encoder.addFrame(b);
	}

	/** Finishes the GIF and writes it to file:/// + path, replacing an older file; -1 if it can't. */
	public static int close(String path) {
		encoder.finish();
		FileConnection fc = null;
		OutputStream out = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path);
			if (fc.exists()) fc.truncate(0);
			else fc.create();
			out = fc.openOutputStream();
			out.write(bytes.toByteArray());
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (out != null) out.close();
				if (fc != null) fc.close();
			} catch (Exception e) {
			}
		}
	}
}
