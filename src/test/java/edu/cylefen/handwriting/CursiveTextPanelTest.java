/*
 * Drives a 600x100 panel by building AWT key and mouse events and passing them straight to its
 * listener methods, then compares the rendered image pixel by pixel. Two tests check that text and
 * strokes change the image only in the expected ways; the others check the Enter wait, the
 * Ctrl+Enter debug window and the font-name filter.
 */
package edu.cylefen.handwriting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import kgm.image.ImageUtility;

public class CursiveTextPanelTest
{
	private CursiveTextPanel panel = new CursiveTextPanel(600, 100);

	private int[] pixels()
	{
		// Flattens the panel's image to ARGB ints so two whole frames can be compared with array
		// equality.
		return ImageUtility.to1D(ImageUtility.image2argb(panel.getImage()));
	}

	private void type(char c)
	{
		panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	private void mouse(int id, int x, int y, int clicks)
	{
		// Any id other than a click or a drag is treated as a release.
		MouseEvent e = new MouseEvent(panel, id, 0, 0, x, y, clicks, false);

		if (id == MouseEvent.MOUSE_CLICKED) panel.mouseClicked(e);
		else if (id == MouseEvent.MOUSE_DRAGGED) panel.mouseDragged(e);
		else panel.mouseReleased(e);
	}

	@Test
	public void typingDrawsTheTextAndBackspaceRemovesTheLastCharacter()
	{
		int[] blank = pixels();
		type('a');
		int[] a = pixels();
		type('b');

		assertFalse(java.util.Arrays.equals(blank, a));
		assertFalse(java.util.Arrays.equals(a, pixels()));
		type('\b');
		// Backspace must restore exactly the pixels seen after 'a', so the drawing depends only on
		// the current text.
		assertArrayEquals(a, pixels());
	}

	@Test
	public void dragDrawsAStrokeOnlyAtFullScale()
	{
		int[] blank = pixels();
		mouse(MouseEvent.MOUSE_DRAGGED, 300, 50, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, 340, 60, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 340, 60, 1);
		// At the starting scale the drag leaves every pixel as it was.
		assertArrayEquals(blank, pixels());

		mouse(MouseEvent.MOUSE_CLICKED, 10, 10, 2);
		assertEquals(600, panel.getWidth());
		mouse(MouseEvent.MOUSE_DRAGGED, 300, 50, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, 340, 60, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 340, 60, 1);
		// (320, 55) is the midpoint of the dragged segment from (300, 50) to (340, 60), so it lies
		// on the stroke.
		assertEquals(0xff000000, panel.getImage().getRGB(320, 55));
	}

	@Test
	public void enterReleasesTheWaitAndCtrlEnterShowsTheDebugView() throws Exception
	{
		Thread wait = new Thread(panel::waitForEnterKey);
		wait.start();

		// Enter is re-sent up to 50 times, 100 ms apart, because the waiting thread may not yet be
		// waiting when the first key arrives.
		for (int tries = 0; tries < 50 && wait.isAlive(); tries++)
		{
			panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			wait.join(100);
		}

		assertFalse(wait.isAlive());

		type('o');
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER, '\n'));
		// Fails with an error if no displayable window of that title appears while frame polls.
		WordSpottingTest.frame("Debug");
	}

	@Test
	public void fontFilterMatchesAnyCase()
	{
		Vector<String> all = CursiveTextPanel.getAvailableFonts(null);
		String name = all.get(0);
		// Drops the first letter and upper-cases the rest, e.g. "Serif" becomes "ERIF", so the
		// match must ignore case and accept a substring.
		Vector<String> found = CursiveTextPanel.getAvailableFonts(name.toUpperCase().substring(1));

		assertTrue(found.contains(name));
		for (String font : found)
			assertTrue(font.toLowerCase().contains(name.toLowerCase().substring(1)));
		assertTrue(found.size() <= all.size());
	}
}
