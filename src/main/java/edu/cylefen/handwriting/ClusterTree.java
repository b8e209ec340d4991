package edu.cylefen.handwriting;

import edu.ucla.sspace.clustering.HierarchicalAgglomerativeClustering;
import edu.ucla.sspace.clustering.HierarchicalAgglomerativeClustering.ClusterLinkage;
import edu.ucla.sspace.clustering.Merge;
import edu.ucla.sspace.common.Similarity.SimType;
import edu.ucla.sspace.matrix.ArrayMatrix;
import edu.ucla.sspace.util.HashMultiMap;
import edu.ucla.sspace.util.MultiMap;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import kgm.matrix.MatrixUtility;
import kgm.utility.Pair;

/**
 * The structure that keeps the hierarchical clustering of certain number of images, which's goal is to provide a simple and fast similarity search for any query image.
 *
 */
public class ClusterTree implements Serializable
{
	/**
	 * The default number of children under one node.
	 * 
	 */
	private static int DEFAULT_CLUSTER_SIZE = 250;

	/**
	 * Holds default cluster linkage that is used to determine the similarity between clusters of points. Default linkage is Complete linkage.
	 * 
	 */
	private static ClusterLinkage DEFAULT_LINKAGE = ClusterLinkage.COMPLETE_LINKAGE;

	/**
	 * Holds default similarity function used to calculate the similarity between two points. Default similarity function is Euclidean dissimilarity.
	 * 
	 */
	private static SimType DEFAULT_SIMILARITY_FUNCTION = SimType.EUCLIDEAN;

	/**
	 * The cluster linkage that is currently used when the new tree is built.
	 * 
	 */
	private ClusterLinkage linkage;

	/**
	 * The similarity function that is currently used when the new tree is built.
	 * 
	 */
	private SimType similarityFunction;

	/**
	 * Default behavior of the structure is not timing its functions. User has to enable time reports explicitly.
	 * 
	 */
	private boolean timed;

	/**
	 * Number of children in one node. If under certain node exists more than clusterSize of children nodes, that sub-tree has to be pruned. Default value is {@link #DEFAULT_CLUSTER_SIZE}, with
	 * appropriate setter and getter methods.
	 * 
	 */
	private int clusterSize = DEFAULT_CLUSTER_SIZE;

	/**
	 * The root node of the entire tree.
	 * 
	 */
	private ClusterTreeNode treeRoot;

	/**
	 * The number of points in the dataset that was used to initially build the tree.
	 * 
	 */
	private int size;

	/**
	 * Constructs an empty ClusterTree that will use {@link #DEFAULT_LINKAGE} linkage and {@link #DEFAULT_SIMILARITY_FUNCTION} similarity function to build tree.
	 * 
	 */
	public ClusterTree()
	{
		this(null, null, false);
	}

	/**
	 * Constructs an empty ClusterTree that will use specified linkage and similarity function to build tree.
	 * 
	 */
	public ClusterTree(ClusterLinkage linkage, SimType similarityFunction)
	{
		this(linkage, similarityFunction, false);
	}

	/**
	 * Constructs an empty ClusterTree that will use specified linkage and similarity function to build tree.
	 * 
	 */
	public ClusterTree(ClusterLinkage linkage, SimType similarityFunction, boolean timed)
	{
		if (linkage != null)
			this.linkage = linkage;
		else
			this.linkage = DEFAULT_LINKAGE;
		if (similarityFunction != null)
			this.similarityFunction = similarityFunction;
		else
			this.similarityFunction = DEFAULT_SIMILARITY_FUNCTION;
		this.timed = timed;
		this.treeRoot = null;
		this.size = 0;
	}

	/**
	 * Builds a tree with the given signatures and identifiers. Both vectors have to be of the same size and not null. If any of these conditions is not true, appropriate
	 * warning message is displayed.
	 * 
	 * @param signatures
	 *            the vector of vectors of doubles that represent signatures of certain number of points.
	 * @param identifiers
	 *            the vector of unique identifiers of the points represented with the first vector.
	 */
	public void build(Vector<double[]> signatures, Vector<String> identifiers)
	{
		this.build(signatures, identifiers, null);
	}

