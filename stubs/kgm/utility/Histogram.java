/*
 * Stand-in for the kgm utility library, which is not served: written from this project's callers
 * only.
 */
package kgm.utility;

import java.util.Arrays;
import java.util.Vector;

/**
 * A histogram over ascending bins: a value falls into the last bin not above it (the first bin
 * for values below all of them), and each bin keeps the values added to it.
 */
public class Histogram<T extends Number>
{
	private Vector<T> bins;
	private Vector<Vector<T>> values = new Vector<Vector<T>>();

	public Histogram(Vector<T> bins)
	{
		this.bins = bins;

		for (int i = 0; i < bins.size(); i++)
			values.add(new Vector<T>());
	}

	public static Vector<Double> createDoubleBins(double min, double step, double max)
	{
		Vector<Double> bins = new Vector<Double>();

		for (int i = 0; min + i * step <= max; i++)
			bins.add(min + i * step);

		return bins;
	}

	public static Vector<Integer> createIntegerBins(int min, int step, int max)
	{
		Vector<Integer> bins = new Vector<Integer>();

		for (int bin = min; bin <= max; bin += step)
			bins.add(bin);

		return bins;
	}

	public void add(T value)
	{
		int bin = 0;

		while (bin + 1 < bins.size() && bins.get(bin + 1).doubleValue() <= value.doubleValue())
			bin++;

		values.get(bin).add(value);
	}

	/**
	 * Returns the bin holding the most values (the first of equals).
	 */
	public T getMax()
	{
		int max = 0;

		for (int i = 1; i < bins.size(); i++)
			if (values.get(i).size() > values.get(max).size()) max = i;

		return bins.get(max);
	}

	public Vector<T> getValues(T bin)
	{
		return values.get(bins.indexOf(bin));
	}

	/**
	 * Returns the mean of the values (NaN for none).
	 */
	public static <T extends Number> double mean(Vector<T> values)
	{
		double sum = 0;

		for (T value : values)
			sum += value.doubleValue();

		return sum / values.size();
	}

	/**
	 * Returns a histogram with one bin per entry of v, holding v[i].
	 */
	public static Histogram<Double> newHistogram(double[] v)
	{
		Histogram<Double> histogram = new Histogram<Double>(createDoubleBins(0, 1, v.length - 1));

		for (int i = 0; i < v.length; i++)
			histogram.values.get(i).add(v[i]);

		return histogram;
	}

	/**
	 * Draws the bin sums as a bar chart, 200 pixels high, with bars bar_width pixels wide.
	 */
	public int[][] getImage(int color, int background, int bar_width)
	{
		int height = 200;
		double[] sums = new double[bins.size()];
		double max = 0;

		for (int i = 0; i < sums.length; i++)
		{
			for (T value : values.get(i))
				sums[i] += value.doubleValue();

			max = Math.max(max, sums[i]);
		}

		int[][] image = new int[height][Math.max(1, sums.length * bar_width)];

		for (int y = 0; y < height; y++)
		{
			Arrays.fill(image[y], background);

			for (int i = 0; i < sums.length; i++)
			{
				if (max > 0 && height - y <= Math.round(sums[i] / max * height))
					Arrays.fill(image[y], i * bar_width, (i + 1) * bar_width, color);
			}
		}

		return image;
	}
}
