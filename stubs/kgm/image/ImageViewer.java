/*
 * Stand-in for the kgm image library, which is not served: written from this project's callers
 * only. A plain Swing window.
 */
package kgm.image;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A window that lays out the images added to it, side by side. Closing it leaves the program
 * running.
 */
public class ImageViewer
{
	private JFrame frame;
	private JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private int max_w = -1;

	public ImageViewer()
	{
		this("Image Viewer");
	}

	public ImageViewer(String title)
	{
		frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new JScrollPane(panel));
		frame.setSize(400, 300);
		frame.setVisible(true);
	}

	/**
	 * Opens the window with one image; images wider than max_w are shown scaled down to it.
	 */
	public ImageViewer(int[][] image, int w, int h, int max_w, String title)
	{
		this(title);
		this.max_w = max_w;
		add(image, w, h, true);
	}

	public void add(int[][] image)
	{
		add(image, -1, -1, true);
	}

	/**
	 * Adds the image, shown at w x h (-1 for its own size, or the viewer's width limit); refresh
	 * fits the window to its images at once.
	 */
	public void add(int[][] image, int w, int h, boolean refresh)
	{
		int width = image[0].length;
		int height = image.length;
		BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		buffer.setRGB(0, 0, width, height, ImageUtility.to1D(image), 0, width);
		Image shown = buffer;

		if (w <= 0 && max_w > 0 && width > max_w)
		{
			w = max_w;
			h = max_w * height / width;
		}

		if (w > 0 && h > 0) shown = buffer.getScaledInstance(w, h, Image.SCALE_SMOOTH);

		panel.add(new JLabel(new ImageIcon(shown)));

		if (refresh)
		{
			frame.pack();
			frame.setSize(Math.min(frame.getWidth(), 1200), Math.min(frame.getHeight(), 900));
		}

		frame.validate();
	}

	/**
	 * Adds a gray image (values in [0, 1]).
	 */
	public void add(double[] image, int w, int h, boolean refresh)
	{
		add(ImageUtility.to2D(ImageUtility.g2argb(image, w, h), w, h), -1, -1, refresh);
	}

	public static void show(int[] image, int w, int h, int max_w, String title)
	{
		new ImageViewer(ImageUtility.to2D(image, w, h), w, h, max_w, title);
	}

	public static void show(int[][] image, String title)
	{
		new ImageViewer(title).add(image);
	}
}
