/*
 * Finds likely section breaks, such as titles, on scanned text pages and scores the result against
 * labeled images. Each page is held as a color array and a binarized grayscale array (1 for ink, 0
 * for paper), with shared width, height and two spacing estimates derived from the page size. Most
 * methods read the binary array row-major at y*width+x. The main flow takes per-row ink counts
 * from getEdgeSums, turns them into text line positions with getTextLines, and estimates the left
 * text edge with getTextMargin. It then tries the title detectors in a fixed order until one
 * returns lines. Static helpers supply medians, averages, overlays, ground-truth loading and
 * evaluation.
 */
package edu.cylefen.handwriting;

import java.io.File;
import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;

import kgm.image.ImageUtility;
import kgm.image.ImageViewer;
import kgm.image.JavaCVUtility;
import kgm.matrix.MatrixUtility;
import kgm.utility.Histogram;
import kgm.utility.Pair;
import kgm.utility.Utility;

import ncsa.im2learn.core.datatype.ImageObject;
import ncsa.im2learn.core.io.ImageLoader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides the capability to detect page breaks.
 */
public class PageBreak
{
	// Constants /////
	static double MAX_LINE_NUM = 120.0;
	/**
	 * Both limits divide the page size in setImage. A page 2400 wide and 3000 tall gives a
	 * character_space of 20 and a line_space of 25, and the detectors scale their pixel thresholds
	 * by these two values.
	 */
	static double MAX_CHAR_NUM = 120.0;
	
	/// Instance Variables /////
	private double character_space;	// Width of a "typical" character in page
	/**
	 * getTextLines also uses this as the minimum vertical distance between two kept lines.
	 */
	private double line_space;		// Expected gap between consecutive lines in page
	
	private int[][] image_rgb; 		// color image
	/**
	 * Row-major, index y*width+x. After binarize it holds only 1 and 0, and the detectors test
	 * pixels with == 1.
	 */
	private double[] image_g; 		// grayscale image (binarized)
	private int width; 				// image width
	private int height; 			// image height
	
	/**
	 * Class constructor (filename).
	 * @param filename
	 */
	public PageBreak(String filename) {
		int[][] image = null;
		
		image = ImageUtility.load(filename);
		
		setImage(image);
	}
	
	/**
	 * Class constructor (image).
	 * @param image
	 */
	public PageBreak(int[][] image) {
		setImage(image);
	}
	
	/**
	 * Class constructor (image).
	 * @param image
	 * @param w
	 * @param h
	 */
	public PageBreak(double[] image, int w, int h) {
		// The grayscale input is turned into ARGB rows first, so this route goes through the same
		// binarization as the other constructors.
		setImage(ImageUtility.to2D(ImageUtility.g2argb(image, w, h), w, h));
	}
	
	/**
	 * Sets the page image and binarizes its grayscale version.
	 * @param image
	 */
	public void setImage(int[][] image) {
		// The color array is kept as given; the grayscale copy is derived from it and then
		// overwritten in place by binarize.
		this.image_rgb = image;
		this.image_g = ImageUtility.argb2g(this.image_rgb);
		
		// Width comes from the first row, so the image needs at least one row.
		this.width = image_rgb[0].length;
		this.height = image_rgb.length;
		
		// Spacing is recomputed for every new image, so thresholds follow the page size, not the
		// pixel density.
		this.character_space = width/MAX_CHAR_NUM;
		this.line_space = height/MAX_LINE_NUM;
		
		// binarize must run exactly once per image, because a second pass would swap ink and
		// paper.
		binarize();
	}
	
	/**
	 * Returns the color image.
	 * @return
	 */
	public int[][] getColorImage() {
		return this.image_rgb;
	}
	
	/**
	 * Returns the grayscale image.
	 * @return
	 */
	public double[] getGrayscaleImage() {
		return this.image_g;
	}
	
	/**
	 * Returns the image width.
	 * @return
	 */
	public int getWidth() {
		return this.width;
	}
	
	/**
	 * Returns the image height.
	 * @return
	 */
	public int getHeight() {
		return this.height;
	}
	
	/**
	 * Displays the image.
	 */
	public void show() {
		ImageViewer viewer = new ImageViewer(this.image_rgb, this.width, this.height, 800, "Page");
		// The binary array is added as a second view next to the color page.
		viewer.add(this.image_g, this.width, this.height, true);
		
		return;
	}
	
	/**
	 * Crops the image.
	 * @param margin
	 */
	public void crop(int margin) {
		// Both arrays are cropped by the same margin on every side so their pixels stay aligned.
		this.image_rgb = ImageUtility.crop(this.image_rgb, margin, margin, this.width-2*margin, this.height-2*margin);
		this.image_g = ImageUtility.crop(this.image_g, this.width, this.height, margin, margin, 
				this.width-2*margin, this.height-2*margin);
		this.width = this.width-2*margin-margin+1;
		this.height = this.height-2*margin-margin+1;
		
		return;
	}
	
	
	/**
	 * Binarizes the grayscale image, marking dark pixels as 1 and light pixels as 0.
	 */
	public void binarize()
	{
		// Not idempotent: pixels below 0.5 (dark) become 1 and all others become 0, so a 1 becomes
		// 0 on a second run and a 0 becomes 1.
		for (int i=0; i<image_g.length; i++)
		{
			// Fill dark areas
			if (image_g[i] < 0.5)
			{
				image_g[i] = 1;
			}
			else
			{
				image_g[i] = 0;
			}
		}
		
		return;
	}
	
	/**
	 * Scales the image by the given amount.
	 * @param scale
	 */
	public void scale(double scale) {
		this.image_rgb = ImageUtility.resize(this.image_rgb, scale);
		// The grayscale array is reshaped with the old height and width, so the size fields must
		// not be updated before this line.
		this.image_g = MatrixUtility.to1D(ImageUtility.resize(MatrixUtility.to2D(this.height, this.width, this.image_g), scale));
		
		// The new size is read back from the resized color image, so both arrays are assumed to
		// resize to the same dimensions.
		this.height = this.image_rgb.length;
		this.width = this.image_rgb[0].length;
		
		return;
	}
	
	/**
	 * Thins the image and saves the result to tmp/output.jpg.
	 */
	public void thin() {
		// Thins image_g in place, then writes a viewable copy under tmp, which must be writable.
		thin(this.image_g, this.width, this.height);
		
		ImageUtility.save("tmp/output.jpg", 
				ImageUtility.to2D(ImageUtility.g2argb(this.image_g, this.width, this.height), this.width, this.height));
		
		return;
	}
	
	/**
	 * Thins the image using Hilditch's algorithm.
	 */
	public void hilditch() {
		ImageUtility.hilditch(this.image_g, this.width, this.height);

		return;
	}
	
