/*
 * Stand-in for the Im2Learn library, which is not served: written from this project's callers
 * only. Reading goes through ImageIO.
 */
package ncsa.im2learn.core.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ncsa.im2learn.core.datatype.ImageObject;

/**
 * Reads image files.
 */
public class ImageLoader
{
	/**
	 * Reads the file as a gray image (the mean of red, green and blue).
	 */
	public static ImageObject readImage(String filename) throws IOException
	{
		BufferedImage image = ImageIO.read(new File(filename));

		if (image == null) throw new IOException("Not an image: " + filename);

		int w = image.getWidth();
		int h = image.getHeight();
		byte[] data = new byte[w * h];

		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = image.getRGB(x, y);
				data[y * w + x] = (byte) ((((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3);
			}
		}

		return new ImageObject(data, w, h);
	}
}
