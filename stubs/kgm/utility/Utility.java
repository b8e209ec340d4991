/*
 * Stand-in for the kgm utility library, which is not served: written from this project's callers
 * only.
 */
package kgm.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * File, path and string helpers.
 */
public class Utility
{
	public static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public static String unixPath(String path)
	{
		return path.replace('\\', '/');
	}

	/**
	 * Returns true if the folder holds at least one subfolder.
	 */
	public static boolean hasDirectories(String path)
	{
		File[] files = new File(path).listFiles();

		if (files != null)
		{
			for (File file : files)
				if (file.isDirectory()) return true;
		}

		return false;
	}

	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	public static Vector<String> loadToStrings(String filename)
	{
		Vector<String> lines = new Vector<String>();

		try
		{
			lines.addAll(Files.readAllLines(new File(filename).toPath()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return lines;
	}

	/**
	 * Splits the string at the given character, dropping empty tokens.
	 */
	public static Vector<String> split(String string, char delimiter)
	{
		Vector<String> tokens = new Vector<String>();

		for (String token : string.split(java.util.regex.Pattern.quote(String.valueOf(delimiter))))
			if (!token.isEmpty()) tokens.add(token);

		return tokens;
	}

	/**
	 * Returns the file name with its extension.
	 */
	public static String getFilename(String path)
	{
		path = unixPath(path);

		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns the file name without its extension.
	 */
	public static String getFilenameName(String path)
	{
		String name = getFilename(path);
		int dot = name.lastIndexOf('.');

		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * Returns the folder of the file, ending in "/" (empty for a bare name).
	 */
	public static String getFilenamePath(String path)
	{
		path = unixPath(path);

		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns the value padded with leading zeros to the given number of digits.
	 */
	public static String toString(int value, int digits)
	{
		return String.format("%0" + digits + "d", value);
	}
}
