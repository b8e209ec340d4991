/*
 * Stand-in for the kgm image library, which is not served: written from this project's callers
 * only. Color images are ARGB int[row][column]; gray images are row-major double[y*w+x].
 */
package kgm.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Image loading, conversion, geometry and pixel-group operations.
 */
public class ImageUtility
{
	/**
	 * Loads an image through ImageIO, or returns null when it can't be read.
	 */
	public static int[][] load(String filename)
	{
		try
		{
			BufferedImage image = ImageIO.read(new File(filename));
			if (image != null) return image2argb(image);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Saves the image as opaque RGB, in the format named by the file's extension.
	 */
	public static void save(String filename, int[][] image)
	{
		int h = image.length;
		int w = image[0].length;
		BufferedImage buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		buffer.setRGB(0, 0, w, h, to1D(image), 0, w);

		try
		{
			ImageIO.write(buffer, filename.substring(filename.lastIndexOf('.') + 1), new File(filename));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static int[][] image2argb(BufferedImage image)
	{
		int w = image.getWidth();
		int h = image.getHeight();

		return to2D(image.getRGB(0, 0, w, h, null, 0, w), w, h);
	}

	/**
	 * Returns the mean of the red, green and blue channels, in [0, 1].
	 */
	public static double[] argb2g(int[][] image)
	{
		int w = image[0].length;
		double[] g = new double[image.length * w];

		for (int y = 0; y < image.length; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = image[y][x];
				g[y * w + x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 765.0;
			}
		}

		return g;
	}

	/**
	 * Returns opaque gray pixels for values in [0, 1] (clamped).
	 */
	public static int[] g2argb(double[] image, int w, int h)
	{
		int[] argb = new int[w * h];

		for (int i = 0; i < argb.length; i++)
		{
			int value = (int) Math.round(255 * Math.max(0, Math.min(1, image[i])));
			argb[i] = 0xff000000 | (value << 16) | (value << 8) | value;
		}

		return argb;
	}

	public static int[][] to2D(int[] image, int w, int h)
	{
		int[][] image2D = new int[h][w];

		for (int y = 0; y < h; y++)
			System.arraycopy(image, y * w, image2D[y], 0, w);

		return image2D;
	}

	public static int[] to1D(int[][] image)
	{
		int w = image[0].length;
		int[] image1D = new int[image.length * w];

		for (int y = 0; y < image.length; y++)
			System.arraycopy(image[y], 0, image1D, y * w, w);

		return image1D;
	}

	public static int[][] copy(int[][] image)
	{
		int[][] copy = new int[image.length][];

		for (int y = 0; y < image.length; y++)
			copy[y] = image[y].clone();

		return copy;
	}

	/**
	 * Returns the part of the image from (minx, miny) to (maxx, maxy), inclusive.
	 */
	public static int[][] crop(int[][] image, int minx, int miny, int maxx, int maxy)
	{
		int[][] cropped = new int[maxy - miny + 1][maxx - minx + 1];

		for (int y = miny; y <= maxy; y++)
			System.arraycopy(image[y], minx, cropped[y - miny], 0, maxx - minx + 1);

		return cropped;
	}

	/**
	 * Returns the part of the image from (minx, miny) to (maxx, maxy), inclusive.
	 */
	public static double[] crop(double[] image, int w, int h, int minx, int miny, int maxx, int maxy)
	{
		int w_new = maxx - minx + 1;
		double[] cropped = new double[w_new * (maxy - miny + 1)];

		for (int y = miny; y <= maxy; y++)
			System.arraycopy(image, y * w + minx, cropped, (y - miny) * w_new, w_new);

		return cropped;
	}

	/**
	 * Returns the box around the ink (values over 0.5), or the whole image when there is none.
	 */
	public static double[][] crop(double[][] image)
	{
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = -1, maxy = -1;

		for (int y = 0; y < image.length; y++)
		{
			for (int x = 0; x < image[y].length; x++)
			{
				if (image[y][x] > 0.5)
				{
					minx = Math.min(minx, x);
					miny = Math.min(miny, y);
					maxx = Math.max(maxx, x);
					maxy = Math.max(maxy, y);
				}
			}
		}

		if (maxx < 0) return image;

		double[][] cropped = new double[maxy - miny + 1][];

		for (int y = miny; y <= maxy; y++)
			cropped[y - miny] = java.util.Arrays.copyOfRange(image[y], minx, maxx + 1);

		return cropped;
	}

	/**
	 * Scales the image by nearest neighbour.
	 */
	public static int[][] resize(int[][] image, double scale)
	{
		int h = (int) Math.max(1, Math.round(scale * image.length));
		int w = (int) Math.max(1, Math.round(scale * image[0].length));
		int[][] resized = new int[h][w];

		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				resized[y][x] = image[Math.min(image.length - 1, (int) (y / scale))][Math.min(image[0].length - 1, (int) (x / scale))];

		return resized;
	}

	/**
	 * Scales the image by nearest neighbour.
	 */
	public static double[][] resize(double[][] image, double scale)
	{
		int h = (int) Math.max(1, Math.round(scale * image.length));
		int w = (int) Math.max(1, Math.round(scale * image[0].length));
		double[][] resized = new double[h][w];

		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				resized[y][x] = image[Math.min(image.length - 1, (int) (y / scale))][Math.min(image[0].length - 1, (int) (x / scale))];

		return resized;
	}

	/**
	 * Resamples the image to w_new x h_new by bilinear interpolation.
	 */
	public static double[] resize(double[] image, int w, int h, int w_new, int h_new)
	{
		double[] resized = new double[w_new * h_new];

		for (int y = 0; y < h_new; y++)
		{
			for (int x = 0; x < w_new; x++)
			{
				double sx = Math.max(0, Math.min(w - 1, (x + 0.5) * w / w_new - 0.5));
				double sy = Math.max(0, Math.min(h - 1, (y + 0.5) * h / h_new - 0.5));
				int x0 = (int) sx, y0 = (int) sy;
				int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
				double ax = sx - x0, ay = sy - y0;

				resized[y * w_new + x] = (1 - ay) * ((1 - ax) * image[y0 * w + x0] + ax * image[y0 * w + x1])
					+ ay * ((1 - ax) * image[y1 * w + x0] + ax * image[y1 * w + x1]);
			}
		}

		return resized;
	}

	/**
	 * Scales the image by bicubic (Catmull-Rom) interpolation, edges repeated.
	 */
	public static double[][] resizeBicubic(double[][] image, double scale)
	{
		int h = image.length;
		int w = image[0].length;
		int h_new = (int) Math.max(1, Math.round(scale * h));
		int w_new = (int) Math.max(1, Math.round(scale * w));
		double[][] resized = new double[h_new][w_new];

		for (int y = 0; y < h_new; y++)
		{
			double sy = (y + 0.5) / scale - 0.5;
			int y0 = (int) Math.floor(sy);

			for (int x = 0; x < w_new; x++)
			{
				double sx = (x + 0.5) / scale - 0.5;
				int x0 = (int) Math.floor(sx);
				double sum = 0;

				for (int v = -1; v <= 2; v++)
				{
					double wy = cubic(sy - (y0 + v));
					int yy = Math.max(0, Math.min(h - 1, y0 + v));

					for (int u = -1; u <= 2; u++)
						sum += wy * cubic(sx - (x0 + u)) * image[yy][Math.max(0, Math.min(w - 1, x0 + u))];
				}

				resized[y][x] = sum;
			}
		}

		return resized;
	}

	private static double cubic(double t)
	{
		t = Math.abs(t);

		if (t < 1) return 1.5 * t * t * t - 2.5 * t * t + 1;
		if (t < 2) return -0.5 * t * t * t + 2.5 * t * t - 4 * t + 2;
		return 0;
	}

	/**
	 * Moves the image by (dx, dy): pixel (x, y) goes to (x+dx, y+dy); uncovered pixels get fill.
	 */
	public static double[] translate(double[] image, int w, int h, int dx, int dy, double fill)
	{
		double[] moved = new double[w * h];
		java.util.Arrays.fill(moved, fill);

		for (int y = Math.max(0, -dy); y < Math.min(h, h - dy); y++)
			for (int x = Math.max(0, -dx); x < Math.min(w, w - dx); x++)
				moved[(y + dy) * w + x + dx] = image[y * w + x];

		return moved;
	}

	/**
	 * Rotates the image by the given degrees about (cx, cy), x turning towards y (clockwise on
	 * screen), keeping its size; uncovered pixels are 0.
	 */
	public static int[][] rotate(int[][] image, double degrees, int cx, int cy)
	{
		int h = image.length;
		int w = image[0].length;
		int[] sources = getRotationSources(w, h, degrees, cx, cy);
		int[] pixels = to1D(image);
		int[] rotated = new int[w * h];

		for (int i = 0; i < rotated.length; i++)
			if (sources[i] >= 0) rotated[i] = pixels[sources[i]];

		return to2D(rotated, w, h);
	}

	/**
	 * Rotates the image by the given degrees about (cx, cy), x turning towards y (clockwise on
	 * screen), keeping its size; uncovered pixels are 0.
	 */
	public static double[] rotate(double[] image, int w, int h, double degrees, int cx, int cy)
	{
		int[] sources = getRotationSources(w, h, degrees, cx, cy);
		double[] rotated = new double[w * h];

		for (int i = 0; i < rotated.length; i++)
			if (sources[i] >= 0) rotated[i] = image[sources[i]];

		return rotated;
	}

	/**
	 * Returns for each pixel of the rotated image the nearest source pixel, or -1 outside.
	 */
	private static int[] getRotationSources(int w, int h, double degrees, int cx, int cy)
	{
		double c = Math.cos(Math.toRadians(degrees));
		double s = Math.sin(Math.toRadians(degrees));
		int[] sources = new int[w * h];

		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int sx = (int) Math.round(c * (x - cx) + s * (y - cy) + cx);
				int sy = (int) Math.round(-s * (x - cx) + c * (y - cy) + cy);
				sources[y * w + x] = (sx >= 0 && sx < w && sy >= 0 && sy < h) ? sy * w + sx : -1;
			}
		}

		return sources;
	}

	/**
	 * Returns one row (x, y) per ink pixel (value over 0.5).
	 */
	public static double[][] getPointMatrix(double[] image, int w, int h)
	{
		Vector<double[]> points = new Vector<double[]>();

		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (image[y * w + x] > 0.5) points.add(new double[] {x, y});

		return points.toArray(new double[0][]);
	}

	/**
	 * Thins the ink (values over 0.5) in place to one-pixel-wide strokes, peeling border pixels
	 * in two alternating sub-passes until nothing changes.
	 */
	public static void hilditch(double[] image, int w, int h)
	{
		boolean changed = true;

		while (changed)
		{
			changed = false;

			for (int pass = 0; pass < 2; pass++)
			{
				Vector<Integer> removed = new Vector<Integer>();

				for (int y = 1; y < h - 1; y++)
				{
					for (int x = 1; x < w - 1; x++)
					{
						if (image[y * w + x] <= 0.5) continue;

						// Neighbours clockwise from the top: p2 .. p9
						int[] p = new int[8];
						int[][] offsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

						for (int i = 0; i < 8; i++)
							p[i] = (image[(y + offsets[i][1]) * w + x + offsets[i][0]] > 0.5) ? 1 : 0;

						int neighbours = 0, transitions = 0;

						for (int i = 0; i < 8; i++)
						{
							neighbours += p[i];
							if (p[i] == 0 && p[(i + 1) % 8] == 1) transitions++;
						}

						boolean side = (pass == 0)
							? p[0] * p[2] * p[4] == 0 && p[2] * p[4] * p[6] == 0
							: p[0] * p[2] * p[6] == 0 && p[0] * p[4] * p[6] == 0;

						if (neighbours >= 2 && neighbours <= 6 && transitions == 1 && side)
							removed.add(y * w + x);
					}
				}

				for (int at : removed)
					image[at] = 0;

				if (!removed.isEmpty()) changed = true;
			}
		}
	}

	/**
	 * Returns the ink (values over 0.5) grown by one pixel in every direction.
	 */
	public static double[] thicken(double[] image, int w, int h)
	{
		double[] thick = image.clone();

		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (image[y * w + x] > 0.5)
					for (int v = Math.max(0, y - 1); v <= Math.min(h - 1, y + 1); v++)
						for (int u = Math.max(0, x - 1); u <= Math.min(w - 1, x + 1); u++)
							thick[v * w + u] = image[y * w + x];

		return thick;
	}

	public static double[] getNegative(double[] image)
	{
		double[] negative = new double[image.length];

		for (int i = 0; i < image.length; i++)
			negative[i] = 1 - image[i];

		return negative;
	}

	/**
	 * Returns the ink pixels that have exactly one ink pixel among their eight neighbours.
	 */
	public static Vector<Pixel> getEndPoints(double[] image, int w, int h)
	{
		Vector<Pixel> endpoints = new Vector<Pixel>();

		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (image[y * w + x] <= 0.5) continue;

				int neighbours = 0;

				for (int v = Math.max(0, y - 1); v <= Math.min(h - 1, y + 1); v++)
					for (int u = Math.max(0, x - 1); u <= Math.min(w - 1, x + 1); u++)
						if ((u != x || v != y) && image[v * w + u] > 0.5) neighbours++;

				if (neighbours == 1) endpoints.add(new Pixel(x, y));
			}
		}

		return endpoints;
	}

