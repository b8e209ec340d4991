/*
 * Stand-in for the Im2Learn library, which is not served: written from this project's callers
 * only.
 */
package ncsa.im2learn.core.datatype;

/**
 * A gray image: one byte per pixel, row-major.
 */
public class ImageObject
{
	private byte[] data;
	private int cols;
	private int rows;

	public ImageObject(byte[] data, int cols, int rows)
	{
		this.data = data;
		this.cols = cols;
		this.rows = rows;
	}

	public Object getData()
	{
		return data;
	}

	public int getNumCols()
	{
		return cols;
	}

	public int getNumRows()
	{
		return rows;
	}
}
