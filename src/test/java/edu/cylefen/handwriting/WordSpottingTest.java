/*
 * Runs WordSpotting end to end on files drawn into a JUnit temporary folder: word images with a
 * transcriptions file, and ruled forms with a template. main is called with command-line flags,
 * and its printed output, the files it writes, the windows it opens and the index read back are
 * checked. printed and frame are shared helpers: one captures standard output around a task, the
 * other polls for an AWT window by title. query runs an interactive search on a second thread and
 * types into its window as a user would.
 */
package edu.cylefen.handwriting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kgm.image.ImageUtility;

public class WordSpottingTest
{
	/**
	 * A file's digit names its word here: digit 1 is "the", 2 "and", 3 "house".
	 */
	static final String[] WORDS = {"the", "and", "house"};

	@TempDir
	Path dir;

	/**
	 * Draws a word in black on white, as a PNG, in the font the query panel renders.
	 */
	static void drawWord(File file, String word, int size) throws Exception
	{
		// 460x170 canvas with the baseline at y = 130 from x = 60, leaving room for the largest
		// size, 122.
		BufferedImage image = new BufferedImage(460, 170, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 460, 170);
		g.setColor(Color.BLACK);
		g.setFont(new Font("Rage Italic", Font.PLAIN, size));
		g.drawString(word, 60, 130);
		ImageIO.write(image, "png", file);
	}

	/**
	 * Writes the words at three sizes as p1.png ... w3.png, so that some sort after
	 * transcriptions.txt, with their transcriptions, and returns the folder.
	 */
	String drawWords() throws Exception
	{
		for (int s = 0; s < 3; s++)
			for (int i = 0; i < WORDS.length; i++)
				drawWord(dir.resolve("pqw".charAt(s) + "" + (i + 1) + ".png").toFile(), WORDS[i], 104 + 9 * s);

		// Nine words in all, one per image; the index test expects each image to end up with the
		// word named by its file's digit.
		Files.writeString(dir.resolve("transcriptions.txt"), "the and house\n".repeat(3));
		return dir.toString() + "/";
	}

	/**
	 * Runs the task and returns what it printed.
	 */
	static String printed(Runnable task)
	{
		// Standard output is restored in the finally block even when the task throws, so a failing
		// run doesn't swallow later test output.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));

		try
		{
			task.run();
		}
		finally
		{
			System.setOut(out);
		}

		return bytes.toString();
	}

	static Frame frame(String title)
	{
		// Up to 100 rounds 100 ms apart, about ten seconds; a disposed window is not displayable,
		// so an earlier window with the same title is skipped.
		for (int tries = 0; tries < 100; tries++)
		{
			for (Frame frame : Frame.getFrames())
				if (title.equals(frame.getTitle()) && frame.isDisplayable()) return frame;

			kgm.utility.Utility.pause(100);
		}

		throw new AssertionError("no window " + title);
	}