	/**
	 * Thickens all the image elements.
	 */
	public void thicken() {
		this.image_g = ImageUtility.thicken(this.image_g, this.width, this.height);
		
		return;
	}
	
	/**
	 * Get horizontal and vertical pixel sums in the image.
	 * @return
	 */
	public Pair<double[], double[]> getEdgeSums() {
		// horizontal_sums is indexed by column x and vertical_sums by row y; for example, a row
		// holding 30 ink pixels gets vertical_sums[y] = 30.
		double[] horizontal_sums = new double[this.width];
		double[] vertical_sums = new double[this.height];
		
		int at = 0;
		
		for (int x=0; x<this.width; x++) {
			for (int y=0; y<this.height; y++) {
				at = y*this.width+x;
				
				horizontal_sums[x] += this.image_g[at];
				vertical_sums[y] += this.image_g[at];
			}
		}
		
		// Both profiles are also written to tmp as one value per line.
		MatrixUtility.save("tmp/horizontal_sums.txt", horizontal_sums, "\n");
		MatrixUtility.save("tmp/vertical_sums.txt", vertical_sums, "\n");
		
		return new Pair<double[], double[]>(horizontal_sums, vertical_sums);
	}
	
	/**
	 * Get text lines in the page.
	 * @param vals
	 * @return
	 */
	public Pair<Vector<Integer>, Vector<Integer>> getTextLines(double[] vals) {
		// Find the number of peaks on a curve
		double avg = 0.0;
		
		for (int i=0; i<vals.length; i++) {
			avg += vals[i];
		}
		
		// An empty input gives NaN here, no run is found, and top.get(0) below then throws.
		avg /= vals.length;
		
		Vector<Integer> top = new Vector<Integer>();
		Vector<Integer> middle = new Vector<Integer>();
		
		boolean start = false;
		int start_index = 0;
		
		// A two-state scan: outside a run, a value above 0.7*avg opens one; inside, the first
		// value below 1.3*avg closes it. The start and the midpoint are recorded on close. With
		// avg 100 and values 50, 80, 200, 120, the run opens at 1 and closes at 3, giving top 1
		// and middle 2. A run still open at the end of the array is dropped.
		for (int i=0; i<vals.length; i++) {
			if (start) {
				if (vals[i] < avg*1.3) {
					top.add(start_index);
					middle.add(start_index+(i-start_index)/2);
					
					start = false;
				}
			} else {
				if (vals[i] > avg*0.7) {
					start_index = i;
					start = true;
				}
			}
		}
		
		// Candidates closer than line_space to the last kept one are merged away, so kept lines
		// are at least one line_space apart. The first candidate is always kept.
		Vector<Integer> top_ans = new Vector<Integer>();
		top_ans.add(top.get(0));
		int top_index = 0;
		for (int i=1; i<top.size(); i++)
		{
			if (top.get(i)-top_ans.get(top_index) >= this.line_space)
			{
				top_ans.add(top.get(i));
				top_index++;
			}
		}
		
		Vector<Integer> middle_ans = new Vector<Integer>();
		middle_ans.add(middle.get(0));
		int middle_index = 0;
		for (int i=1; i<middle.size(); i++)
		{
			if (middle.get(i)-middle_ans.get(middle_index) >= this.line_space)
			{
				middle_ans.add(middle.get(i));
				middle_index++;
			}
		}
		
		return new Pair<Vector<Integer>, Vector<Integer>>(top_ans, middle_ans);
	}
	
	/**
	 * Measure the margin where the digital text starts.
	 * @param lines
	 * @return
	 */
	public int getTextMargin(Vector<Integer> lines) {
		Vector<Integer> starting_point = new Vector<Integer>();
		
		// Four typical character widths of blank space must precede the first ink pixel of a
		// line's text. A character_space of 20 gives 80 pixels.
		int space = (int)(this.character_space*4);
		
		for (int line : lines) {
			for (int i=0; i<this.width; i++) {
				int at = line*this.width+i;
			
				if (this.image_g[at] == 1) {
					// The check starts one pixel left of the ink pixel. hasWhiteSpace fails near
					// the left edge, so a qualifying pixel must sit at x of at least space+2.
					if (hasWhiteSpace(line, i-1, space)) {
						starting_point.add(i);
						
						break;
					}
				}
			}
		}
		
		// Lines without a qualifying pixel add nothing; if none qualifies, median returns 0.
		return median(starting_point);
	}
	
	/**
	 * Tries to identify centered titles in the page.
	 * @param lines
	 * @param margin
	 * @return
	 */
	public Vector<Integer> getCenteredTitles(Vector<Integer> lines, int margin) {
		Vector<Integer> titles_offset = new Vector<Integer>();
		Vector<Integer> titles_line = new Vector<Integer>();
		// Gaps larger than two expected line spacings mark a line as set apart from its
		// neighbours.
		double dist = 2.0*this.line_space;
		
		// Find candidate titles
		for (int j=2; j<lines.size()-2; j++) {
			int prev_line = lines.elementAt(j-1);
			int line = lines.elementAt(j);
			int next_line = lines.elementAt(j+1);
			
			// The search runs from 15 character widths right of the margin to halfway between the
			// margin and the right edge. The isolation test inside does not depend on i.
			for (int i=margin+(int)(15*this.character_space); i<margin+(this.width-margin)/2; i++) {
				if ((line-prev_line > dist&&next_line-line > dist)||(line-prev_line > dist&&lines.elementAt(j+2)-next_line > dist)) {
					int at = line*this.width+i;
				
					if (this.image_g[at] == 1) {
						// A candidate is the first ink pixel with 15 blank character widths to its
						// left and some ink in the 4 character widths ending 10 characters to its
						// right, so it starts text after a wide indent.
						if (hasWhiteSpace(line, i-1, (int)(15*this.character_space))&&
								!hasWhiteSpace(line, (int)(i+10*this.character_space), (int)(4*this.character_space))) {
							titles_line.add(line);
							titles_offset.add(i);
						
							break;
						}
					}
				}
			}
		}
		
		if (titles_offset.isEmpty()) return titles_offset;
		
		// Remove extraneous titles
		int median = median(titles_offset);
		Vector<Integer> titles = new Vector<Integer>();
		
		for (int i=0; i<titles_offset.size(); i++) {
			int off = titles_offset.elementAt(i);
			
			if (Math.abs(off-median) < 0.3*median) {
				titles.add(titles_line.elementAt(i));
			}
		}
		
		// Remove double titles
		for (int i=titles.size()-1; i>=1; i--) {
			int line1 = titles.elementAt(i);
			int line2 = titles.elementAt(i-1);
			
			if (lines.indexOf(line1)-lines.indexOf(line2) == 1) {
				titles.remove(i);
			}
		}
		
		return titles;
	}
	
