/*
 * Builds an index of handwritten word images and answers queries against it by comparing numeric
 * signatures. Each image becomes a signature through getSignature, which hands off to one of the
 * getSignature_* feature extractors (at present the column-profile one). getLinearIndex walks a
 * directory tree, computes signatures and pairs each with a transcription token, and main caches
 * the result in index.ser. main runs in one of three modes: it cuts form images into per-cell
 * images using a template, clusters the index with k-means, or ranks every indexed image by
 * distance to a word drawn in a panel. Signatures are held as Object, so getSignature, getDistance
 * and getKMeansClusters must agree on the concrete type, currently double[].
 */
package edu.cylefen.handwriting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;

import kgm.image.ImageUtility;
import kgm.image.ImageViewer;
import kgm.image.Pixel;
import kgm.matrix.MatrixUtility;
import kgm.ml.KMeans;
import kgm.utility.Pair;
import kgm.utility.Utility;

public class WordSpotting
{
	/**
	 * One index entry; a Vector of these is serialized whole to index.ser, so every field value
	 * must itself be serializable.
	 */
	public static class Image implements Serializable
	{
		/**
		 * Holds whatever getSignature returned; getDistance and getKMeansClusters cast it to
		 * double[].
		 */
		public Object	signature;
		public String	filename;
		/**
		 * Null when the image's directory had no transcriptions.txt.
		 */
		public String	transcription;

		public Image(Object signature,
			String filename,
			String transcription)
		{
			this.signature = signature;
			this.filename = filename;
			this.transcription = transcription;
		}
	}

	public static class InnerProduct implements MatrixUtility.Distance
	{
		/**
		 * Returns the negative log of the dot product after normalizing both vectors: identical
		 * directions give 0, a dot of 0.5 gives about 0.693, a dot of 0 gives positive infinity
		 * and a negative dot gives NaN.
		 */
		public double evaluate(double[] x, double[] y)
		{
			MatrixUtility.normalize(x);
			MatrixUtility.normalize(y);

			return -Math.log(MatrixUtility.dot(x, y));
		}
	}

	/**
	 * Returns four size measures of the ink: the standard deviations of the two point coordinates,
	 * their ratio and their product, e.g. deviations 20 and 10 give 2 and 200; with no ink points
	 * all four stay 0.
	 */
	public static double[] getSignature_Dimensions(double[] image, int w, int h)
	{
		double[] signature = new double[4];

		int h_new = 100;
		double[][] image2D = MatrixUtility.to2D(h, w, image);
		// The single factor keeps the aspect ratio while bringing the height to 100, e.g. a
		// 50-pixel-high image is scaled by 2.0.
		image2D = ImageUtility.resizeBicubic(
			image2D, (double) h_new / h);
		image = MatrixUtility.to1D(image2D);

		// Sizes are read again because resizing changed them, and the grid below would be indexed
		// wrongly with the old ones.
		h = image2D.length;
		w = image2D[0].length;

		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		image = ig.getGrayscaleImage();

		double[][] X = ImageUtility.getPointMatrix(image, w, h);

		if (X.length > 0)
		{
			double[] Xmean = MatrixUtility.mean(X);
			double[] Xstd = MatrixUtility.std(X, Xmean);

			signature[0] = Xstd[0];
			signature[1] = Xstd[1];
			// A zero second deviation, such as a single horizontal row of ink, would divide by
			// zero, so the ratio is set to 0.
			signature[2] = (Xstd[1] != 0 ? Xstd[0] / Xstd[1] : 0);
			signature[3] = Xstd[0] * Xstd[1];
		}

		return signature;
	}

	/**
	 * Produces one four-value row per column that holds ink, so the result's length depends on the
	 * word's width and on how many columns are empty.
	 */
	public static Vector<double[]> getSignature_Rath03(
		double[] image, int w, int h)
	{
		Vector<double[]> signature = new Vector<double[]>();


		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);

		int baseline = ig.getBaseline_Mean();
		// Shifting by -(baseline - h/2) moves the mean baseline to the middle row, e.g. h = 60 and
		// baseline 40 give a shift of -10, so the baseline lands on row 30.
		image = ImageUtility.translate(ig.getGrayscaleImage(),
			w, h, 0, -(baseline-h/2), 0);
		double[][] image2D = ImageUtility.crop(MatrixUtility.to2D(h, w, image));
		image = MatrixUtility.to1D(image2D);

