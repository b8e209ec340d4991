package edu.cylefen.handwriting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import kgm.image.ImageUtility;
import kgm.utility.Utility;

public class CursiveTextPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener{

	private BufferedImage               image;
	private Vector< Vector<Point> >     strokes = new Vector< Vector<Point> >();
	private String                      characters = new String();
	private boolean                     NEW_STROKE = true;
	private float                       small_scale = 0.25f;
	private float                       scale = small_scale;
	private boolean                     FULL_SCALE = false;
	private volatile boolean            ENTER_KEY_PRESSED = false;
	
	public CursiveTextPanel(int width, int height){
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setBorder(BorderFactory.createLoweredBevelBorder());
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		setPreferredSize(new Dimension(Math.round(scale*image.getWidth()), Math.round(scale*image.getHeight())));
		setSize(getPreferredSize());
		draw();
	}
	public void toggleScale(){
		if(FULL_SCALE){
			scale = small_scale;
			FULL_SCALE = false;
		}else{
			scale = 1;
			FULL_SCALE = true;
		}
		setPreferredSize(new Dimension(Math.round(scale*image.getWidth()), Math.round(scale*image.getHeight())));
		setSize(getPreferredSize());
		repaint();
	}
	public synchronized BufferedImage getImage(){
		return image;
	}
	public synchronized void draw(){
		Graphics2D     g2 = image.createGraphics();
		int            font_size = (int)Math.round(0.75*image.getHeight());
		// reset the background
		g2.setBackground(Color.white);
		g2.clearRect(0, 0, image.getWidth(), image.getHeight());
		// draw the text
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setFont(new Font("Rage Italic", Font.PLAIN, font_size));
		g2.drawString(characters, 50, (image.getHeight()/2)-((g2.getFontMetrics().getMaxDescent()/2))+((g2.getFontMetrics().getMaxAscent()/2))+15);
		// draw the handwriting
		for(int i=0; i<strokes.size(); i++){
			for(int j=0; j<strokes.get(i).size(); j++){
				g2.draw(new Line2D.Double(strokes.get(i).get(j), strokes.get(i).get(j)));
			}
		}
		for(int i=0; i<strokes.size(); i++){
			for(int j=1; j<strokes.get(i).size(); j++){
				g2.draw(new Line2D.Double(strokes.get(i).get(j-1), strokes.get(i).get(j)));
			}
		}
		g2.dispose();
	}
	public void paintComponent(Graphics g){
		Graphics2D  g2 = (Graphics2D)g;
		super.paintComponent(g);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// draw image
		g2.drawImage(image, new AffineTransform(scale, 0, 0, scale, 0, 0), null);
	}

	public void mouseClicked(MouseEvent e){
		if(e.getClickCount()==2) toggleScale();
	}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mousePressed(MouseEvent e){}
	public void mouseDragged(MouseEvent e){
		if(FULL_SCALE){
			if(NEW_STROKE){
				strokes.add(new Vector<Point>());
				NEW_STROKE = false;
			}
			Vector<Point>    stroke = strokes.lastElement();
			if(e.getX()>=0 && e.getX()<image.getWidth() && e.getY()>=0 && e.getY()<image.getHeight() && (stroke.isEmpty() || !stroke.lastElement().equals(e.getPoint()))){
				stroke.add(e.getPoint());
				draw();
				repaint();
			}
		}
	}
	public void mouseReleased(MouseEvent e){ NEW_STROKE = true; }
	public void mouseMoved(MouseEvent e){}
	public void keyTyped(KeyEvent e){
		if(e.getKeyChar()=='\u0008'){
			if(!characters.isEmpty()) characters = characters.substring(0, characters.length()-1);
		}else characters = characters+e.getKeyChar();
		draw();
		repaint();
	}
	public void keyPressed(KeyEvent e){
		if(e.getKeyChar()=='\n'){
			ENTER_KEY_PRESSED = true;
			if(e.isControlDown()) WordSpotting.getSignature_McHenry11a(ImageUtility.argb2g(ImageUtility.image2argb(image)), image.getWidth(), image.getHeight());
		}
	}
	public void keyReleased(KeyEvent e){}
	
	public void waitForEnterKey(){
		ENTER_KEY_PRESSED = false;
		while(!ENTER_KEY_PRESSED) Utility.pause(500);
	}
	public static Vector<String> getAvailableFonts(String substring){
		String[]         all_fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		Vector<String>   fonts = new Vector<String>();
		for(int i=0; i<all_fonts.length; i++) if(substring==null||all_fonts[i].toLowerCase().contains(substring.toLowerCase())) fonts.add(all_fonts[i]);
		return fonts;
	}
	public static void printAvailableFonts(String substring){
		Vector<String>    fonts = getAvailableFonts(substring);
		for(String font : fonts) System.out.println(font);
	}
	public static void main(String[] args){
		CursiveTextPanel    panel = new CursiveTextPanel(1500, 150);
		JFrame              frame = new JFrame("Cursive Text Panel");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS));
		frame.setSize(panel.getImage().getWidth()+20, panel.getImage().getHeight()+50);
		frame.add(panel);
		panel.requestFocusInWindow();
	}
	
}