	/**
	 * Worries about those writers who underline their titles.
	 * @param lines
	 * @param margin
	 * @return
	 */
	public Vector<Integer> getUnderlines(Vector<Integer> lines, int margin) {
		Vector<Integer> under = new Vector<Integer>();
		Vector<Integer> underlines = new Vector<Integer>();
		
		int size = 0;
		
		// Measure the size of all the horizontal runs in the page
		for (int i=0; i<this.height; i++) {
			size = 0;
			int max_size = 0;
			
			for (int j=margin; j<margin+(this.width-margin)/2; j++) {
				int at = i*this.width+j;
				
				if (this.image_g[at] == 0) {
					if (size > max_size)
						max_size = size;
					size = 0;
				} else {
					size++;
				}
			}
			
			if (size > max_size)
				max_size = size;
			
			under.add(max_size);
		}
		
		// Find long runs (likely underlines)
		for (int seg_line=0; seg_line<under.size(); seg_line++) {
			// Rows with a run longer than four character widths, such as more than 80 pixels when
			// character_space is 20, count as underline rows.
			if (under.elementAt(seg_line) > 4.0*this.character_space) {
				underlines.add(seg_line);
			}
		}
		
		under.clear();
		
		for (int i=0; i<underlines.size(); i++) {
			int line = underlines.elementAt(i);
			
			int prev_index = 0;
			
			// Assumes lines is ascending: prev_index ends as the last line above the underline
			// row, or 0 if none is above.
			for (int j=0; j<lines.size(); j++) {
				int l = lines.elementAt(j);
				
				if (l < line) {
					prev_index = j;
				}
			}
			
			// An underline is kept if no earlier line exists, or if the gap above the preceding
			// text line, or the gap before that one, is at least two line spacings.
			if (prev_index == 0||(prev_index >= 1&&lines.elementAt(prev_index)-lines.elementAt(prev_index-1) >= 2.0*this.line_space)||
					(prev_index >= 2&&lines.elementAt(prev_index-1)-lines.elementAt(prev_index-2) >= 2.0*this.line_space)) {
				under.add(line);
			}
		}
		
		for (int i=under.size()-1; i>=0; i--) {
			// Needs at least two lines. Underlines above the second line or below the
			// second-to-last line are discarded.
			if (under.elementAt(i) < lines.elementAt(1)||under.elementAt(i) > lines.elementAt(lines.size()-2)) {
				under.remove(i);
			}
		}
		
		Vector<Integer> under_final = new Vector<Integer>();
		
		for (int ul : under) {
			int dist2 = -1;
			int min_dist = -1;
			int closer = -1;
			
			// Each underline is mapped to its nearest text line; on ties the earlier line wins
			// because only a strictly smaller distance replaces it.
			for (int cl : lines) {
				dist2 = Math.abs(ul-cl);
				
				if (min_dist == -1||dist2 < min_dist) {
					min_dist = dist2;
					closer = cl;
				} else {
					continue;
				}
			}
			
			// Several underline rows often map to one text line, so each line is reported once.
			if (!under_final.contains(closer))
				under_final.add(closer);
		}
		
		return under_final;
	}
	
	/**
	 * Tries to detect titles that are shorter than the surrounding text lines.
	 * @param lines
	 * @return
	 */
	public Vector<Integer> getShortTitles(Vector<Integer> lines) {
		Vector<Integer> titles_offset = new Vector<Integer>();
		Vector<Integer> titles_count = new Vector<Integer>();
		Vector<Integer> titles_line = new Vector<Integer>();
		
		int[] offsets = new int[lines.size()];
		int[] count = new int[lines.size()];
		
		Vector<Integer> distances = new Vector<Integer>();
		
		// Get vertical distances between lines
		for (int i=0; i<lines.size()-1; i++) {
			distances.add(lines.elementAt(i+1)-lines.elementAt(i));
		}
		
		// The isolation gap here is 20% above the median line spacing rather than a fixed multiple
		// of line_space.
		double dist = 1.2*median(distances);
		
		// Find whitespace at the right of lines
		int margin = (int)(0.25*this.width);
		
		// For each row, the scan runs right to left from three quarters of the width. It stops at
		// the first ink pixel that has more ink within three character widths beginning one
		// character to its left, which is taken as the row's right text end.
		for (int j=0; j<this.height; j++) {
			for (int i=this.width-margin; i>margin; i--) {
				int at = j*this.width+i;
				
				if (this.image_g[at] == 1) {
					if (!hasWhiteSpace(j, i-(int)(this.character_space), (int)(3*this.character_space))) {
						int closest = 0;
						
						// closest follows the last line at or above row j. At the first line below
						// j it switches to that line only if that line is strictly nearer.
						for (int l=0; l<lines.size(); l++) {
							int line = lines.get(l);
							
							if (line > j) {
								if (Math.abs(j-lines.get(closest)) > Math.abs(j-line)) {
									closest = l;
								}
										
								break;
							}
							
							closest = l;
						}
						
						offsets[closest] += i;
						count[closest]++;
						
						break;
					}
				}
			}
		}
		
		// Integer division gives each line's mean right end. Lines that received no rows keep 0.
		for (int i=0; i<offsets.length; i++) {
			if (offsets[i] != 0)
				offsets[i] /= count[i];
		}
		
		int avg_offset = 0;
		
		for (int i=0; i<offsets.length; i++) {
			avg_offset += offsets[i];
		}
		
		// The mean includes lines with 0, so many empty lines lower the reference. An empty lines
		// list divides by zero here.
		avg_offset /= offsets.length;
		
		// Find candidate titles
		for (int j=2; j<lines.size()-2; j++) {
			int prev_line = lines.elementAt(j-1);
			int line = lines.elementAt(j);
			int next_line = lines.elementAt(j+1);
			
			if ((line-prev_line > dist&&next_line-line > dist)||(line-prev_line > dist&&lines.elementAt(j+2)-next_line > dist)) {
				// A title must end well short of normal text: with avg_offset 1500 its right end
				// must be at most 1200.
				if (offsets[j] > 0&&offsets[j] <= 0.8*avg_offset) {
					titles_line.add(line);
					titles_offset.add(offsets[j]);
					
					titles_count.add(count[j]);
				}
			}
		}
		
		if (titles_line.isEmpty()) return titles_line;
		
		// Throw out lines less than half of average count
		int avg_count = 0;
		
		for (int c : titles_count) {
			avg_count += c;
		}
		
		// Integer average of the row counts. Candidates measured on fewer than half that many rows
		// are treated as noise.
		avg_count /= titles_count.size();
		
		for (int i=titles_line.size()-1; i>=0; i--) {
			if (titles_count.elementAt(i) < 0.5*avg_count) {
				titles_line.removeElementAt(i);
			}
		}
		
		// Remove double titles
		for (int i=titles_line.size()-1; i>=1; i--) {
			int line1 = titles_line.elementAt(i);
			int line2 = titles_line.elementAt(i-1);
			
			if (lines.indexOf(line1)-lines.indexOf(line2) == 1||lines.indexOf(line1)-lines.indexOf(line2) == 2) {
				titles_line.removeElementAt(i);
			}
		}
		
		return titles_line;
	}
	
