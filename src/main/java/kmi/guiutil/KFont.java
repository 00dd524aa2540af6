package kmi.guiutil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Writes text of one colour and pixel height on a KImage. The alignment places the text against
 * the point given to render: with bit 1 or 2 set it is centred on x, else with bit 4 or 8 it ends
 * at x, else it starts at x; with bit 8 it is centred on y, else with bit 2 but not bit 1 it
 * stands on y, else it hangs below y.
 */
public class KFont
{
  private KImage _image;
  private int    _rgb;
  private int    _size;
  private int    _align;

  public KFont(KImage image, int rgb, int size, int align)
  {
    _image = image;
    _rgb   = rgb;
    _size  = size;
    _align = align;
  }

  public void setAlign(int align)
  {
    _align = align;
  }

  public void render(int x, int y, String text)
  {
    Graphics2D g = _image.graphics(_rgb);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, _size));
    FontMetrics m = g.getFontMetrics();
    int width = m.stringWidth(text);
    if ((_align & 3) != 0)
      x -= width / 2;
    else if ((_align & 12) != 0)
      x -= width;
    if ((_align & 8) != 0)
      y += (m.getAscent() - m.getDescent()) / 2;
    else if ((_align & 3) == 2)
      y -= m.getDescent();
    else
      y += m.getAscent();
    g.drawString(text, x, y);
    g.dispose();
  }
}
