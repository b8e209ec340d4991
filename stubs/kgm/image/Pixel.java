/*
 * Stand-in for the kgm image library, which is not served: written from this project's callers
 * only.
 */
package kgm.image;

/**
 * A pixel position.
 */
public class Pixel
{
	public int x;
	public int y;

	public Pixel(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