	/**
	 * For documents where titles have a pattern starting with a capital letter.
	 * @param lines
	 * @param margin
	 * @return
	 */
	public Vector<Integer> getCapTitles(Vector<Integer> lines, int margin)
	{
		Vector<Integer> distances = new Vector<Integer>();
		Vector<Integer> heights = new Vector<Integer>();
		Vector<Integer> titles = new Vector<Integer>();
		Vector<Double> sums = new Vector<Double>();
		Vector<Double> avg_hs = new Vector<Double>();
		Vector<Double> med_hs = new Vector<Double>();
		
		// Get distances between lines
		for (int i=1; i<lines.size()-1; i++) {
			distances.add(lines.elementAt(i+1)-lines.elementAt(i));
		}
		
		int dist = median(distances);
		int caps_dist = (int)(0.8*dist);
		
		// Get average line bounding boxes
		avg_hs.add(0.0);
		med_hs.add(0.0);
		
		heights.add(0);
		
		for (int j=1; j<lines.size()-2; j++) {
			int line = lines.elementAt(j);
			int next_line = lines.elementAt(j+1);
			
			// The character search window reaches toward the next line but is capped at 80% of the
			// median gap.
			int tmp = Math.min(next_line-line-2, caps_dist);
			// Characters are collected only in the left half of the page, starting at the margin.
			Vector<int[]> chars = getLineChars(line, margin, tmp, (int)(this.width*0.5));
			
			for (int[] c : chars) {
				heights.add(c[3]-c[1]);
			}
			
			// Heights are divided by the window height, so a line's score is its mean and median
			// character height as fractions of its window.
			avg_hs.add(average(heights)/tmp);
			med_hs.add(median(heights)/((double)tmp));
			
			chars.clear();
			heights.clear();
		}
		
		double avg_h = average(avg_hs);
		double med_h = average(med_hs);
		
		// d_avg is the page-wide reference score that each candidate's score is compared with.
		double d_avg = 100.0*avg_h+100.0*med_h;
		
		// Find titles in the lines list
		for (int j=1; j<lines.size()-2; j++) {
			int line = lines.elementAt(j);
			int prev_line = lines.elementAt(j-1);
			
			// A candidate needs a gap above it more than 20% over the median and a score more than
			// 30% over the reference.
			if (line-prev_line > 1.2*dist) {
				double d = 100.0*avg_hs.elementAt(j)+100.0*med_hs.elementAt(j);
				
				if (d > 1.3*d_avg) {
					titles.add(line);
					sums.add(d);
				}
			}
		}
		
		// Remove non-titles
		boolean b = true;
		double delta = 0.95;
		
		// Repeats until stable, each round dropping scores under 95% of the current mean. Scores
		// 80, 100, 120 have mean 100, so 80 goes; the mean is then 110, so 100 goes; 120 stays.
		while (b) {
			b = false;
			
			double h_avg = average(sums);
			
			for (int i=titles.size()-1; i>=0; i--) {
				if (sums.elementAt(i) < delta*h_avg) {
					titles.removeElementAt(i);
					sums.removeElementAt(i);
					
					b = true;
				}
			}
		}
		
		// Remove double titles
		for (int i=titles.size()-1; i>=1; i--) {
			int line = titles.elementAt(i);
			int prev_line = titles.elementAt(i-1);
			
			// A title within four lines after a kept earlier title is dropped. Indices 5, 8, 20
			// keep 5 and 20.
			if (lines.indexOf(line)-lines.indexOf(prev_line) <= 4) {
				titles.removeElementAt(i);
			}
		}
		
		return titles;
	}
	
	/**
	 * For documents where titles have a pattern starting with a capital letter.
	 * Also draws the character bounding boxes onto the given image.
	 * @param lines
	 * @param margin
	 * @param image
	 * @return
	 */
	public Vector<Integer> getCapTitles(Vector<Integer> lines, int margin, int[][] image)
	{
		Vector<Integer> distances = new Vector<Integer>();
		Vector<Integer> heights = new Vector<Integer>();
		Vector<Integer> titles = new Vector<Integer>();
		Vector<Double> sums = new Vector<Double>();
		Vector<int[]> all_chars = new Vector<int[]>();
		Vector<Double> avg_hs = new Vector<Double>();
		Vector<Double> med_hs = new Vector<Double>();
		
		// Get distances between lines
		for (int i=1; i<lines.size()-1; i++)
		{
			distances.add(lines.elementAt(i+1)-lines.elementAt(i));
		}
		
		int dist = median(distances);
		int caps_dist = (int)(0.8*dist);
		
		// Get average line bounding boxes
		avg_hs.add(0.0);
		med_hs.add(0.0);
		
		heights.add(0);
		
		for (int j=1; j<lines.size()-2; j++)
		{
			int line = lines.elementAt(j);
			int next_line = lines.elementAt(j+1);
			
			int tmp = Math.min(next_line-line-2, caps_dist);
			Vector<int[]> chars = getLineChars(line, margin, tmp, (int)(this.width*0.5));
			
			for (int[] c : chars)
			{
				heights.add(c[3]-c[1]);
			}
			
			avg_hs.add(average(heights)/tmp);
			med_hs.add(median(heights)/((double)tmp));
			
			// Boxes are collected across all lines so they can be drawn in one pass after the
			// loop.
			all_chars.addAll(chars);
			
			chars.clear();
			heights.clear();
		}
		
		// Box coordinates are in page pixels, so the image must match the page size.
		drawRectangles(image, all_chars, 0xff0000, 10);
		
		double avg_h = average(avg_hs);
		double med_h = average(med_hs);
		
		double d_avg = 100.0*avg_h+100.0*med_h;
		
		// Find titles in the lines list
		for (int j=1; j<lines.size()-2; j++)
		{
			int line = lines.elementAt(j);
			int prev_line = lines.elementAt(j-1);
			
			if (line-prev_line > 1.2*dist)
			{
				double d = 100.0*avg_hs.elementAt(j)+100.0*med_hs.elementAt(j);
				
				if (d > 1.3*d_avg)
				{
					titles.add(line);
					sums.add(d);
				}
			}
		}
		
		// Remove non-titles
		boolean b = true;
		double delta = 0.95;
		
		while (b)
		{
			b = false;
			
			double h_avg = average(sums);
			
			for (int i=titles.size()-1; i>=0; i--)
			{
				if (sums.elementAt(i) < delta*h_avg)
				{
					titles.removeElementAt(i);
					sums.removeElementAt(i);
					
					b = true;
				}
			}
		}
		
		// Remove double titles
		for (int i=titles.size()-1; i>=1; i--)
		{
			int line = titles.elementAt(i);
			int prev_line = titles.elementAt(i-1);
			
			if (lines.indexOf(line)-lines.indexOf(prev_line) <= 4)
			{
				titles.removeElementAt(i);
			}
		}
		
		return titles;
	}
	
