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
	static final String[] WORDS = {"the", "and", "the", "of", "and", "the"};

	@TempDir
	Path dir;

	/**
	 * Draws a word in black on white, as a PNG.
	 */
	static void drawWord(File file, String word, int x, int y) throws Exception
	{
		BufferedImage image = new BufferedImage(240, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 80);
		g.setColor(Color.BLACK);
		g.setFont(new Font("Serif", Font.BOLD, 44));
		g.drawString(word, x, y);
		ImageIO.write(image, "png", file);
	}

	/**
	 * Writes the words as 0001.png ... with their transcriptions, and returns the folder.
	 */
	String drawWords() throws Exception
	{
		for (int i = 0; i < WORDS.length; i++)
			drawWord(dir.resolve(String.format("%04d.png", i + 1)).toFile(), WORDS[i], 20 + i, 55);

		Files.writeString(dir.resolve("transcriptions.txt"), "the and the\nof and the\n");
		return dir.toString() + "/";
	}

	/**
	 * Runs the task and returns what it printed.
	 */
	static String printed(Runnable task)
	{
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
		for (int tries = 0; tries < 100; tries++)
		{
			for (Frame frame : Frame.getFrames())
				if (frame.getTitle().equals(title) && frame.isDisplayable()) return frame;

			kgm.utility.Utility.pause(100);
		}

		throw new AssertionError("no window " + title);
	}

	@Test
	public void indexPairsEachImageWithItsTranscriptionAndIsReloaded() throws Exception
	{
		String path = drawWords();

		for (WordSpotting.Image image : WordSpotting.getLinearIndex(path))
		{
			int number = Integer.parseInt(new File(image.filename).getName().substring(0, 4));
			assertEquals(WORDS[number - 1], image.transcription);
			assertEquals(30, ((double[]) image.signature).length);
		}

		String first = printed(() -> WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "2"}));
		String second = printed(() -> WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "2"}));

		assertTrue(first.contains("6: 0006.png") && first.contains("Saving index"));
		assertTrue(second.contains("Loading index") && !second.contains("0001.png"));
	}

	@Test
	public void queryTypedInTheWindowPrintsTheTally() throws Exception
	{
		String path = drawWords();
		Vector<String> output = new Vector<String>();
		Thread query = new Thread(() -> output.add(printed(() -> WordSpotting.main(new String[] {"-images", path, "-k", "4"}))));
		query.start();

		CursiveTextPanel panel = (CursiveTextPanel) ((JFrame) frame("Word Spotting")).getContentPane().getComponent(0);
		for (char c : "the".toCharArray())
			panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));

		for (int tries = 0; tries < 100 && query.isAlive(); tries++)
		{
			panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			query.join(200);
		}

		Matcher tally = Pattern.compile("(the|and|of): (\\d+)%").matcher(output.get(0));
		int total = 0, words = 0;

		for (; tally.find(); words++)
			total += Integer.parseInt(tally.group(2));

		assertEquals(3, words);
		assertEquals(100, total);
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

		assertEquals(index.size(), count);
		assertEquals(index.size(), clustered.size());

		WordSpotting.main(new String[] {"-images", path, "-cluster", "-k", "3"});
		for (String title : new String[] {"K=1", "K=2", "K=3"})
			frame(title);
	}

	@Test
	public void formCellsAreCutUnderNumberedNamesReadyToIndex() throws Exception
	{
		int[] rows = {20, 120, 220, 320}, columns = {20, 300, 580};
		BufferedImage form = new BufferedImage(600, 340, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = form.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 600, 340);
		g.setColor(Color.BLACK);

		for (int y : rows)
			g.fillRect(20, y - 1, 561, 3);
		for (int x : columns)
			g.fillRect(x - 1, 20, 3, 301);

		g.setFont(new Font("Serif", Font.BOLD, 44));
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 2; c++)
				g.drawString(WORDS[r * 2 + c], columns[c] + 40, rows[r] + 70);

		ImageIO.write(form, "png", dir.resolve("form.png").toFile());
		Files.writeString(dir.resolve("lines.txt"), "320 20 120 220\n20 300 580\n");
		String out = dir.resolve("cells").toString() + "/";

		WordSpotting.main(new String[] {"-template", dir + "/lines.txt", "-output", out, dir + "/form.png"});

		assertEquals(Arrays.asList("0001.png", "0002.png"), Arrays.asList(new File(out + "00").list()).stream().sorted().toList());
		assertEquals(Arrays.asList("0003.png", "0004.png"), Arrays.asList(new File(out + "01").list()).stream().sorted().toList());
		int[][] cell = ImageUtility.load(out + "01/0004.png");
		assertEquals(101, cell.length);
		assertEquals(281, cell[0].length);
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
		assertEquals(4 * 25, rath04[0], 1e-9);
		for (int i = 4; i < 10; i++)
			assertTrue(rath04[i] == 0 && rath04[i + 10] == 0 && rath04[i + 20] == 0);
		assertEquals(4, WordSpotting.getSignature_Rath03(bar, w, h).size());
		assertEquals(4, WordSpotting.getSignature_Dimensions(bar, w, h).length);
		assertEquals(30, WordSpotting.getSignature_Bhardwaj08(ring, w, h).length);
		assertEquals(1024, WordSpotting.getSignature_Torralba08(ring, w, h).length);
		assertFalse(WordSpotting.getDistance(rath04, rath04) > 0);
	}
}
