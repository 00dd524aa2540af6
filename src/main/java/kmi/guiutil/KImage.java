package kmi.guiutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** An RGB image drawn in memory without a display; colours are 0xRRGGBB. */
public class KImage
{
  protected BufferedImage _image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

  /** Starts a new black image of the given size. */
  public void setSize(int width, int height)
  {
    _image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
  }

  public BufferedImage getImage()
  {
    return _image;
  }

  protected Graphics2D graphics(int rgb)
  {
    Graphics2D g = _image.createGraphics();
    g.setColor(new Color(rgb));
    return g;
  }

  public void fill(int x, int y, int width, int height, int rgb)
  {
    Graphics2D g = graphics(rgb);
    g.fillRect(x, y, width, height);
    g.dispose();
  }

  /** The outline of the width by height box at x, y, inside it. */
  public void rectangle(int x, int y, int width, int height, int rgb)
  {
    Graphics2D g = graphics(rgb);
    g.drawRect(x, y, width - 1, height - 1);
    g.dispose();
  }

  public void line(int x1, int y1, int x2, int y2, int rgb)
  {
    Graphics2D g = graphics(rgb);
    g.drawLine(x1, y1, x2, y2);
    g.dispose();
  }

  /** The circle of radius r around x, y. */
  public void circle(int x, int y, int r, int rgb)
  {
    Graphics2D g = graphics(rgb);
    g.drawOval(x - r, y - r, 2 * r, 2 * r);
    g.dispose();
  }

  public void fillCircle(int x, int y, int r, int rgb)
  {
    Graphics2D g = graphics(rgb);
    g.fillOval(x - r, y - r, 2 * r, 2 * r);
    g.dispose();
  }
}
