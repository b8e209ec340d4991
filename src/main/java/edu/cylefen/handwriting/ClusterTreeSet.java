/*
 * Keeps an ordered list of ClusterTree instances, each built from its own group of signatures,
 * identifiers and optional transcriptions, and answers similarity queries against one tree by
 * index or across all trees. The build methods append trees to the list, and addClusterTree can
 * insert one at a chosen position. The pooled query asks every tree for its best matches, merges
 * them into one map sorted by distance, and keeps the closest `matches` entries. The string and
 * pair views read that map in ascending distance order.
 */
package edu.cylefen.handwriting;

import edu.ucla.sspace.clustering.HierarchicalAgglomerativeClustering.ClusterLinkage;
import edu.ucla.sspace.common.Similarity.SimType;

import java.io.Serializable;
import java.util.TreeMap;
import java.util.Vector;

import kgm.utility.Pair;

public class ClusterTreeSet implements Serializable
{
	private Vector<ClusterTree> trees;
	private boolean timed;
	/**
	 * Incremented once for each tree added by build or addClusterTree, even when ClusterTree.build
	 * printed an error and returned without building a root for that tree.
	 */
	private int treeCount;

	public ClusterTreeSet()
	{
		super();
		this.trees = new Vector<ClusterTree>();
		timed = false;
		treeCount = 0;
	}

	public void build(Vector<Vector<double[]>> signatures, Vector<Vector<String>> identifiers)
	{
		this.build(signatures, identifiers, null, null, null);
	}

	/**
	 * Each outer vector holds one entry per tree, read by index i. When linkages or
	 * similarityFunctions are non-null, they must have at least as many entries as signatures.
	 * Calling this again appends more trees; it does not replace the earlier ones.
	 */
	public void build(Vector<Vector<double[]>> signatures, Vector<Vector<String>> identifiers, Vector<Vector<String>> transcriptions, Vector<ClusterLinkage> linkages,
			Vector<SimType> similarityFunctions)
	{
		long t0 = System.currentTimeMillis();
		long t = 0;

		if (signatures == null || identifiers == null)
		{
			System.out.println("ERROR: Signatures and identifiers vectors cannot be null");
			return;
		}
		if (signatures.size() != identifiers.size())
		{
			System.out.println("ERROR: Signatures and identifiers vectors have to be of the same size");
			return;
		}
		if (transcriptions != null && signatures.size() != transcriptions.size())
		{
			System.out.println("ERROR: If not null, transcriptions has to be of the same size as signatures");
			return;
		}
		for (int i = 0; i < signatures.size(); i++)
		{
			if (timed)
				t = System.currentTimeMillis();

			// The new tree starts with the default linkage and similarity function. The setters
			// below change them only when a per-tree vector was given.
			this.trees.add(new ClusterTree());
			treeCount++;

			if (linkages != null)
				this.trees.lastElement().setLinkage(linkages.get(i));
			if (similarityFunctions != null)
				this.trees.lastElement().setSimilarityFunction(similarityFunctions.get(i));
			if (transcriptions != null)
				this.trees.lastElement().build(signatures.get(i), identifiers.get(i), transcriptions.get(i));
			else
				this.trees.lastElement().build(signatures.get(i), identifiers.get(i), null);

			if (timed)
				System.out.println("TIME BUILDING TREE " + (i + 1) + ": " + ((System.currentTimeMillis() - t) / 1000.0));
		}
		if (timed)
			System.out.println("TOTAL TIME BUILDING SET: " + ((System.currentTimeMillis() - t0) / 1000.0));
	}

	public void addClusterTree(Vector<double[]> signatures, Vector<String> identifiers, Vector<String> transcriptions, ClusterLinkage linkage, SimType similarityFunction, Integer where)
	{
		long t = 0;
		ClusterTree ct = new ClusterTree();
		if (timed)
			t = System.currentTimeMillis();

		if (linkage != null)
			ct.setLinkage(linkage);
		if (similarityFunction != null)
			ct.setSimilarityFunction(similarityFunction);
		ct.build(signatures, identifiers, transcriptions);
		// The value is passed to Vector.add(int, E), so later trees shift up one position. It must
		// lie between 0 and the current number of trees.
		if (where != null)
			this.trees.add(where, ct);
		else
			this.trees.add(ct);
		treeCount++;

		if (timed)
			System.out.println("TIME BUILDING TREE: " + ((System.currentTimeMillis() - t) / 1000.0));
	}

