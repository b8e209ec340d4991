package edu.cylefen.handwriting;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import kgm.image.ImageUtility;
import kgm.image.ImageViewer;
import kgm.utility.Pair;

/**
 * A binarized cell of a form (ink 1, paper 0) and the cutting of forms into cells by a template of
 * rule positions. The pixel work is PageBreak's.
 */
public class ImagedGrid
{
	/**
	 * The box of one cell, between two horizontal and two vertical rules (inclusive).
	 */
	public static class CellLocation
	{
		public int minx;
		public int miny;
		public int maxx;
		public int maxy;

		public CellLocation(int minx, int miny, int maxx, int maxy)
		{
			this.minx = minx;
			this.miny = miny;
			this.maxx = maxx;
			this.maxy = maxy;
		}

		/**
		 * Returns the cell's pixels.
		 */
		public int[][] get(int[][] image)
		{
			return ImageUtility.crop(image, minx, miny, maxx, maxy);
		}
	}

	private PageBreak page;

	/**
	 * Binarizes the gray image (paper near 1, ink near 0).
	 */
	public ImagedGrid(double[] image_g, int w, int h)
	{
		page = new PageBreak(image_g, w, h);
	}

	/**
	 * Clears what is left of the form's rules: the rows and the columns that run in from each edge
	 * while each is mostly ink, stopping at the first one that is not, so the word alone remains.
	 */
	public void removeBorders()
	{
		double[] image = page.getGrayscaleImage();
		int w = page.getWidth();
		int h = page.getHeight();

		for (int y = 0; y < h && clearIfInk(image, y*w, 1, w); y++);
		for (int y = h-1; y >= 0 && clearIfInk(image, y*w, 1, w); y--);
		for (int x = 0; x < w && clearIfInk(image, x, w, h); x++);
		for (int x = w-1; x >= 0 && clearIfInk(image, x, w, h); x--);
	}

	/**
	 * Clears the n pixels from start on, step apart, if over half of them are ink, and tells if it
	 * did.
	 */
	private static boolean clearIfInk(double[] image, int start, int step, int n)
	{
		double ink = 0;
		for (int i = 0; i < n; i++) ink += image[start + i*step];
		if (ink <= 0.5*n) return false;

		for (int i = 0; i < n; i++) image[start + i*step] = 0;
		return true;
	}

	public void removeNoise(int r, double p)
	{
		page.removeNoise(r, p);
	}

	public void hilditch()
	{
		page.hilditch();
	}

	public double[] getGrayscaleImage()
	{
		return page.getGrayscaleImage();
	}

	/**
	 * Returns the baseline row: the mean of the lowest ink row of each inked column, or h/2 when
	 * there is no ink.
	 */
	public int getBaseline_Mean()
	{
		double[] image = page.getGrayscaleImage();
		int w = page.getWidth();
		int h = page.getHeight();
		double sum = 0;
		int columns = 0;

		for (int x = 0; x < w; x++)
		{
			for (int y = h-1; y >= 0; y--)
			{
				if (image[y*w+x] > 0.5)
				{
					sum += y;
					columns++;
					break;
				}
			}
		}

		return (columns > 0) ? (int)Math.round(sum/columns) : h/2;
	}

	public static int[][] load(String filename)
	{
		return PageBreak.load(filename);
	}

	/**
	 * Loads a template: its first line holds the rows of the horizontal rules and its second line
	 * the columns of the vertical rules, each sorted ascending.
	 */
	public static Pair<Vector<Integer>, Vector<Integer>> loadLines(String filename)
	{
		Pair<Vector<Integer>, Vector<Integer>> lines = new Pair<Vector<Integer>, Vector<Integer>>(new Vector<Integer>(), new Vector<Integer>());

		try (Scanner file = new Scanner(new File(filename)))
		{
			for (Vector<Integer> rules : List.of(lines.first, lines.second))
			{
				Scanner line = new Scanner(file.nextLine());
				while (line.hasNextInt()) rules.add(line.nextInt());
				Collections.sort(rules);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return lines;
	}

	/**
	 * Returns the cells [r][c] between horizontal rules r and r+1 and vertical rules c and c+1. If
	 * show is true, the form is shown with the rules drawn in red, in a window with the given title.
	 */
	public static CellLocation[][] getCellLocations(int[][] image, Pair<Vector<Integer>, Vector<Integer>> template_lines, boolean show, String title)
	{
		Vector<Integer> rows = template_lines.first;
		Vector<Integer> columns = template_lines.second;
		CellLocation[][] cells = new CellLocation[rows.size()-1][columns.size()-1];

		for (int r = 0; r < cells.length; r++)
			for (int c = 0; c < cells[r].length; c++)
				cells[r][c] = new CellLocation(columns.get(c), rows.get(r), columns.get(c+1), rows.get(r+1));

		if (show)
		{
			int[][] drawn = ImageUtility.copy(image);
			PageBreak.drawLines(drawn, rows, columns, 0xff0000, 3);
			ImageViewer.show(drawn, title);
		}

		return cells;
	}
}