		// Cropping changes the image size, so w and h must be reread before the column scan.
		h = image2D.length;
		w = image2D[0].length;

		for (int x = 0; x < w; x++)
		{
			int total = 0;
			int top = -1;
			int bottom = 0;
			int transitions = 0;

			for (int y = 0; y < h; y++)
			{
				// Values above 0.5 count as ink.
				if (image[x + y*w] > 0.5)
				{
					total++;
					if (top < 0) top = y;
					bottom = y;
					// Adds one for each ink pixel whose pixel above is also ink, so a solid
					// vertical run of 5 pixels adds 4.
					if (y > 0 && image[x + (y-1)*w] > 0.5) transitions++;
				}
			}

			if (total > 0)
			signature.add(new double[] {total, top, bottom, transitions});
		}

		return signature;
	}

	/**
	 * Turns the column profiles into a fixed-length vector, so images of any width can be
	 * compared: each of three profiles is passed through a DCT and its first c coefficients are
	 * kept, giving 3*c = 30 values.
	 */
	public static double[] getSignature_Rath04(
		double[] image, int w, int h)
	{
		int c = 10;
		double[] signature = new double[3*c];

		int w_new = 200;
		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		int baseline = ig.getBaseline_Mean();
		image = ImageUtility.translate(ig.getGrayscaleImage(),
			w, h, 0, -(baseline-h/2), 0);
		double[][] image2D = ImageUtility.crop(MatrixUtility.to2D(h, w, image));
		image = MatrixUtility.to1D(image2D);


		h = image2D.length;
		w = image2D[0].length;

		double[] p_profile = new double[w];
		double[] u_profile = new double[w];
		double[] l_profile = new double[w];

		for (int x = 0; x < w; x++)
		{
			int total = 0;
			int top = -1;
			int bottom = 0;

			for (int y = 0; y < h; y++)
			{
				if (image[x + y*w] > 0.5)
				{
					total++;
					if (top < 0) top = y;
					bottom = y;
				}
			}

			// An empty column gets top 0, and bottom stays at its initial 0, so both profiles read
			// 0 there.
			if (top < 0) top = 0;
			p_profile[x] = total;
			u_profile[x] = top;
			l_profile[x] = bottom;
		}

		double[] p_profile_f = MatrixUtility.dct(p_profile);
		double[] u_profile_f = MatrixUtility.dct(u_profile);
		double[] l_profile_f = MatrixUtility.dct(l_profile);

		// Layout is [0, c) projection, [c, 2c) upper, [2c, 3c) lower; a word narrower than c
		// columns, e.g. w = 6, leaves indices 6 to 9 of each block at 0.
		for (int i = 0; i < c; i++)
		{
			signature[i] = (p_profile.length > i ? p_profile_f[i] : 0);
			signature[i+c] = (u_profile.length > i ? u_profile_f[i] : 0);
			signature[i+2*c] = (l_profile.length > i ? l_profile_f[i] : 0);
		}

		return signature;
	}

	/**
	 * Describes the ink's shape by 30 central moments of the standardized point coordinates,
	 * covering every pair of exponents whose sum is 3 to 7 (4 + 5 + 6 + 7 + 8 = 30 pairs).
	 */
	public static double[] getSignature_Bhardwaj08(
		double[] image, int w, int h)
	{
		double[] signature = new double[30];

		int h_new = 200;
		double[][] image2D = MatrixUtility.to2D(h, w, image);
		image2D = ImageUtility.resizeBicubic(
			image2D, (double) h_new / h);
		image = MatrixUtility.to1D(image2D);

		h = image2D.length;
		w = image2D[0].length;

		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		image = ig.getGrayscaleImage();

		double[][] X = ImageUtility.getPointMatrix(image, w, h);

		double[] Xmean = MatrixUtility.mean(X);
		double[] Xstd = MatrixUtility.std(X, Xmean);
		// Standardizing by mean and deviation makes the moments independent of where the word sits
		// and how large it is.
		MatrixUtility.normalize(X, Xmean, Xstd);

		signature[0] = MatrixUtility.moment(X, 0.0, 3.0);
		signature[1] = MatrixUtility.moment(X, 3.0, 0.0);
		signature[2] = MatrixUtility.moment(X, 1.0, 2.0);
		signature[3] = MatrixUtility.moment(X, 2.0, 1.0);

		signature[4] = MatrixUtility.moment(X, 0.0, 4.0);
		signature[5] = MatrixUtility.moment(X, 4.0, 0.0);
		signature[6] = MatrixUtility.moment(X, 1.0, 3.0);
		signature[7] = MatrixUtility.moment(X, 3.0, 1.0);
		signature[8] = MatrixUtility.moment(X, 2.0, 2.0);

		signature[9] = MatrixUtility.moment(X, 0.0, 5.0);
		signature[10] = MatrixUtility.moment(X, 5.0, 0.0);
		signature[11] = MatrixUtility.moment(X, 1.0, 4.0);
		signature[12] = MatrixUtility.moment(X, 4.0, 1.0);
		signature[13] = MatrixUtility.moment(X, 2.0, 3.0);
		signature[14] = MatrixUtility.moment(X, 3.0, 2.0);

		signature[15] = MatrixUtility.moment(X, 0.0, 6.0);
		signature[16] = MatrixUtility.moment(X, 6.0, 0.0);
		signature[17] = MatrixUtility.moment(X, 1.0, 5.0);
		signature[18] = MatrixUtility.moment(X, 5.0, 1.0);
		signature[19] = MatrixUtility.moment(X, 2.0, 4.0);
		signature[20] = MatrixUtility.moment(X, 4.0, 2.0);
		signature[21] = MatrixUtility.moment(X, 3.0, 3.0);

		signature[22] = MatrixUtility.moment(X, 0.0, 7.0);
		signature[23] = MatrixUtility.moment(X, 7.0, 0.0);
		signature[24] = MatrixUtility.moment(X, 1.0, 6.0);
		signature[25] = MatrixUtility.moment(X, 6.0, 1.0);
		signature[26] = MatrixUtility.moment(X, 2.0, 5.0);
		signature[27] = MatrixUtility.moment(X, 5.0, 2.0);
		signature[28] = MatrixUtility.moment(X, 3.0, 4.0);
		signature[29] = MatrixUtility.moment(X, 4.0, 3.0);

		return signature;
	}

	/**
	 * Returns the cleaned, baseline-centred and cropped word resampled to 32 by 32, i.e. 1024 raw
	 * intensities, whatever the input size.
	 */
	public static double[] getSignature_Torralba08(
		double[] image, int w, int h)
	{
		int h_new = 200;
		int size = 32;
		double[][] image2D = MatrixUtility.to2D(h, w, image);
		image2D = ImageUtility.resizeBicubic(
			image2D, (double) h_new / h);
		image = MatrixUtility.to1D(image2D);

		h = image2D.length;
		w = image2D[0].length;

		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);

		int baseline = ig.getBaseline_Mean();
		image = ImageUtility.translate(ig.getGrayscaleImage(),
			w, h, 0, -(baseline-h/2), 0);

		image2D = ImageUtility.crop(MatrixUtility.to2D(h, w, image));
		image = MatrixUtility.to1D(image2D);

		h = image2D.length;
		w = image2D[0].length;
		image = ImageUtility.resize(image, w, h, size, size);

		return image;
	}

	/**
	 * Counts structural features after thinning: enclosed background regions and stroke end points
	 * on each side of the baseline, and ink pixels on the baseline row; it also opens a debug
	 * window on every call.
	 */
	public static double[] getSignature_McHenry11a(
		double[] image, int w, int h)
	{
		ImagedGrid ig = new ImagedGrid(image, w, h);
		// The baseline is taken before thinning, while the strokes are still at full width.
		int baseline = ig.getBaseline_Mean();
		ig.hilditch();
		image = ig.getGrayscaleImage();

		Vector<Pixel> endpoints = ImageUtility.getEndPoints(image, w, h);
		// Groups of the negative image are background regions; after the groups touching the
		// border are merged, the largest is removed as the outer background, and the remaining
		// groups are the enclosed loops.
		Vector<Vector<Pixel>> groups = ImageUtility.getGroups(
			MatrixUtility.to2D(
				h, w, ImageUtility.getNegative(image)), 1, false);
		groups = ImageUtility.mergeBorderGroups(groups, w, h);
		int[] displayed_image = ImageUtility.to1D(ImageUtility.n2argb(
			ImageUtility.getGroups(groups, w, h), w, h));
		ImageUtility.drawLine(displayed_image, w, h, 0, baseline, w-1, baseline, 0xff);
		ImageUtility.drawBoxes(displayed_image, w, h, endpoints, 2, 0xff0000);
		ImageViewer.show(displayed_image, w, h, w, "Debug");
		groups.remove(ImageUtility.getLargestGroup(groups));
		Vector<Pixel> group_means = ImageUtility.getGroupMeans(groups);

		int loops_above = 0;
		int loops_below = 0;

		// The side is decided by comparing each group mean's y with the baseline row; the same
		// test is applied to end points below.
		for (int i = 0; i < groups.size(); i++)
		{
			if (group_means.get(i).y > baseline)
				loops_above++;
			else
				loops_below++;
		}

		int endpoints_above = 0;
		int endpoints_below = 0;

		for (int i = 0; i < endpoints.size(); i++)
		{
			if (endpoints.get(i).y > baseline)
				endpoints_above++;
			else
				endpoints_below++;
		}

		int intersections = 0;

		for (int x = 0; x < w; x++)
		{
			if (image[x+w*baseline] > 0.5) intersections++;
		}

		return new double[] {
			loops_above, loops_below, endpoints_above, endpoints_below,
				intersections };
	}

	/**
	 * The one switch point for the feature type; indexing and querying both call it, so after
	 * changing it a cached index.ser must be rebuilt with -rebuild.
	 */
	public static Object getSignature(double[] image_g, int w, int h)
	{
		return getSignature_Rath04(image_g, w, h);
	}

	public static double getDistance(Object signature0, Object signature1)
	{
		// Lower values mean more alike, since main sorts results in ascending order and shows the
		// first k.
		return MatrixUtility.distance((double[]) signature0, (double[]) signature1);
	}

	/**
	 * When the directory has subdirectories it recurses into each one and indexes no files at this
	 * level; otherwise it indexes every file here in sorted name order.
	 */
	public static Vector<Image> getLinearIndex(String image_path)
	{
		Vector<Image> index = new Vector<Image>();
		Vector<String> transcriptions = null;
		image_path = Utility.unixPath(image_path);

		// The trailing slash lets file names be appended directly below.
		if (!image_path.endsWith("/"))
			image_path += "/";

		if (Utility.hasDirectories(image_path))
		{
			for (File file: new File(image_path).listFiles())
			{
				System.out.println("Indexing: " + file.getAbsolutePath());

				if (file.isDirectory())
					index.addAll(getLinearIndex(file.getAbsolutePath()));
			}

			return index;
		}

		// Tokens from all lines are pooled in order, so the n-th indexed image receives the n-th
		// space-separated word.
		if (Utility.exists(image_path + "transcriptions.txt"))
		{
			Vector<String> lines = Utility.loadToStrings(image_path + "transcriptions.txt");
			transcriptions = new Vector<String> ();

			for (String line: lines)
			{
				Vector<String> tokens = Utility.split(line, ' ');

				for (int i = 0; i < tokens.size(); i++)
					transcriptions.add(tokens.get(i));
			}
		}

		File[] files = new File(image_path).listFiles();
		// Sorted so that the numbered images line up with the transcription tokens
		Arrays.sort(files);

		for (int i = 0; i < files.length; i++)
		{
			// Text files and the cached index are skipped; every other file is loaded as an image.
			if (files[i].getName().endsWith(".txt")
				|| files[i].getName().equals("index.ser")) continue;
			// The printed number counts skipped files as well.
			System.out.println((i + 1) + ": " + files[i].getName());

			int[][] image = ImageUtility.load(files[i].getAbsolutePath());
			double[] image_g = ImageUtility.argb2g(image);
			Object signature = getSignature(image_g, image[0].length, image.length);
			// index.size() before the add is the count of images already indexed in this call,
			// e.g. the third image gets token 2; having fewer tokens than images makes get throw.
			index.add(new Image(signature, files[i].getAbsolutePath(), (transcriptions != null) ? transcriptions.get(index.size()) : null));
		}

		return index;
	}

	/**
	 * KMeans returns lists of positions into the signature list, which are mapped back to the
	 * Image entries at the same positions in index.
	 */
	public static Vector<Vector<Image>> getKMeansClusters(
		Vector<Image> index, int k)
	{
		Vector<Vector<Image>> clusters = new Vector<Vector<Image>> ();
		Vector<double[]> signatures = new Vector<double[]> ();

		for (int i = 0; i < index.size(); i++)
			signatures.add((double[]) index.get(i).signature);

		Vector<Vector<Integer>> cluster_indices = KMeans.cluster(signatures, k, 10);

		for (int i = 0; i < cluster_indices.size(); i++)
		{
			clusters.add(new Vector<Image> ());

			for (int j = 0; j < cluster_indices.get(i).size(); j++)
				clusters.lastElement().add(index.get(cluster_indices.get(i).get(j)));
		}

		return clusters;
	}

	/**
	 * Fills a symmetric n by n matrix by computing only the lower triangle with its diagonal and
	 * mirroring it, e.g. n = 3 takes 6 distance calls instead of 9.
	 */
	public static double[][] getDistances(Vector<Image> index)
	{
		int n = index.size();
		double[][] distances = new double[n][n];

		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j <= i; j++)
			{
				double tmpd = getDistance(index.get(i).signature, index.get(j).signature);
				distances[i][j] = tmpd;
				distances[j][i] = tmpd;
			}
		}

		return distances;
	}

	/**
	 * A form path argument selects cell extraction; otherwise the index is loaded or built and
	 * then clustered with -cluster, or queried with a drawn word.
	 */
	public static void main(String[] args)
	{
		Pair<Vector<Integer>, Vector<Integer>> template_lines = null;
		String form_path = null;
		String image_path = null;
		String output_path = "tmp/cache/";
		int form_index = -1;
		boolean CLUSTER = false;
		boolean REBUILD_INDEX = false;
		int k = 10;

		// With no arguments a default image directory is used, so it runs straight into query
		// mode.
		if (args.length == 0)
			args = new String[] {"-images", "../../Data/NARA/DataSets/1930_ChampaignCounty/Transcribed_Cells/"};

		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-?"))
			{
				System.out.println("Usage: WordSpotting [options] [form path] [form index]");
				System.out.println();
				System.out.println("Options: ");
				System.out.println("  -?: display this help");
				System.out.println("  -template: the form template to use");
				System.out.println("  -output: the output path");
				System.out.println("  -images: the image path");
				System.out.println("  -cluster: cluster images");
				System.out.println("  -rebuild: rebuild the index");
				System.out.println("  -k: the number of images to retrieve or clusters");
				System.out.println();
				System.exit(0);
			}
			else if (args[i].equals("-template"))
				template_lines = ImagedGrid.loadLines(args[++i]);
			else if (args[i].equals("-output"))
				output_path = args[++i];
			else if (args[i].equals("-images"))
				image_path = args[++i];
			else if (args[i].equals("-cluster"))
				CLUSTER = true;
			else if (args[i].equals("-rebuild"))
				REBUILD_INDEX = true;
			else if (args[i].equals("-k"))
				k = Integer.valueOf(args[++i]);
			else if (form_path == null)
				form_path = args[i];
			else
				form_index = Integer.valueOf(args[i]) - 1;
		}

		// Cell-extraction mode returns before any index work.
		if (form_path != null)
		{
			if (template_lines == null)
			{
				System.out.println("Forms are cut by a template: give -template");
				return;
			}

			// Cell Extractor
			long t0 = System.currentTimeMillis();
			Vector<String> files = new Vector<String> ();
			File file = new File(form_path);

			if (file.isDirectory())
			{
				for (File f: file.listFiles())
					if (!f.isDirectory() && !f.getName().endsWith(".txt"))
						files.add(Utility.unixPath(f.getAbsolutePath()));
				// Sorted so that the form index counts the forms in name order
				Collections.sort(files);
			}
			else
				files.add(Utility.unixPath(file.getAbsolutePath()));

			// File.mkdir creates only the last directory of the path, so the parent of the output
			// path must already exist.
			if (!Utility.exists(output_path)) new File(output_path).mkdir();

			for (int i = 0; i < files.size(); i++)
			{
				if ((form_index < 0) || (i == form_index))
				{
					String filename = files.get(i);
					String name = Utility.getFilenameName(filename);
					System.out.println((i+1) + ": " + name);

					int[][] image = ImagedGrid.load(filename);
					ImagedGrid.CellLocation[][] cells = ImagedGrid.getCellLocations(image, template_lines, false, "");

					for (int c = 0; c < cells[0].length; c++)
					{
						// Each template column gets its own folder, named from the column number.
						String path = output_path + Utility.toString(c, 2) + "/";
						if (!Utility.exists(path)) new File(path).mkdir();
						// Numbers cells so columns continue one another, e.g. a template with 12
						// first-list lines and c = 2 gives r0 = 20, so row 1 is saved as cell 21;
						// row 0 is not saved.
						int r0 = c * (template_lines.first.size() - 2);

						for (int r = 1; r < cells.length; r++)
							ImageUtility.save(path + Utility.toString(r0+r, 4) + ".png", cells[r][c].get(image));
					}

					System.out.println();
				}
			}

			System.out.println("Elapsed time: " + (System.currentTimeMillis() - t0) / 1000.0 + " s");

			return;
		}

		Vector<Image> index = null;

		if (!image_path.endsWith("/"))
			image_path += "/";

		// The cached index is reused unless -rebuild is given, even if the images have changed. An
		// index that cannot be read is built again.
		if (Utility.exists(image_path + "index.ser") && !REBUILD_INDEX)
		{
			System.out.print("Loading index...");

			try (FileInputStream fis = new FileInputStream(image_path + "index.ser");
				ObjectInputStream ois = new ObjectInputStream(fis))
			{
				index = (Vector<Image>) ois.readObject();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			System.out.println("done.");
		}

		// Still null when no cache exists, -rebuild was given, or reading the cache failed.
		if (index == null)
		{
			long t0 = System.currentTimeMillis();
			index = getLinearIndex(image_path);
			System.out.println("\nElapsed time: " + (System.currentTimeMillis() - t0) / 1000.0 + " s\n");

			System.out.print("Saving index... ");

			try
			{
				FileOutputStream fos = new FileOutputStream(image_path + "index.ser");
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(index);
				oos.close();
				fos.close();
			}
			catch (Exception e) { e.printStackTrace(); }

			System.out.println("done.");
		}

		if (CLUSTER)
		{
			Vector<Vector<Image>> clusters = null;

			// Compute the clusters
			long t0 = System.currentTimeMillis();
			clusters = getKMeansClusters(index, k);
			System.out.println("\nElapsed time: " + (System.currentTimeMillis() - t0) / 1000.0 + " s\n");

			for (int i = 0; i < clusters.size(); i++)
			{
				ImageViewer viewer = new ImageViewer("K=" + (i+1));

				for (int j = 0; j < clusters.get(i).size(); j++)
					viewer.add(ImageUtility.load(clusters.get(i).get(j).filename));
			}

			return;
		}

		// Query mode: the user writes a word in the panel, and waitForEnterKey blocks until Enter
		// is pressed.
		CursiveTextPanel panel = new CursiveTextPanel(1500, 150);
		Vector<Pair<Double, Integer> > results = new Vector<Pair<Double, Integer> >();
		TreeMap<String, Integer> tally = new TreeMap<String, Integer> ();
		JFrame frame = new JFrame("Word Spotting");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS));
		frame.setSize(panel.getImage().getWidth() + 20, panel.getImage().getHeight() + 50);
		frame.add(panel);
		panel.requestFocus();
		panel.waitForEnterKey();

		// The query is converted to grayscale the same way indexed images are, so their signatures
		// are comparable.
		double[] image_g = ImageUtility.argb2g(ImageUtility.image2argb(panel.getImage()));
		Object signature = getSignature(image_g, panel.getImage().getWidth(), panel.getImage().getHeight());

		// Every transcription starts at 0 so the increment below can call get without finding
		// null.
		for (int i = 0; i < index.size(); i++)
			if (index.get(i).transcription != null) tally.put(index.get(i).transcription, 0);

		long t0 = System.currentTimeMillis();

		for (int i = 0; i < index.size(); i++)
		{
			double distance = getDistance(signature, index.get(i).signature);
			results.add(new Pair<Double, Integer>(distance, i));
		}

		// The first k entries after sorting are shown and tallied, all of them when the index holds
		// fewer.
		Collections.sort(results);
		// Caps k to the number of results, so asking for 10 from a 4-image index shows and tallies
		// 4.
		k = Math.min(k, results.size());
		ImageViewer viewer = new ImageViewer();

		for (int j = 0; j < k; j++)
		{
			int i = results.get(j).second;
			viewer.add(ImageUtility.load(index.get(i).filename), -1, -1, true);
			if (tally != null && index.get(i).transcription != null)	tally.put(index.get(i).transcription, tally.get(index.get(i).transcription) + 1);
		}

		System.out.println("\nElapsed time: " + (System.currentTimeMillis() - t0) / 1000.0 + " s\n");

		if (!tally.isEmpty())
		{
			// Integer division truncates the share, e.g. 1 of 3 prints 33%; an empty index leaves
			// the tally empty, so k = 0 is never divided by.
			for (String key: tally.keySet()) System.out.println(key + ": " + (100 * tally.get(key) / k) + "%");
		}
	}
}