	/**
	 * Builds a tree with the given signatures and identifiers, together with transcriptions. All vectors have to be of the same size, and the first two cannot be null. If any of these
	 * conditions is not true, appropriate warning message is displayed. If third vector of transcriptions is null, it will not be taken into account.
	 * 
	 * @param signatures
	 *            the vector of vectors of doubles that represent signatures of certain number of points.
	 * @param identifiers
	 *            the vector of unique identifiers of the points represented with the first vector.
	 * @param transcriptions
	 *            the vector of transcriptions of the points represented with the first vector.
	 */
	public void build(Vector<double[]> signatures, Vector<String> identifiers, Vector<String> transcriptions)
	{
		// On any rejected input the method returns before touching treeRoot and size, so a tree
		// from an earlier build stays in place.
		if (signatures == null || identifiers == null)
		{
			System.out.println("First and second vectors cannot be null");
			return;
		}
		if (signatures.size() != identifiers.size())
		{
			System.out.println("First and second vectors must be of same size!");
			return;
		}
		if (transcriptions != null && signatures.size() != transcriptions.size())
		{
			System.out.println("If third vector is not null, all vectors must be of same size!");
			return;
		}
		if (signatures.isEmpty())
		{
			System.out.println("Vectors cannot be empty!");
			return;
		}

		//Timer
		long t = 0;

		//Build matrix from given vector for clustering 
		double[][] matrix = new double[signatures.size()][signatures.get(0).length];
		if (timed)
			t = System.currentTimeMillis();
		// Rows are the caller's arrays themselves, not copies. The column count comes from the
		// first signature, so every signature is expected to have that length.
		for (int i = 0; i < signatures.size(); i++)
			matrix[i] = signatures.get(i);
		ArrayMatrix am = new ArrayMatrix(matrix);
		if (timed)
			System.out.println("TIME PREPARING MATRIX: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");

		//Cluster the matrix
		if (timed)
			t = System.currentTimeMillis();
		HierarchicalAgglomerativeClustering hac = new HierarchicalAgglomerativeClustering();
		List<Merge> steps = hac.buildDendogram(am, linkage, similarityFunction);
		int steps_size = steps.size();
		if (timed)
			System.out.println("TIME BUILDING DENDOGRAM: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");

		//Compose results into tree, and put that tree into ClusterTreeNode structure
		if (timed)
			t = System.currentTimeMillis();

		// map tracks the original point indexes held by each live cluster id, and clusterHash
		// holds the subtree for each live id. Both start with one entry per point.
		MultiMap<Integer, Integer> map = new HashMultiMap<Integer, Integer>();
		Hashtable<Integer, ClusterTreeNode> clusterHash = new Hashtable<Integer, ClusterTreeNode>(steps_size + 10, 1);
		//Clusters in the hash table are identified by indexes, same as in dendogram
		for (int i = 0; i < am.rows(); i++) //Initialize keys and values
		{
			map.put(i, i);
			// Without transcriptions, leaves get an empty string, so every leaf still has a
			// non-null transcription.
			if (transcriptions != null)
				clusterHash.put(i, new ClusterTreeNode(signatures.get(i), identifiers.get(i), transcriptions.get(i)));
			else
				clusterHash.put(i, new ClusterTreeNode(signatures.get(i), identifiers.get(i), ""));
		}
		for (int i = 0; i < steps_size; i++)
		{
			Merge m = steps.get(i);
			map.putMany(m.remainingCluster(), map.remove(m.mergedCluster())); //All merged points move into remaining cluster key

			// Both ids are removed before the new node is stored under the remaining id, so the
			// table holds one subtree per live cluster. The remaining cluster becomes ctn1 and the
			// merged one becomes ctn2, which decides ties during search.
			ClusterTreeNode remaining = clusterHash.remove(m.remainingCluster()); //Remove pointers to deleted clusters/trees/sub-trees/..., put a pointer to the new tree/sub-tree/cluster/...
			ClusterTreeNode merged = clusterHash.remove(m.mergedCluster()); //Remove pointers to deleted clusters/trees/sub-trees/..., put a pointer to the new tree/sub-tree/cluster/...
			ClusterTreeNode n = new ClusterTreeNode(remaining, merged);
			clusterHash.put(m.remainingCluster(), n);
		}

		if (timed)
			System.out.println("TIME BUILDING TREE: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");

		//Get information needed
		ClusterTreeNode root = null;
		// Each merge drops one entry net, so n points need n-1 merges to leave a single root. If
		// more entries are left, the loop below keeps whichever one Hashtable iteration visits
		// last.
		if (clusterHash.keySet().size() != 1)
			System.out.println("Problem during clustering - there should be only one node left");
		for (Object key : clusterHash.keySet())
			root = clusterHash.get(key);
		treeRoot = root;
		// size counts input points, not tree nodes, and is set only after a completed build.
		size = signatures.size();
	}

	/**
	 * Returns the vector of strings that represent images that are identified with most similar signatures to the given signature.
	 * 
	 * @param signature
	 *            the vector representing the signature of the image for which we need somo similar images from the built tree
	 * @param matches
	 *            the number of matches we need
	 */
	public Vector<String> getSimilarImages(double[] signature, int matches)
	{
		long t = 0;
		Vector<String> images = new Vector<String>();

		TreeMap<Double, Pair<String, String>> chosenImages = this.getSimilarElementsInfo(signature, matches);

		if (timed)
			t = System.currentTimeMillis();
		for (double key : chosenImages.keySet())
			images.add(chosenImages.get(key).first);
		if (timed)
			System.out.println("IMAGE VECTOR BUILD TIME: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");

		return images;
	}

