package edu.cylefen.handwriting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kgm.image.ImageUtility;

public class PageBreakTest
{
	static final int TITLE = 640;

	@TempDir
	static Path dir;

	/**
	 * Draws a 1200x1600 page: 30 text lines of dark glyphs, 40 rows apart, every fifth one short,
	 * and a centred title set apart after the twelfth, its top row at TITLE. If labeled, the
	 * title's rows are marked red in the middle column.
	 */
	static BufferedImage drawPage(boolean labeled)
	{
		Random random = new Random(1);
		BufferedImage page = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1200, 1600);
		g.setColor(Color.BLACK);

		for (int line = 0, y = 100; line < 30; line++, y += 40)
		{
			if (line == 12)
			{
				for (int x = 450; x < 750; x += 14)
					g.fillRect(x, TITLE, 8, 12);
				y += 160;
			}

			for (int x = 100 + random.nextInt(14); x < ((line % 5 == 4) ? 600 : 1100); x += 10 + random.nextInt(8))
				g.fillRect(x, y, 6, 12);
		}

		if (labeled)
		{
			g.setColor(Color.RED);
			g.fillRect(590, TITLE - 20, 20, 52);
		}

		return page;
	}

	@BeforeAll
	static void drawPages() throws Exception
	{
		new File("tmp").mkdirs();
		new File(dir.toFile(), "labeled").mkdirs();
		ImageIO.write(drawPage(false), "png", dir.resolve("page.png").toFile());
		ImageIO.write(drawPage(true), "png", dir.resolve("labeled/page.png").toFile());
	}

	@Test
	public void mainCountsTheTitleAsATruePositive()
	{
		String printed = WordSpottingTest.printed(() -> PageBreak.main(new String[] {dir + "/"}));

		assertTrue(printed.contains("True positives: 1\n"));
		assertTrue(printed.contains("False positives: 0\n"));
		assertTrue(printed.contains("Precision: 1.0\nRecall: 1.0"));
		assertTrue(new File("tmp/vertical_sums.txt").exists());
	}

	@Test
	public void rotationIsFoundAndUndone()
	{
		PageBreak page = new PageBreak(dir + "/page.png");
		page.rotate(3);

		assertEquals(-3, page.unrotate(10), 1);
		assertEquals(0, page.getRotation(), 1);
	}

	@Test
	public void breaksFallInTheLargeGap()
	{
		PageBreak page = new PageBreak(PageBreak.load(dir + "/page.png"));
		Vector<Integer> breaks = page.getBreaks(page.getEdgeSums());

		assertTrue(breaks.stream().anyMatch(y -> y > 580 && y < 740), breaks.toString());
	}

	@Test
	public void titleAndSpacingRules()
	{
		int[][] white = new int[20][50];
		for (int[] row : white)
			Arrays.fill(row, 0xffffffff);
		PageBreak page = new PageBreak(white);
		Vector<Integer> even = new Vector<Integer>(List.of(0, 40, 80, 140, 180, 220, 261, 300));
		Vector<Integer> spaced = new Vector<Integer>(List.of(0, 40, 80, 141, 181, 221, 261, 300));

		// Spacing 40 (the median), so a gap above a title must be over 60
		assertEquals(List.of(), page.getVerticallySpacedTitles(even));
		assertEquals(List.of(141), page.getVerticallySpacedTitles(spaced));
		assertEquals(3, PageBreak.median(new Vector<Integer>(List.of(4, 1, 3, 2))));
		assertEquals(0, PageBreak.median(new Vector<Integer>()));

		// A blank window counts only when it stops short of column 0
		assertTrue(page.hasWhiteSpace(5, 11, 10));
		assertFalse(page.hasWhiteSpace(5, 10, 10));

		// Two short lines set apart: the first, 2 rows high, has under half the titles' mean count
		Vector<Integer> lines = new Vector<Integer>(List.of(40, 80, 120, 160, 260, 360, 400, 440, 480, 520, 620, 720, 760, 800, 840));
		int[][] text = new int[900][1200];
		for (int[] row : text)
			Arrays.fill(row, 0xffffffff);
		for (int line : lines)
			for (int y = line; y < line + ((line == 260) ? 2 : 12); y++)
				Arrays.fill(text[y], 100, (line == 260 || line == 620) ? 500 : 1100, 0xff000000);
		assertEquals(List.of(620), new PageBreak(text).getShortTitles(lines));
	}
}
