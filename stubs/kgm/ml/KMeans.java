/*
 * Stand-in for the kgm machine-learning library, which is not served: written from this
 * project's callers only. The clustering is commons-math3's k-means++.
 */
package kgm.ml;

import java.util.List;
import java.util.Vector;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.DoublePoint;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

/**
 * K-means clustering of points.
 */
public class KMeans
{
	/**
	 * A point that remembers its position in the input.
	 */
	private static class IndexedPoint extends DoublePoint
	{
		private final int index;

		private IndexedPoint(double[] point, int index)
		{
			super(point);
			this.index = index;
		}
	}

	/**
	 * Groups the points into k clusters, and returns for each cluster the positions of its points.
	 */
	public static Vector<Vector<Integer>> cluster(Vector<double[]> points, int k, int iterations)
	{
		Vector<IndexedPoint> indexed = new Vector<IndexedPoint>();

		for (int i = 0; i < points.size(); i++)
			indexed.add(new IndexedPoint(points.get(i), i));

		List<CentroidCluster<IndexedPoint>> clusters = new KMeansPlusPlusClusterer<IndexedPoint>(k, iterations).cluster(indexed);
		Vector<Vector<Integer>> indices = new Vector<Vector<Integer>>();

		for (CentroidCluster<IndexedPoint> cluster : clusters)
		{
			indices.add(new Vector<Integer>());

			for (IndexedPoint point : cluster.getPoints())
				indices.lastElement().add(point.index);
		}

		return indices;
	}
}