	/**
	 * Uses the vertical distance between lines to find title lines.
	 * @param lines
	 * @return
	 */
	public Vector<Integer> getVerticallySpacedTitles(Vector<Integer> lines)
	{
		Vector<Integer> distances = new Vector<Integer>();
		Vector<Integer> titles = new Vector<Integer>();
		
		for (int i=0; i<lines.size()-1; i++)
		{
			distances.add(lines.elementAt(i+1)-lines.elementAt(i));
		}
		
		// Uses all gaps, the first included. A line counts as a title when the gap above it
		// exceeds 1.5 times the median; a median of 50 needs a gap over 75.
		int dist = median(distances);
		
		for (int j=1; j<lines.size()-2; j++)
		{
			int line = lines.elementAt(j);
			int prev_line = lines.elementAt(j-1);
			
			if (line-prev_line > 1.5*dist)
			{
				titles.add(line);
			}
		}
		
		return titles;
	}
	
	/**
	 * Get the bounding boxes of all characters in a line.
	 * @param y_start
	 * @param margin
	 * @param max_height
	 * @param width_limit
	 * @return
	 */
	public Vector<int[]> getLineChars(int y_start, int margin, int max_height, int width_limit)
	{
		Vector<int[]> chars = new Vector<int[]>();
		int[] points;
		
		int y_max = y_start+max_height;
		
		// Each found box moves the scan to its right edge, so the next search starts one column
		// past the character. Columns that yield no box advance by one.
		for (int i=margin; i<width_limit; i++)
		{
			points = getChar(y_start, i, y_max);
			
			if (points == null)
			{
				continue;
			}
			else
			{
				chars.add(points);
				
				if (points[2] > i)
				{
					// The loop increment continues just past the character
					i = points[2];
				}
			}
			
		}
		
		return chars;
	}
	
	/**
	 * Get a bounding box around a character.
	 * @param y_start
	 * @param x_start
	 * @param y_max
	 * @return
	 */
	public int[] getChar(int y_start, int x_start, int y_max)
	{
		int[] points = new int[4];
		int y_tmp;
		
		boolean started = false;
		boolean continuous_started = false;
		boolean finished = false;
		
		// Scans columns left to right and, in each, rows from y_start down to just above y_max.
		// Only the topmost run of ink in a column is read, because the first blank pixel after ink
		// ends that column.
		for (int i=x_start; i<this.width&&!finished; i++)
		{
			continuous_started = false;
			
			for (int j=y_start; j<y_max&&j<this.height&&!finished; j++)
			{
				int at = j*this.width+i;
				
				if (this.image_g[at] == 1)
				{
					if (!continuous_started)
					{
						continuous_started = true;
					}
					
					// The first ink pixel sets the left edge and a provisional top; later pixels
					// widen the box. The result is {x_min, y_min, x_max, y_max}.
					if (!started)
					{
						started = true;
						
						points[0] = i;
						points[1] = j;
					}
					else
					{
						points[2] = i;
				
						// A pixel above the current top moves the top up and can push the old top
						// into the bottom. From a first pixel at (10, 40), a pixel at (11, 35)
						// gives top 35 and bottom 40.
						if (j < points[1])
						{
							y_tmp = points[1];
							points[1] = j;
							
							if (y_tmp > points[3])
							{
								points[3] = y_tmp;
							}
						}
						else if (j > points[3])
						{
							points[3] = j;
						}
					}
				}
				else
				{
					if (continuous_started)
					{
						break;
					}
					
					// The character ends at the first column that is blank through its last window
					// row after ink has been seen. If y_max lies past the page bottom, that row is
					// never reached and the result is null.
					if (started&&j==y_max-1)
					{
						finished = true;
					}
				}
			}
		}
		
		// Returns null if no end column was found, or if only one ink pixel was seen, which leaves
		// x_max and y_max at 0.
		if (!finished||points[2] == 0||points[3] == 0)
		{
			return null;
		}
		
		return points;
	}
	
	/**
	 * Get the average value in a vector of numbers.
	 * @param vec
	 * @return
	 */
	public static <N> double average(Vector<N> vec)
	{
		double av = 0.0;
		
		for (N v : vec)
		{
			// Any element type is read through its toString, so Integer and Double both work. An
			// empty vector gives NaN.
			av += Double.parseDouble(v.toString());
		}
		
		av /= vec.size();
		
		return av;
	}
	