	@Test
	public void indexPairsEachImageWithItsTranscriptionAndIsReloaded() throws Exception
	{
		String path = drawWords();
		// The same flags twice and then with -rebuild, so the second run can reuse what the first
		// saved and the third must not.
		String first = printed(() -> WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "2"}));
		String second = printed(() -> WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "2"}));
		String rebuilt = printed(() -> WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "2", "-rebuild"}));

		// The first and third runs print image names as they index, checked through the last name,
		// w3.png; the second run prints none of them.
		assertTrue(first.contains(": w3.png") && first.contains("Saving index"));
		assertTrue(second.contains("Loading index") && !second.contains("p1.png"));
		assertTrue(rebuilt.contains(": w3.png") && rebuilt.contains("Saving index"));

		// index.ser and transcriptions.txt now lie among the images
		for (WordSpotting.Image image : WordSpotting.getLinearIndex(path))
		{
			// The second character of the name is the digit, e.g. "q2.png" gives 2 and so
			// WORDS[1], "and".
			int number = new File(image.filename).getName().charAt(1) - '0';
			assertEquals(WORDS[number - 1], image.transcription);
			// 30 values, the same length as the Rath04 signature checked in
			// signaturesFollowTheirRules.
			assertEquals(30, ((double[]) image.signature).length);
		}
	}

	/**
	 * Types "house" in the query window of a run on the folder with the given k, and returns the
	 * printed share of each word.
	 */
	static TreeMap<String, Integer> query(String path, String k) throws Exception
	{
		Vector<String> output = new Vector<String>();
		// main blocks until the typed query is answered, so it runs on its own thread; the
		// captured output is read only after that thread ends.
		Thread query = new Thread(() -> output.add(printed(() -> WordSpotting.main(new String[] {"-images", path, "-k", k}))));
		query.start();

		// The window is shown before the panel is added to it
		JFrame window = (JFrame) frame("Word Spotting");
		// Waits up to ten seconds for the panel to appear in the content pane.
		for (int tries = 0; tries < 100 && window.getContentPane().getComponentCount() == 0; tries++)
			kgm.utility.Utility.pause(100);

		CursiveTextPanel panel = (CursiveTextPanel) window.getContentPane().getComponent(0);
		// A word that starts with a tall letter, which the panel draws near its left edge
		for (char c : "house".toCharArray())
			panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));

		// Enter is re-sent until the run ends, up to 100 times with 200 ms joins, since the panel
		// may not yet be waiting.
		for (int tries = 0; tries < 100 && query.isAlive(); tries++)
		{
			panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			query.join(200);
		}

		// Disposing makes this window non-displayable, so a later query call finds the next run's
		// window rather than this one.
		window.dispose();
		// Collects the "word: N%" lines; the TreeMap orders them by word, so values() comes back
		// as and, house, the.
		Matcher tally = Pattern.compile("(the|and|house): (\\d+)%").matcher(output.get(0));
		TreeMap<String, Integer> shares = new TreeMap<String, Integer>();
		while (tally.find())
			shares.put(tally.group(1), Integer.parseInt(tally.group(2)));

		return shares;
	}

	@Test
	public void queryTypedInTheWindowFindsItsOwnWord() throws Exception
	{
		String path = drawWords();
		TreeMap<String, Integer> shares = query(path, "3");

		assertEquals(3, shares.size());
		assertTrue(shares.get("house") > Math.max(shares.get("the"), shares.get("and")));

		// A k over the 9 images shows them all
		assertEquals(List.of(33, 33, 33), List.copyOf(query(path, "20").values()));
	}

	@Test
	public void clustersPartitionTheIndexInOneViewerEach() throws Exception
	{
		String path = drawWords();
		Vector<WordSpotting.Image> index = WordSpotting.getLinearIndex(path);
		TreeSet<String> clustered = new TreeSet<String>();
		int count = 0;

		for (Vector<WordSpotting.Image> cluster : WordSpotting.getKMeansClusters(index, 3))
		{
			for (WordSpotting.Image image : cluster)
				clustered.add(image.filename);

			count += cluster.size();
		}

		// Matching counts and distinct names prove that the clusters split the index with no image
		// left out or repeated.
		assertEquals(index.size(), count);
		assertEquals(index.size(), clustered.size());

		WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "3"});
		for (String title : new String[] {"K=1", "K=2", "K=3"})
			frame(title);
	}

	@Test
	public void formCellsOfTheIndexedFormAreCutUnderNumberedNamesReadyToIndex() throws Exception
	{
		// Three rule gaps down and two across, six cells per form.
		int[] rows = {20, 120, 220, 320}, columns = {20, 300, 580};
		new File(dir + "/forms").mkdir();

		for (int f = 1; f <= 3; f++)
		{
			BufferedImage form = new BufferedImage(600, 340, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = form.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 600, 340);
			g.setColor(Color.BLACK);

			// Each rule is drawn 3 pixels thick, centred on its template position.
			for (int y : rows)
				g.fillRect(20, y - 1, 561, 3);
			for (int x : columns)
				g.fillRect(x - 1, 20, 3, 301);

			g.setFont(new Font("Serif", Font.BOLD, 44));
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 2; c++)
					g.drawString(WORDS[(r + c + f) % 3], columns[c] + 40, rows[r] + 70);

			ImageIO.write(form, "png", new File(dir + "/forms/form" + f + ".png"));
		}

		// The first line lists the rule rows out of order and the second the columns;
		// ImagedGrid.loadLines sorts each line ascending.
		Files.writeString(dir.resolve("lines.txt"), "320 20 120 220\n20 300 580\n");
		String out = dir.resolve("cells").toString() + "/";

		// The trailing "2" selects only form2; the second run omits -template and is expected to
		// print text mentioning it.
		String cut = printed(() -> WordSpotting.main(new String[] {"-template", dir + "/lines.txt", "-output", out, dir + "/forms/", "2"}));
		String untemplated = printed(() -> WordSpotting.main(new String[] {"-output", out, dir + "/forms/"}));

		assertTrue(cut.contains("2: form2") && !cut.contains("form1") && !cut.contains("form3"));
		assertTrue(untemplated.contains("-template"));
		// Cell files are numbered in sequence across the subfolders, two per folder.
		assertEquals(Arrays.asList("0001.png", "0002.png"), Arrays.asList(new File(out + "00").list()).stream().sorted().toList());
		assertEquals(Arrays.asList("0003.png", "0004.png"), Arrays.asList(new File(out + "01").list()).stream().sorted().toList());
		int[][] cell = ImageUtility.load(out + "01/0004.png");
		// Rows 120 to 220 and columns 20 to 300 taken inclusively give 101 by 281, as
		// CellLocation.get crops.
		assertEquals(101, cell.length);
		assertEquals(281, cell[0].length);
		// The cut cells can be indexed as images in their own right.
		assertEquals(4, WordSpotting.getLinearIndex(out).size());
	}

	@Test
	public void signaturesFollowTheirRules() throws Exception
	{
		// A ring: one closed loop for McHenry11a
		int w = 100, h = 60;
		double[] ring = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				double r = Math.hypot(x - 50, y - 30);
				// Ink is 0 and paper 1 here: a ring between radii 10 and 16 about (50, 30).
				ring[y * w + x] = (r >= 10 && r <= 16) ? 0 : 1;
			}

		double[] counts = WordSpotting.getSignature_McHenry11a(ring, w, h);
		assertEquals(5, counts.length);
		assertEquals(1, counts[0] + counts[1]);

		// A bar 4 columns wide: Rath04 pads its 10 coefficients per profile with zeros
		double[] bar = new double[w * h];
		Arrays.fill(bar, 1);
		for (int y = 20; y < 45; y++)
			for (int x = 48; x < 52; x++)
				bar[y * w + x] = 0;

		double[] rath04 = WordSpotting.getSignature_Rath04(bar, w, h);
		assertEquals(30, rath04.length);
		// The first coefficient equals the ink count, 100, and the assert below expects positions
		// 4 to 9 of each of the three 10-value profiles to be zero.
		assertEquals(4 * 25, rath04[0], 1e-9);
		for (int i = 4; i < 10; i++)
			assertTrue(rath04[i] == 0 && rath04[i + 10] == 0 && rath04[i + 20] == 0);
		assertEquals(4, WordSpotting.getSignature_Rath03(bar, w, h).size());
		assertEquals(4, WordSpotting.getSignature_Dimensions(bar, w, h).length);
		assertEquals(30, WordSpotting.getSignature_Bhardwaj08(ring, w, h).length);
		assertEquals(1024, WordSpotting.getSignature_Torralba08(ring, w, h).length);
		// A signature's distance to itself must not be positive.
		assertFalse(WordSpotting.getDistance(rath04, rath04) > 0);
	}
}
