/*
 * Tests a tree and a set of trees built from signature vectors by checking their searches against
 * a brute-force ranking of the same points. makeGroups fills the three shared vectors with
 * well-separated Gaussian clouds, and nearest ranks whatever those vectors hold by
 * MatrixUtility.ssd to the query. Because nearest reads the fields, they must hold exactly the
 * points the structure under test saw before an answer is compared, which is why the set test
 * swaps in its accumulated copies.
 */
package edu.cylefen.handwriting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.Random;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kgm.matrix.MatrixUtility;
import kgm.utility.Pair;

public class ClusterTreeTest
{
	private Vector<double[]> signatures = new Vector<double[]>();
	private Vector<String> identifiers = new Vector<String>();
	private Vector<String> transcriptions = new Vector<String>();

	/**
	 * Fills the vectors with 100 points around each of the given centres, named "word<group>-<i>".
	 */
	private void makeGroups(int first_group, int groups)
	{
		// Seeding with the first group makes each call repeatable, and clearing means every call
		// replaces the earlier points, so callers that still need them copy the vectors first.
		Random random = new Random(first_group);
		signatures.clear();
		identifiers.clear();
		transcriptions.clear();

		for (int g = first_group; g < first_group + groups; g++)
		{
			for (int i = 0; i < 100; i++)
			{
				// Group g centres on (100g, -50g, 0) with unit-variance noise, e.g. group 1 at
				// (100, -50, 0) and group 2 at (200, -100, 0), so clouds lie far apart compared
				// with their spread.
				signatures.add(new double[] {100.0 * g + random.nextGaussian(), -50.0 * g + random.nextGaussian(), random.nextGaussian()});
				identifiers.add("word" + g + "-" + i);
				transcriptions.add("word" + g);
			}
		}
	}

	/**
	 * Sorts every stored index by its distance to the query; the stream is ordered, so the sort is
	 * stable and ties keep insertion order.
	 */
	private Vector<String> nearest(double[] query, int matches)
	{
		return IntStream.range(0, signatures.size()).boxed()
			.sorted(Comparator.comparingDouble(i -> MatrixUtility.ssd(signatures.get(i), query)))
			.limit(matches).map(identifiers::get).collect(Collectors.toCollection(Vector::new));
	}

	@Test
	public void searchReturnsTheNearestFirstWithTranscriptions()
	{
		makeGroups(0, 3);
		ClusterTree tree = new ClusterTree();
		tree.build(signatures, identifiers, transcriptions);
		// Lies within a unit or so of the group 1 centre, so all five nearest points carry
		// "word1".
		double[] query = {100.3, -50.2, 0.1};

		Vector<Pair<String, String>> found = tree.getSimilarImagesWithTranscriptions(query, 5);

		assertEquals(nearest(query, 5), found.stream().map(p -> p.first).collect(Collectors.toCollection(Vector::new)));
		for (Pair<String, String> p : found)
			assertEquals("word1", p.second);

		// A small tree gives fewer than ten merges
		signatures.setSize(5);
		identifiers.setSize(5);
		// Only the first five signatures and identifiers remain, and the transcriptions are passed
		// as null, since only getSimilarImages is asked of this tree.
		tree.build(signatures, identifiers, null);
		assertEquals(nearest(query, 3), tree.getSimilarImages(query, 3));
	}

	@Test
	public void rejectedBuildKeepsTheEarlierTree()
	{
		makeGroups(0, 3);
		ClusterTree tree = new ClusterTree();
		tree.build(signatures, identifiers, transcriptions);
		double[] query = {0.2, 0.1, 0.0};
		Vector<String> before = tree.getSimilarImages(query, 3);

		Vector<double[]> other = new Vector<double[]>(signatures.subList(0, 10));
		// Ten signatures against 300 identifiers; the asserts expect this build to be refused and
		// the earlier tree to stay as it was.
		tree.build(other, identifiers, null);

		assertEquals(300, tree.getSize());
		assertEquals(before, tree.getSimilarImages(query, 3));
		assertEquals(nearest(query, 3), before);
	}

	@Test
	public void setKeepsItsTreesMergesTheNearestAndShiftsIndexesOnInsert()
	{
		ClusterTreeSet set = new ClusterTreeSet();
		makeGroups(4, 1);
		set.addClusterTree(signatures, identifiers, transcriptions, null, null, null);
		double[] near_held = {400.0, -200.0, 0.0};
		Vector<String> held = set.getSimilarImages(near_held, 3, 0);

		Vector<Vector<double[]>> signature_sets = new Vector<Vector<double[]>>();
		Vector<Vector<String>> identifier_sets = new Vector<Vector<String>>();
		// Copies, because each makeGroups call clears the shared vectors; these collect every
		// point of the set in tree order.
		Vector<double[]> all = new Vector<double[]>(signatures);
		Vector<String> all_identifiers = new Vector<String>(identifiers);

		// Runs for g = 0 and g = 2, giving one tree of groups 0 and 1 and one of groups 2 and 3.
		for (int g = 0; g < 4; g += 2)
		{
			makeGroups(g, 2);
			signature_sets.add(new Vector<double[]>(signatures));
			identifier_sets.add(new Vector<String>(identifiers));
			all.addAll(signatures);
			all_identifiers.addAll(identifiers);
		}

		set.build(signature_sets, identifier_sets);
		// Halfway between group 1 (second tree) and group 2 (third tree)
		double[] query = {150.0, -75.0, 0.0};
		Vector<String> second_tree = set.getSimilarImages(query, 4, 1);

		// Gives nearest all 500 points: group 4 plus groups 0 to 3.
		signatures = all;
		identifiers = all_identifiers;
		assertEquals(3, set.getTreeCount());
		assertEquals(held, set.getSimilarImages(near_held, 3, 0));
		assertEquals("word4", set.getSimilarImagesWithTranscriptions(near_held, 1, 0).get(0).second);
		assertEquals(nearest(query, 4), set.getSimilarImages(query, 4));
		assertEquals(nearest(near_held, 3), set.getSimilarImages(near_held, 3));

		makeGroups(5, 1);
		// The last argument 0 places the new tree first, so the tree searched as index 1 before is
		// now index 2.
		set.addClusterTree(signatures, identifiers, transcriptions, null, null, 0);

		assertEquals(4, set.getTreeCount());
		assertEquals(second_tree, set.getSimilarImages(query, 4, 2));
	}
}
