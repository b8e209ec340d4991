/*
 * Stand-in for the kgm matrix library, which is not served: written from this project's callers
 * only.
 */
package kgm.matrix;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Vector and matrix arithmetic on double arrays. Matrices are [row][column].
 */
public class MatrixUtility
{
	public interface Distance
	{
		double evaluate(double[] x, double[] y);
	}

	/**
	 * Returns the sum of squared differences.
	 */
	public static double ssd(double[] x, double[] y)
	{
		double sum = 0;

		for (int i = 0; i < x.length; i++)
			sum += (x[i] - y[i]) * (x[i] - y[i]);

		return sum;
	}

	public static double dot(double[] x, double[] y)
	{
		double sum = 0;

		for (int i = 0; i < x.length; i++)
			sum += x[i] * y[i];

		return sum;
	}

	/**
	 * Returns the Euclidean distance.
	 */
	public static double distance(double[] x, double[] y)
	{
		return Math.sqrt(ssd(x, y));
	}

	/**
	 * Scales the vector in place to unit length.
	 */
	public static void normalize(double[] x)
	{
		double length = Math.sqrt(dot(x, x));

		for (int i = 0; i < x.length; i++)
			x[i] /= length;
	}

	/**
	 * Standardizes each column in place by the given mean and deviation.
	 */
	public static void normalize(double[][] X, double[] mean, double[] std)
	{
		for (double[] row : X)
			for (int j = 0; j < row.length; j++)
				row[j] = (row[j] - mean[j]) / std[j];
	}

	public static double mean(double[] x)
	{
		double sum = 0;

		for (double value : x)
			sum += value;

		return sum / x.length;
	}

	public static double std(double[] x, double mean)
	{
		double sum = 0;

		for (double value : x)
			sum += (value - mean) * (value - mean);

		return Math.sqrt(sum / x.length);
	}

	/**
	 * Returns the mean of each column.
	 */
	public static double[] mean(double[][] X)
	{
		double[] mean = new double[X[0].length];

		for (double[] row : X)
			for (int j = 0; j < mean.length; j++)
				mean[j] += row[j] / X.length;

		return mean;
	}

	/**
	 * Returns the standard deviation of each column.
	 */
	public static double[] std(double[][] X, double[] mean)
	{
		double[] std = new double[mean.length];

		for (double[] row : X)
			for (int j = 0; j < std.length; j++)
				std[j] += (row[j] - mean[j]) * (row[j] - mean[j]) / X.length;

		for (int j = 0; j < std.length; j++)
			std[j] = Math.sqrt(std[j]);

		return std;
	}

	/**
	 * Returns the mean of x^p*y^q over the rows (x, y) of X.
	 */
	public static double moment(double[][] X, double p, double q)
	{
		double sum = 0;

		for (double[] row : X)
			sum += Math.pow(row[0], p) * Math.pow(row[1], q);

		return sum / X.length;
	}

	/**
	 * Returns the discrete cosine transform (DCT-II) of x.
	 */
	public static double[] dct(double[] x)
	{
		int n = x.length;
		double[] X = new double[n];

		for (int k = 0; k < n; k++)
			for (int i = 0; i < n; i++)
				X[k] += x[i] * Math.cos(Math.PI / n * (i + 0.5) * k);

		return X;
	}

	public static double[][] to2D(int h, int w, double[] x)
	{
		double[][] X = new double[h][w];

		for (int y = 0; y < h; y++)
			System.arraycopy(x, y * w, X[y], 0, w);

		return X;
	}

	public static double[] to1D(double[][] X)
	{
		int w = X[0].length;
		double[] x = new double[X.length * w];

		for (int y = 0; y < X.length; y++)
			System.arraycopy(X[y], 0, x, y * w, w);

		return x;
	}

	public static double[] abs(double[] x)
	{
		double[] y = new double[x.length];

		for (int i = 0; i < x.length; i++)
			y[i] = Math.abs(x[i]);

		return y;
	}

	/**
	 * Returns the differences of consecutive entries, one shorter than x.
	 */
	public static double[] diff(double[] x)
	{
		double[] d = new double[Math.max(0, x.length - 1)];

		for (int i = 0; i < d.length; i++)
			d[i] = x[i + 1] - x[i];

		return d;
	}

	public static double max(double[] x)
	{
		double max = Double.NEGATIVE_INFINITY;

		for (double value : x)
			max = Math.max(max, value);

		return max;
	}

	/**
	 * Returns the positions of the non-zero entries.
	 */
	public static double[] find(double[] x)
	{
		int count = 0;

		for (double value : x)
			if (value != 0) count++;

		double[] positions = new double[count];

		for (int i = 0, j = 0; i < x.length; i++)
			if (x[i] != 0) positions[j++] = i;

		return positions;
	}

	/**
	 * Returns a copy of x with entries from..to (inclusive) set to value.
	 */
	public static double[] subsasgn(double[] x, int from, int to, double value)
	{
		double[] y = x.clone();

		for (int i = from; i <= to; i++)
			y[i] = value;

		return y;
	}

	/**
	 * Returns a copy of x with the entries under t set to 0.
	 */
	public static double[] threshold(double[] x, double t)
	{
		double[] y = x.clone();

		for (int i = 0; i < y.length; i++)
			if (y[i] < t) y[i] = 0;

		return y;
	}

	/**
	 * Returns a copy of x keeping only the entries that are the largest within +/-r.
	 */
	public static double[] nonMaximumSuppression(double[] x, int r)
	{
		double[] y = new double[x.length];

		for (int i = 0; i < x.length; i++)
		{
			y[i] = x[i];

			for (int j = Math.max(0, i - r); j <= Math.min(x.length - 1, i + r); j++)
				if (x[j] > x[i]) y[i] = 0;
		}

		return y;
	}

	/**
	 * Returns a copy of x keeping, among the non-zero entries, only the smallest within +/-r.
	 */
	public static double[] sparseNonMinimumSuppression(double[] x, int r)
	{
		double[] y = new double[x.length];

		for (int i = 0; i < x.length; i++)
		{
			y[i] = x[i];

			for (int j = Math.max(0, i - r); j <= Math.min(x.length - 1, i + r); j++)
				if (x[j] != 0 && x[j] < x[i]) y[i] = 0;
		}

		return y;
	}

	/**
	 * Returns a Gaussian filter of the given width, summing to 1.
	 */
	public static double[] fgaussian(int width, double sigma)
	{
		double[] filter = new double[width];
		double sum = 0;

		for (int i = 0; i < width; i++)
		{
			double x = i - (width - 1) / 2.0;
			filter[i] = Math.exp(-x * x / (2 * sigma * sigma));
			sum += filter[i];
		}

		for (int i = 0; i < width; i++)
			filter[i] /= sum;

		return filter;
	}

	/**
	 * Convolves x with the filter, centred, keeping the length of x (zero outside x).
	 */
	public static double[] conv(double[] x, double[] filter)
	{
		double[] y = new double[x.length];
		int half = filter.length / 2;

		for (int i = 0; i < x.length; i++)
		{
			for (int j = 0; j < filter.length; j++)
			{
				int at = i - j + half;
				if (at >= 0 && at < x.length) y[i] += x[at] * filter[j];
			}
		}

		return y;
	}

	public static void save(String filename, double[] x)
	{
		save(filename, x, " ");
	}

	/**
	 * Writes the entries as text, each followed by the separator.
	 */
	public static void save(String filename, double[] x, String separator)
	{
		try (FileWriter writer = new FileWriter(filename))
		{
			for (double value : x)
				writer.write(value + separator);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