	/**
	 * Checks whether the given number of pixels to the left of a point are all blank.
	 * @param line
	 * @param offset
	 * @param space_size
	 * @return
	 */
	public boolean hasWhiteSpace(int line, int offset, int space_size) {
		// Checks the pixels at offset, offset-1, down to offset-space_size+1 in the given row.
		int at = line*this.width+offset;
		
		// Returns false when the stretch would reach column 0, so text near the left edge never
		// counts as preceded by blank space.
		if (offset-space_size < 1) return false;
		
		for (int i=0; i<space_size; i++) {
			if (this.image_g[at-i] == 1) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Get the median value in a vector of numbers.
	 * @param v
	 * @return
	 */
	public static int median(Vector<Integer> v) {
		if (v.isEmpty()) return 0;
		
		// Sorts a copy, so the caller's order is left unchanged.
		Vector<Integer> for_median = new Vector<Integer>();
		
		for_median.addAll(v);
		
		Collections.sort(for_median);
		
		// For even sizes this is the upper middle: [3, 1, 4, 2] sorts to [1, 2, 3, 4] and gives 3.
		return for_median.elementAt(for_median.size()/2);
	}
	
	/**
	 * Finds possible page break locations.
	 * @param edge_sums
	 * @return
	 */
	public Vector<Integer> getBreaks(Pair<double[], double[]> edge_sums) {
		// Only the per-row ink counts are used.
		double[] sums = edge_sums.second;
		
		double[] breaks = new double[sums.length];
		
		int margin = 5;
		
		// Rows near the top and bottom edges are zeroed so border ink does not create peaks.
		sums = MatrixUtility.subsasgn(sums, 0, margin, 0.0);
		sums = MatrixUtility.subsasgn(sums, sums.length-margin-1, sums.length-1, 0.0);
		// Two passes of the same Gaussian (width 15, sigma 5) give a wider smoothing than one.
		sums = smoothEdgeSums(sums, 15, 5.0);
		sums = smoothEdgeSums(sums, 15, 5.0);
		
		sums = MatrixUtility.nonMaximumSuppression(sums, 1);
		sums = MatrixUtility.threshold(sums, 0.5*MatrixUtility.max(sums));
		
		// indices lists the row positions of the surviving peaks, and d_indices the gaps between
		// them.
		double[] indices = MatrixUtility.find(sums);
		
		double[] d_indices = MatrixUtility.diff(indices);
		
		double mean_offset = MatrixUtility.mean(d_indices);
		
		// If that region is large enough, mark it as a potential break
		for (int i=0; i<indices.length-1; i++) {
			if (indices[i+1]-indices[i] > 1.5*mean_offset) {
				breaks[(int)Math.round((indices[i+1]+indices[i])/2.0)] = 
						(sums[(int)Math.round(indices[i+1])]+sums[(int)Math.round(indices[i])])/2.0;
			}
		}
		
		// Nearby breaks are thinned over a window of one tenth of the rows.
		breaks = MatrixUtility.sparseNonMinimumSuppression(breaks, (int)Math.round(0.1*breaks.length));
		
		MatrixUtility.save("tmp/sums.txt", sums);
		
		ImageViewer.show(Histogram.newHistogram(sums).getImage(0xff, 0xffffff, 10), "Vertical Sums");
		
		System.out.println("Mean offset: "+mean_offset);
		
		ImageViewer.show(Histogram.newHistogram(breaks).getImage(0xff, 0xffffff, 10), "Breaks");
		
		Vector<Integer> break_indices = new Vector<Integer>();
		
		for (int i=0; i<breaks.length; i++) {
			if (breaks[i] > 0)
				break_indices.add(i);
		}
		
		return break_indices;
	}
	
	/**
	 * Removes noise in the image by clearing pixels whose neighborhood is too sparse.
	 * @param r neighborhood radius
	 * @param p minimum fraction of set pixels in the neighborhood
	 */
	public void removeNoise(int r, double p) {
		// A new array is filled so every count sees the original pixels, not pixels already
		// cleared in this pass.
		double[] image_g_new = new double[this.width*this.height];
		
		// The threshold uses the full window size even where the window is clipped at the border,
		// so edge pixels need denser neighbourhoods. With r 2 and p 0.2 it is round(0.2*25) = 5.
		int threshold = (int)Math.round(p*(2*r+1)*(2*r+1));
		
		for (int x=0; x<this.width; x++) {
			for (int y=0; y<this.height; y++) {
				int minx = x-r;
				int maxx = x+r;
				int miny = y-r;
				int maxy = y+r;
				
				if (minx < 0) minx = 0;
				if (maxx >= this.width) maxx = this.width-1;
				if (miny < 0) miny = 0;
				if (maxy >= this.height) maxy = this.height-1;
				
				int count = 0;
				
				for (int u=minx; u<=maxx; u++) {
					for (int v=miny; v<=maxy; v++) {
						if (this.image_g[v*this.width+u] > 0.5) {
							count++;
						}
					}
				}
				
				if (count >= threshold) {
					image_g_new[y*this.width+x] = this.image_g[y*this.width+x];
				}
			}
		}
		
		this.image_g = image_g_new;
		
		return;
	}
	
	/**
	 * Gets the page rotation, in degrees.
	 * @return
	 */
	public double getRotation() {
		// One-degree bins over 0 to 180 collect the angles of detected lines.
		Histogram<Double> histogram = new Histogram<Double>(Histogram.createDoubleBins(0.0, 1.0, 180.0));
		Vector<Pair<Double, Double>> lines = JavaCVUtility.getLines(this.image_g, this.width, this.height, 
				0.5, (int)Math.round(0.2*this.width));
		
		for (int i=0; i<lines.size(); i++) {
			// The second element of each pair is taken as an angle in radians.
			histogram.add(lines.get(i).second*180.0/Math.PI);
		}
		
		// The estimate is the mean of the angles in the fullest bin, measured from vertical; a
		// dominant angle of 91.4 gives -1.4.
		double theta = Histogram.mean(histogram.getValues(histogram.getMax()));
		
		theta = 90.0-theta;
		
		return theta;
	}
	
	/**
	 * Rotates the image by the amount given.
	 * @param theta
	 */
	public void rotate(double theta) {
		// Both arrays turn about the page centre, and width and height are not changed.
		this.image_rgb = ImageUtility.rotate(this.image_rgb, theta, this.width/2, this.height/2);
		this.image_g = ImageUtility.rotate(this.image_g, this.width, this.height, theta, this.width/2, this.height/2);
		
		return;
	}
	
	/**
	 * Automatically unrotates the image, and returns the amount of rotation.
	 * @param theta_max
	 * @return
	 */
	public double unrotate(double theta_max) {
		double theta = getRotation();
		
		// Estimates beyond the limit are treated as wrong and replaced by 0. With a limit of 5, an
		// estimate of 12 leaves the page unrotated.
		if (Math.abs(theta) > theta_max) theta = 0;
		
		System.out.println("Rotation: "+theta);
		
		rotate(theta);
		
		return theta;
	}
	
	////////// SEG CODE TEST //////////
	/**
	 * Loads a grayscale image from a filename.
	 * @param filename
	 * @return
	 */
	public static int[][] load(String filename)
	{
		int[][] image = null;
		
		try
		{
			// Turns off all log4j output process-wide while loading.
			Logger.getRootLogger().setLevel(Level.OFF);
			
			ImageObject image_object = ImageLoader.readImage(filename);
			
			// The image data is read as one byte per pixel. Any exception, including a cast
			// failure on other data types, is printed and null is returned.
			byte[] bytes = (byte[])image_object.getData();
			
			int w = image_object.getNumCols();
			int h = image_object.getNumRows();
			
			image = new int[h][w];
			
			int x = 0;
			int y = 0;
			int value = 0;
			
			for (x=0; x<w; x++)
			{
				for (y=0; y<h; y++)
				{
					value = bytes[y*w+x]&0xff;
					
					// The gray value is copied into red, green and blue with no alpha byte.
					image[y][x] = (value<<16)|(value<<8)|value;
				}
			}
			
			return image;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return image;
	}
	
	/**
	 * Thins a binary image in place by sweeping interior pixels until a sweep changes nothing. A
	 * set pixel is cleared when any three consecutive of its eight neighbours, taken around the
	 * ring, are all set. Removals take effect at once within a sweep, so later pixels see them.
	 * Border rows and columns are never changed.
	 */
	public static void thin(double[] Ig, int w, int h)
	{
		boolean THINNING = true;
		
		while (THINNING)
		{
			THINNING = false;
			
			for (int x=1; x<w-1; x++)
			{
				for (int y=1; y<h-1; y++)
				{
					int c = y*w+x;
					
					if (Ig[c]>0.)
					{
						int l = c-1;
						int r = c+1;
						
						int t = (y-1)*w+x;
						int tl = t-1;
						int tr = t+1;
						
						int b = (y+1)*w+x;
						int bl = b-1;
						int br = b+1;
						
						if ((Ig[tl]>0.&&Ig[t]>0.&&Ig[tr]>0.)||
							(Ig[t]>0.&&Ig[tr]>0.&&Ig[r]>0.)||
							(Ig[tr]>0.&&Ig[r]>0.&&Ig[br]>0.)||
							(Ig[r]>0.&&Ig[br]>0.&&Ig[b]>0.)||
							(Ig[br]>0.&&Ig[b]>0.&&Ig[bl]>0.)||
							(Ig[b]>0.&&Ig[bl]>0.&&Ig[l]>0.)||
							(Ig[bl]>0.&&Ig[l]>0.&&Ig[tl]>0.)||
							(Ig[l]>0.&&Ig[tl]>0.&&Ig[t]>0.))
						{
							Ig[c] = 0.;
							
							THINNING = true;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Convolves the profile with a Gaussian kernel of the given width and sigma built by
	 * MatrixUtility.
	 */
	public static double[] smoothEdgeSums(double[] edge_sums, int filter_width, double filter_sigma)
	{
		double[] filter = MatrixUtility.fgaussian(filter_width, filter_sigma);
		double[] smoothed_sums = MatrixUtility.conv(edge_sums, filter);
		
		return smoothed_sums;
	}
	
	/**
	 * Reads only the centre column of a labeled image: rows whose pixel is opaque pure red
	 * 0xffff0000 are marked true. The mask has the label image's height, which must cover every
	 * row index tested against it.
	 */
	public static boolean[] loadGroundTruthMask(String filename)
	{
		int[][] image = ImageUtility.load(filename);
		
		int h = image.length;
		int w = image[0].length;
		
		int x = w/2;
		
		boolean[] mask = new boolean[h];
		
		for (int y=0; y<h; y++)
		{
			if (image[y][x] == 0xffff0000)
			{
				mask[y] = true;
			}
		}
		
		return mask;
	}
	
	/**
	 * Reads whitespace-separated integers from the first line of the file only, stopping at the
	 * first non-integer, and returns them sorted. A missing file prints the error and yields an
	 * empty list.
	 */
	public static Vector<Integer> loadLines(String filename)
	{
		Vector<Integer> lines = new Vector<Integer>();
		
		try (Scanner file = new Scanner(new File(filename)))
		{
			Scanner line = new Scanner(file.nextLine());
			
			while (line.hasNextInt())
			{
				lines.add(line.nextInt());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Collections.sort(lines);
		
		return lines;
	}
	
	/**
	 * Each position is rounded after scaling; 0.5 times 101 gives 51.
	 */
	public static Vector<Integer> scaleLines(Vector<Integer> lines, double scale)
	{
		Vector<Integer> scaled_lines = new Vector<Integer>();
		
		for (int i=0; i<lines.size(); i++)
		{
			scaled_lines.add((int)Math.round(scale*lines.get(i)));
		}
		
		return scaled_lines;
	}
	
	/**
	 * Draws a full-width band at each line, red if that row is labeled in the mask and blue
	 * otherwise. Thickness 40 gives a half of 19, so each band is 39 rows, clipped to the image.
	 */
	public static void drawBreaks(int[][] image, Vector<Integer> lines, boolean[] mask, int thickness)
	{
		int color;
		
		int height = image.length;
		int width = image[0].length;
		
		int half_thickness = (thickness-1)/2;
		
		int miny;
		int maxy;
		
		for (int i=0; i<lines.size(); i++)
		{
			int y = lines.get(i);
			
			color = (mask[y])?0xff0000:0x0000ff;
			
			miny = y-half_thickness;
			maxy = y+half_thickness;
			
			if (miny < 0) miny = 0;
			if (maxy >= height) maxy = height-1;
			
			for (int v=miny; v<=maxy; v++)
			{
				for (int x=0; x<width; x++)
				{
					image[v][x] = color;
				}
			}
		}
		
		return;
	}
	
	/**
	 * Each entry is a box {x_min, y_min, x_max, y_max} as produced by getChar.
	 */
	public static void drawRectangles(int[][] image, Vector<int[]> points, int color, int thickness)
	{
		for (int[] p : points)
		{
			drawRectangle(image, p[0], p[1], p[2], p[3], color, thickness);
		}
		
		return;
	}
	
	/**
	 * Only the thickness is clipped to the image; the box edges must already lie inside it.
	 * Horizontal edges cover x_min to x_max-1 and vertical edges y_min to y_max-1. Thickness 10
	 * gives a half of 4 and 9-pixel edges.
	 */
	public static void drawRectangle(int[][] image, int x_min, int y_min, int x_max, int y_max, int color, int thickness)
	{
		int height = image.length;
		int width = image[0].length;
		
		int half_thickness = (thickness-1)/2;
		
		int x;
		int y;
		
		int miny;
		int maxy;
		int minx;
		int maxx;
		
		y = y_min;
		miny = y-half_thickness;
		maxy = y+half_thickness;
		
		if (miny < 0) miny = 0;
		if (maxy >= height) maxy = height-1;
		
		for (int v=miny; v<=maxy; v++)
		{
			for (int h=x_min; h<x_max; h++)
			{
				image[v][h] = color;
			}
		}
		
		y = y_max;
		miny = y-half_thickness;
		maxy = y+half_thickness;
		
		if (miny < 0) miny = 0;
		if (maxy >= height) maxy = height-1;
		
		for (int v=miny; v<=maxy; v++)
		{
			for (int h=x_min; h<x_max; h++)
			{
				image[v][h] = color;
			}
		}
		
		x = x_min;
		minx = x-half_thickness;
		maxx = x+half_thickness;
		
		if (minx < 0) minx = 0;
		if (maxx >= width) maxx = width-1;
		
		for (int h=minx; h<=maxx; h++)
		{
			for (int v=y_min; v<y_max; v++)
			{
				image[v][h] = color;
			}
		}
		
		x = x_max;
		minx = x-half_thickness;
		maxx = x+half_thickness;
		
		if (minx < 0) minx = 0;
		if (maxx >= width) maxx = width-1;
		
		for (int h=minx; h<=maxx; h++)
		{
			for (int v=y_min; v<y_max; v++)
			{
				image[v][h] = color;
			}
		}
		
		return;
	}
	
	/**
	 * Either list may be null and is then skipped. Lines span the whole image and their thickness
	 * is clipped at the edges.
	 */
	public static void drawLines(int[][] image, Vector<Integer> horizontal_lines, Vector<Integer> vertical_lines, int color, int thickness)
	{
		int height = image.length;
		int width = image[0].length;
		
		int half_thickness = (thickness-1)/2;
		
		int miny;
		int maxy;
		int minx;
		int maxx;
		
		if (horizontal_lines != null)
		{
			for (int i=0; i<horizontal_lines.size(); i++)
			{
				int y = horizontal_lines.get(i);
				
				miny = y-half_thickness;
				maxy = y+half_thickness;
				
				if (miny < 0) miny = 0;
				if (maxy >= height) maxy = height-1;
				
				for (int v=miny; v<=maxy; v++)
				{
					for (int x=0; x<width; x++)
					{
						image[v][x] = color;
					}
				}
			}
		}
		
		if (vertical_lines != null)
		{
			for (int i=0; i<vertical_lines.size(); i++)
			{
				int x = vertical_lines.get(i);
				
				minx = x-half_thickness;
				maxx = x+half_thickness;
				
				if (minx < 0) minx = 0;
				if (maxx >= width) maxx = width-1;
				
				for (int h=minx; h<=maxx; h++)
				{
					for (int y=0; y<height; y++)
					{
						image[y][h] = color;
					}
				}
			}
		}
		
		return;
	}
	
	public static double[] vector(Vector<Integer> v)
	{
		double[] a = new double[v.size()];
		
		for (int i=0; i<v.size(); i++)
		{
			a[i] = v.get(i);
		}
		
		return a;
	}
	
	public static double getPeriod(Vector<Integer> lines, double threshold)
	{
		double[] diff = MatrixUtility.abs(MatrixUtility.diff(vector(lines)));
		double mean = MatrixUtility.mean(diff);
		double std = MatrixUtility.std(diff, mean);
		
		if (std <= threshold)
		{
			return mean;
		}
		
		return -1;
	}
	
	/**
	 * Gaps are truncated to integers and counted in unit bins from 0 to 200, and the mean of the
	 * fullest bin is returned. Gaps 48, 50, 50, 52, 120 give 50.
	 */
	public static double getNoisyPeriod(Vector<Integer> lines)
	{
		double[] diff = MatrixUtility.abs(MatrixUtility.diff(vector(lines)));
		
		Histogram<Integer> histogram = new Histogram<Integer>(Histogram.createIntegerBins(0, 1, 200));
		
		for (int i=0; i<diff.length; i++)
		{
			histogram.add((int)diff[i]);
		}
		
		return Histogram.mean(histogram.getValues(histogram.getMax()));
	}
	
	/**
	 * Program to detect page breaks.
	 * @param args
	 */
	public static void main(String[] args) {
		PageBreak page = null;
		
		String path = null;
		
		Vector<String> filenames = new Vector<String>();
		File[] files;
		
		int tp = 0;
		int fp = 0;
		int fn = 0;
		
		double precision;
		double recall;
		
		ImageViewer viewer = new ImageViewer();
		
		long t0 = System.currentTimeMillis();
		
		// With no arguments, a fixed default directory is processed.
		if (args.length == 0)
		{
			args = new String[1];
			args[0] = "C:/Users/user/workspace/DataSets/FBIS10/png/";
		}
		
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-?")) {
				System.out.println("Usage: PageBreak [options] [filename]");
				System.out.println();
				System.out.println("Options: ");
				System.out.println("  -?: display this help");
				System.out.println();
				
				System.exit(0);
			} else {
				path = args[i];
				
				// An argument ending in a slash is read as a directory and every non-directory
				// entry in it is queued. Otherwise the argument is split into name and directory,
				// and path keeps the directory of the last argument for all names.
				if (path.endsWith("/")) {
					files = new File(path).listFiles();
					
					for (int j=0; j<files.length; j++) {
						if (!files[j].isDirectory()) {
							filenames.add(files[j].getName());
						}
					}
				} else {
					filenames.add(Utility.getFilename(path));
					
					path = Utility.getFilenamePath(path);
				}
			}
		}
		
		int[][] image;
		Pair<double[], double[]> edge_sums;
		Pair<Vector<Integer>, Vector<Integer>> text_lines;
		Vector<Integer> top_text_lines;
		Vector<Integer> middle_text_lines;
		Vector<Integer> margins;
		int margin;
		Vector<Integer> break_indices;
		
		for (int i=0; i<filenames.size(); i++) {
			System.out.println(""+(i+1)+": "+filenames.get(i));
			
			page = new PageBreak(path+filenames.get(i));
			
			edge_sums = page.getEdgeSums();
			
			// Get Text lines
			text_lines = page.getTextLines(edge_sums.second);
			
			top_text_lines = text_lines.first;
			middle_text_lines = text_lines.second;
			
			margin = page.getTextMargin(middle_text_lines);
			
			margins = new Vector<Integer>();
			margins.add(margin);
			
			// Get Breaks/Titles
			break_indices = page.getUnderlines(middle_text_lines, margin);
			
			if (break_indices.isEmpty()) break_indices = page.getCenteredTitles(middle_text_lines, margin);
			if (break_indices.isEmpty()) break_indices = page.getShortTitles(middle_text_lines);
			if (break_indices.isEmpty()) break_indices = page.getCapTitles(top_text_lines, margin);
			if (break_indices.isEmpty()) break_indices = page.getVerticallySpacedTitles(top_text_lines);
			
			// Get Ground Truth
			boolean[] mask = loadGroundTruthMask(path+"labeled/"+filenames.get(i));

			// Compute quality measures; a labeled row may be hit several times, therefore hit[]
			int[] hit = new int[mask.length];
			
			// A detection in a labeled row adds to that row's hit count; one in an unlabeled row
			// is a false positive.
			for (int j=0; j<break_indices.size(); j++) {
				
				if (mask[break_indices.get(j)]) {
					hit[break_indices.get(j)]++;
				}
				else{
					fp++;
				}
			}
			
			boolean HIT = false;
		
			// Each run of labeled rows counts as one break: hit if any row in it was detected
			for (int at=0; at<mask.length; at++){
				if (mask[at] == true){
					
					HIT = false;
					
					while ((at<mask.length) && (mask[at] == true)){
						if (hit[at] >0){
							HIT = true;
						}
						at++;
					}
					if (HIT == true){
						tp++;
					}
					if (HIT == false){
						fn++;
					}
					
				}
			}

			// Draw page breaks
			if (viewer != null) {
				// Bands are drawn on a copy so the page's color array is left unchanged, and the
				// result is shown at half size.
				image = ImageUtility.copy(page.getColorImage());
		
				drawBreaks(image, break_indices, mask, 40);
				
				image = ImageUtility.resize(image, 0.5);
				viewer.add(image);
			}
			
			page = null;
		}
		
		// With no true or false positives at all, precision comes out as NaN; recall behaves the
		// same way with no true positives or false negatives.
		precision = tp/((double)tp+fp);
		recall = tp/((double)tp+fn);
		
		System.out.println();
		System.out.println("Elapsed time: "+(System.currentTimeMillis()-t0)/1000.+" s");
		System.out.println();
		System.out.println("True positives: "+tp);
		System.out.println("False positives: "+fp);
		System.out.println("False negatives: "+fn);
		System.out.println();
		System.out.println("Precision: "+precision);
		System.out.println("Recall: "+recall);
	}
	
}