	/**
	 * Returns the connected groups of pixels equal to value, joined through their four side
	 * neighbours, or through all eight when diagonal is true.
	 */
	public static Vector<Vector<Pixel>> getGroups(double[][] image, double value, boolean diagonal)
	{
		int h = image.length;
		int w = image[0].length;
		boolean[][] seen = new boolean[h][w];
		Vector<Vector<Pixel>> groups = new Vector<Vector<Pixel>>();

		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (seen[y][x] || image[y][x] != value) continue;

				Vector<Pixel> group = new Vector<Pixel>();
				seen[y][x] = true;
				group.add(new Pixel(x, y));

				// The group grows as its pixels are visited in turn
				for (int i = 0; i < group.size(); i++)
				{
					Pixel p = group.get(i);

					for (int v = p.y - 1; v <= p.y + 1; v++)
					{
						for (int u = p.x - 1; u <= p.x + 1; u++)
						{
							if (u < 0 || v < 0 || u >= w || v >= h || seen[v][u] || image[v][u] != value) continue;
							if (!diagonal && u != p.x && v != p.y) continue;

							seen[v][u] = true;
							group.add(new Pixel(u, v));
						}
					}
				}

				groups.add(group);
			}
		}

		return groups;
	}

	/**
	 * Joins all groups that touch the image's edge into one, placed first.
	 */
	public static Vector<Vector<Pixel>> mergeBorderGroups(Vector<Vector<Pixel>> groups, int w, int h)
	{
		Vector<Vector<Pixel>> merged = new Vector<Vector<Pixel>>();
		Vector<Pixel> border = new Vector<Pixel>();

		for (Vector<Pixel> group : groups)
		{
			boolean touches = false;

			for (Pixel p : group)
				if (p.x == 0 || p.y == 0 || p.x == w - 1 || p.y == h - 1) touches = true;

			if (touches)
				border.addAll(group);
			else
				merged.add(group);
		}

		if (!border.isEmpty()) merged.add(0, border);

		return merged;
	}

	public static Vector<Pixel> getLargestGroup(Vector<Vector<Pixel>> groups)
	{
		Vector<Pixel> largest = null;

		for (Vector<Pixel> group : groups)
			if (largest == null || group.size() > largest.size()) largest = group;

		return largest;
	}

	/**
	 * Returns the mean position of each group.
	 */
	public static Vector<Pixel> getGroupMeans(Vector<Vector<Pixel>> groups)
	{
		Vector<Pixel> means = new Vector<Pixel>();

		for (Vector<Pixel> group : groups)
		{
			long x = 0, y = 0;

			for (Pixel p : group)
			{
				x += p.x;
				y += p.y;
			}

			means.add(new Pixel((int) (x / group.size()), (int) (y / group.size())));
		}

		return means;
	}

	/**
	 * Returns a label image: i+1 on the pixels of group i, 0 elsewhere.
	 */
	public static int[] getGroups(Vector<Vector<Pixel>> groups, int w, int h)
	{
		int[] labels = new int[w * h];

		for (int i = 0; i < groups.size(); i++)
			for (Pixel p : groups.get(i))
				labels[p.y * w + p.x] = i + 1;

		return labels;
	}

	/**
	 * Colours a label image: black for 0, one colour for each other label.
	 */
	public static int[][] n2argb(int[] labels, int w, int h)
	{
		int[] argb = new int[w * h];

		for (int i = 0; i < argb.length; i++)
			argb[i] = (labels[i] == 0) ? 0xff000000 : 0xff000000 | (labels[i] * 0x9e3779b1 >>> 8) | 0x404040;

		return to2D(argb, w, h);
	}

	/**
	 * Draws a line from (x0, y0) to (x1, y1), clipped to the image.
	 */
	public static void drawLine(int[] image, int w, int h, int x0, int y0, int x1, int y1, int color)
	{
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));

		for (int i = 0; i <= steps; i++)
		{
			int x = (steps == 0) ? x0 : x0 + Math.round((float) (x1 - x0) * i / steps);
			int y = (steps == 0) ? y0 : y0 + Math.round((float) (y1 - y0) * i / steps);

			if (x >= 0 && x < w && y >= 0 && y < h) image[y * w + x] = color;
		}
	}

	/**
	 * Draws a square outline of radius r around each point.
	 */
	public static void drawBoxes(int[] image, int w, int h, Vector<Pixel> points, int r, int color)
	{
		for (Pixel p : points)
		{
			drawLine(image, w, h, p.x - r, p.y - r, p.x + r, p.y - r, color);
			drawLine(image, w, h, p.x - r, p.y + r, p.x + r, p.y + r, color);
			drawLine(image, w, h, p.x - r, p.y - r, p.x - r, p.y + r, color);
			drawLine(image, w, h, p.x + r, p.y - r, p.x + r, p.y + r, color);
		}
	}
}