	/**
	 * Returns the map of distances (as keys) to pairs of identifiers and transcriptions of points (as values), for number of points (matches) identified with most similar
	 * signatures to the given signature.
	 * 
	 * @param signature
	 *            the vector representing the signature of the image for which we need somo similar images from the built tree
	 * @param matches
	 *            the number of matches we need
	 */
	public TreeMap<Double, Pair<String, String>> getSimilarElementsInfo(double[] signature, int matches)
	{
		//Take the needed clusters and images
		ClusterTreeNode root = treeRoot; //Starting from the root
		long t = 0;
		if (timed)
			t = System.currentTimeMillis();

		// Requires treeRoot from a completed build. The search descends to the child with the
		// nearer average signature, with ties going to ctn1. It does so only while that child
		// still holds at least matches leaves; otherwise it stops so the scan below can still fill
		// the result. clusterSize is read here, so changing it after build affects later searches.
		while (root.numSons >= clusterSize) //Decide until which root we want to go - until the number of leafs is lesser than max cluster size (assuming the tree was built that way)
		{
			//Identify error (should not show)
			if (root.ctn1 == null)
				System.out.println("ERROR NO CTN1");
			if (root.ctn2 == null)
				System.out.println("ERROR NO CTN2");

			// Children are compared only by their average signature, so the nearest single leaf
			// can lie under the child not taken.
			double d1 = MatrixUtility.ssd(root.ctn1.averageSignature, signature);
			double d2 = MatrixUtility.ssd(root.ctn2.averageSignature, signature);
			if (d1 <= d2 && root.ctn1.numSons >= matches)
				root = root.ctn1;
			else if (d2 < d1 && root.ctn2.numSons >= matches)
				root = root.ctn2;
			else
				break;
		} //This is our root cluster deep tree-search, now all the leafs from that root have to be included in the T-S (temporary cluster)

		//Return the different temporary cluster with best match
		TreeMap<Double, Pair<String, String>> chosenImages = new TreeMap<Double, Pair<String, String>>(); //Chosen images inside the given cluster and the distances to it (the size is the same as in matches)
		int chosenCount = 0;
		double max_dist = -1.0;
		Pair<String, String> old;
		// The node reached here must be an inner node, because leaves have no sons vector. The
		// first matches leaves are taken outright; after that, a leaf replaces the farthest kept
		// one only when strictly nearer. max_dist holds that farthest distance.
		for (ClusterTreeNode n : root.sons) //Iterate through the cluster and find matches
		{
			double dist = MatrixUtility.ssd(n.averageSignature, signature);
			if (chosenCount < matches || dist < max_dist)
			{
				if (chosenCount < matches)
				{
					if (chosenCount == 0 || max_dist < dist)
						max_dist = dist;
					old = chosenImages.put(dist, new Pair<String, String>(n.identifier, n.transcription));
					while (old != null) //No dupe elements
					{
						// Distances are TreeMap keys, so an equal distance would overwrite an
						// entry. The displaced pair is re-inserted at key + 0.00001 until a free
						// key is found. Example: two leaves at 4.0 end up under 4.0 and 4.00001,
						// so reported distances can sit slightly above the real ones.
						dist += 0.00001;
						old = chosenImages.put(dist, old);
					}
					chosenCount++;
				}
				else
				{
					// Removing the farthest entry first keeps the map at matches entries, and
					// lastKey then gives the new farthest distance.
					chosenImages.remove(max_dist);
					old = chosenImages.put(dist, new Pair<String, String>(n.identifier, n.transcription));
					while (old != null)
					{
						dist += 0.00001;
						old = chosenImages.put(dist, old);
					}
					max_dist = chosenImages.lastKey();
				}
			}
		}
		if (timed)
			System.out.println("CLUSTER SEARCH TIME: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");
		// Keys ascend, so iteration yields the nearest first. The map has at most matches entries,
		// and fewer when the node has fewer leaves.
		return chosenImages;
	}

	/**
	 * Returns the vector of pairs of strings (each pair consists of identifier and transcription) that represent images that are identified with most similar signatures to the
	 * given signature.
	 * 
	 * @param signature
	 *            the vector representing the signature of the image for which we need somo similar images from the built tree
	 * @param matches
	 *            the number of matches we need
	 */
	public Vector<Pair<String, String>> getSimilarImagesWithTranscriptions(double[] signature, int matches)
	{
		long t = 0;
		Vector<Pair<String, String>> images = new Vector<Pair<String, String>>();

		TreeMap<Double, Pair<String, String>> chosenImages = this.getSimilarElementsInfo(signature, matches);

		if (timed)
			t = System.currentTimeMillis();
		for (double key : chosenImages.keySet())
			images.add(chosenImages.get(key));
		if (timed)
			System.out.println("IMAGE IDENTIFIER VECTOR BUILD TIME: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");

		return images;

	}

