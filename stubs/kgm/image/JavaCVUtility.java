/*
 * Stand-in for the kgm image library's OpenCV bridge, which is not served: written from this
 * project's callers only. The Hough transform is OpenCV's, through org.bytedeco:opencv.
 */
package kgm.image;

import java.util.Vector;

import kgm.utility.Pair;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point2f;
import org.bytedeco.opencv.opencv_imgproc.Vec2fVector;

/**
 * Line detection on gray images.
 */
public class JavaCVUtility
{
	/**
	 * Returns the (rho, theta in radians) of the straight lines through the pixels over the
	 * threshold that gather at least the given votes, by OpenCV's standard Hough transform
	 * (1 pixel by a quarter degree).
	 */
	public static Vector<Pair<Double, Double>> getLines(double[] image, int w, int h, double threshold, int votes)
	{
		Vector<Pair<Double, Double>> lines = new Vector<Pair<Double, Double>>();

		try (Mat ink = new Mat(h, w, opencv_core.CV_8UC1); Vec2fVector found = new Vec2fVector())
		{
			UByteIndexer pixels = ink.createIndexer();

			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels.put(y, x, (image[y * w + x] > threshold) ? 255 : 0);

			pixels.release();
			opencv_imgproc.HoughLines(ink, found, 1, Math.PI / 720, votes, 0, 0, 0, Math.PI);

			for (Point2f line : found.get())
				lines.add(new Pair<Double, Double>((double) line.x(), (double) line.y()));
		}

		return lines;
	}
}