	public Vector<String> getSimilarImages(double[] signature, int matches)
	{
		TreeMap<Double, Pair<String, String>> tm = this.getSimilarElementsInfo(signature, matches);
		Vector<String> images = new Vector<String>();

		for (double key : tm.keySet())
			images.add(tm.get(key).first);

		return images;
	}

	/**
	 * Here, tree is a position in the trees list, so its meaning changes after addClusterTree
	 * inserts a tree ahead of it.
	 */
	public Vector<String> getSimilarImages(double[] signature, int matches, int tree)
	{
		long t = 0;
		if (timed)
			t = System.currentTimeMillis();

		Vector<String> res = (this.trees.get(tree)).getSimilarImages(signature, matches);
		if (timed)
			System.out.println("TIME SEARCHING FOR MATCHES: " + ((System.currentTimeMillis() - t) / 1000.0));

		return res;
	}

	public TreeMap<Double, Pair<String, String>> getSimilarElementsInfo(double[] signature, int matches)
	{
		long t = 0;
		if (timed)
			t = System.currentTimeMillis();

		TreeMap<Double, Pair<String, String>> tm = new TreeMap<Double, Pair<String, String>>();
		TreeMap<Double, Pair<String, String>> temp;
		TreeMap<Double, Pair<String, String>> res = new TreeMap<Double, Pair<String, String>>();
		Pair<String, String> old;
		for (ClusterTree ct : this.trees)
		{
			// Each tree returns up to `matches` entries, keyed by the distance of each candidate's
			// signature from the query.
			temp = ct.getSimilarElementsInfo(signature, matches);
			for (double key : temp.keySet())
			{
				old = tm.put(key, temp.get(key));
				// Equal distances from different trees would overwrite each other. The displaced
				// pair is put back at key + 0.00001, repeatedly, until it reaches a free key. For
				// example, if two trees both return 2.0, the second put displaces the first pair,
				// which is stored again under 2.00001. Changing key does not affect the loop over
				// temp, because key is a local copy.
				while (old != null) //No dupe elements
				{
					key += 0.00001;
					old = tm.put(key, old);
				}
			}
		}

		int count = 0;
		// TreeMap iterates keys in ascending order, so this keeps the smallest pooled distances.
		// For example, with 3 trees and matches = 5, up to 15 candidates are pooled and the
		// closest 5 are returned.
		for (double key : tm.keySet())
		{
			if (count >= matches)
				break;
			res.put(key, tm.get(key));
			count++;
		}

		if (timed)
			System.out.println("TIME SEARCHING FOR MATCHES: " + ((System.currentTimeMillis() - t) / 1000.0));

		return res;
	}

	public TreeMap<Double, Pair<String, String>> getSimilarElementsInfo(double[] signature, int matches, int tree)
	{
		long t = 0;
		if (timed)
			t = System.currentTimeMillis();

		TreeMap<Double, Pair<String, String>> res = (this.trees.get(tree)).getSimilarElementsInfo(signature, matches);

		if (timed)
			System.out.println("TIME SEARCHING FOR MATCHES: " + ((System.currentTimeMillis() - t) / 1000.0));

		return res;
	}

	public Vector<Pair<String, String>> getSimilarImagesWithTranscriptions(double[] signature, int matches)
	{
		TreeMap<Double, Pair<String, String>> tm = this.getSimilarElementsInfo(signature, matches);
		Vector<Pair<String, String>> images = new Vector<Pair<String, String>>();

		for (double key : tm.keySet())
			images.add(tm.get(key));

		return images;
	}

	public Vector<Pair<String, String>> getSimilarImagesWithTranscriptions(double[] signature, int matches, int tree)
	{
		long t = 0;
		if (timed)
			t = System.currentTimeMillis();

		Vector<Pair<String, String>> v = this.trees.get(tree).getSimilarImagesWithTranscriptions(signature, matches);

		if (timed)
			System.out.println("TIME SEARCHING FOR MATCHES: " + ((System.currentTimeMillis() - t) / 1000.0));

		return v;
	}

	public void enableTimeReports()
	{
		timed = true;
	}

	public void disableTimeReports()
	{
		timed = false;
	}

	//Getter
	public int getTreeCount()
	{
		return treeCount;
	}
}