	/**
	 * Sets the max number of children under one node.
	 * 
	 */
	public void setClusterSize(int newClusterSize)
	{
		// The value is not validated, and it takes effect at the next search as well as the next
		// build.
		clusterSize = newClusterSize;
	}

	/**
	 * Gets the max number of children under one node.
	 * 
	 */
	public int getClusterSize()
	{
		return clusterSize;
	}

	/**
	 * Sets the cluster linkage used by the structure for calculating the similarity between groups of points.
	 * 
	 */
	public void setLinkage(ClusterLinkage newLinkage)
	{
		// Unlike the constructor, this stores null as given instead of the default. Only the next
		// build reads it; the same holds for setSimilarityFunction.
		linkage = newLinkage;
	}

	/**
	 * Gets the cluster linkage used by the structure for calculating the similarity between groups of points.
	 * 
	 */
	public ClusterLinkage getLinkage()
	{
		return linkage;
	}

	/**
	 * Sets the similarity function that is used to calculate the distance between points in the space.
	 * 
	 */
	public void setSimilarityFunction(SimType newSimilarityFunction)
	{
		similarityFunction = newSimilarityFunction;
	}

	/**
	 * Gets the default similarity function that is used to calculate the distance between points in the space.
	 * 
	 */
	public static SimType getDefaultSimilarityFunction()
	{
		return DEFAULT_SIMILARITY_FUNCTION;
	}

	/**
	 * Gets the similarity function that is used to calculate the distance between points in the space.
	 * 
	 */
	public SimType getSimilarityFunction()
	{
		return similarityFunction;
	}

	//Toggle time reports for the structure
	public void enableTimeReports()
	{
		timed = true;
	}

	public void disableTimeReports()
	{
		timed = false;
	}

	//Getters
	public int getSize()
	{
		return size;
	}

	/**
	 * A leaf carries one point's signature, identifier and transcription. An inner node joins the
	 * two subtrees of one merge step.
	 */
	private static class ClusterTreeNode implements Serializable
	{
		private ClusterTreeNode ctn1; //Sub-tree 1
		private ClusterTreeNode ctn2; //Sub-tree 2
		private Vector<ClusterTreeNode> sons; //Vector of leaf clusters
		private String identifier; //Id of the node in the hierarchy
		private double[] averageSignature; //Average signature for easy match search
		private int numSons; //Number of leaf clusters under this cluster
		private String transcription; //Optional parameter

		//Constructor for a leaf
		private ClusterTreeNode(double[] signature, String imageIdentifier, String transcription)
		{
			this.ctn1 = null;
			this.ctn2 = null;
			this.sons = null;
			this.numSons = 0;
			// The leaf keeps the caller's array itself as its average signature, and it counts as
			// one leaf when merged even though numSons is 0.
			this.averageSignature = signature;
			this.identifier = imageIdentifier;
			this.transcription = transcription;
		}

		//Constructor for non-leafs
		private ClusterTreeNode(ClusterTreeNode c1, ClusterTreeNode c2)
		{
			this.transcription = "";

			//Calculate the number of leaf children
			this.averageSignature = new double[c1.averageSignature.length];
			this.numSons = 0;
			// m and r weight c2 and c1 by their leaf counts, with a leaf weighing 1, so the result
			// is the mean over all leaves below. Example: c1 with 3 leaves averaging 2.0 and c2 a
			// single leaf at 6.0 give numSons 4 and (2.0*3 + 6.0*1)/4 = 3.0.
			int m = 1, r = 1;
			if (c2.numSons == 0)
				this.numSons++;
			else
			{
				this.numSons += c2.numSons;
				m = c2.numSons;
			}
			if (c1.numSons == 0)
				this.numSons++;
			else
			{
				this.numSons += c1.numSons;
				r = c1.numSons;
			}

			//Calculate the average signature of leafs under this node
			for (int i = 0; i < averageSignature.length; i++)
				averageSignature[i] = ((c1.averageSignature[i] * r) + (c2.averageSignature[i] * m)) / (this.numSons);

			//Initialize leafs
			this.sons = new Vector<ClusterTreeNode>();

			// Every inner node keeps its own flat list of all leaves below it, with c2's first, so
			// the search can scan a chosen node without recursion. Each leaf appears in the list
			// of every ancestor.
			if (c2.sons != null)
				sons.addAll(c2.sons);
			else
				sons.add(c2);
			if (c1.sons != null)
				sons.addAll(c1.sons);
			else
				sons.add(c1);

			//Store sub-trees for the descent during search
			ctn1 = c1;
			ctn2 = c2;
		}
	}
}
