package com.itextpdf.text;

/**
 * Replacement of the iText 5 colour class (iText is not used here): only the colours the project
 * names, handed on by kmi.guiutil.KPdfWriter to OpenPDF.
 */
public class BaseColor
{
  public static final BaseColor BLACK = new BaseColor(0, 0, 0);
  public static final BaseColor WHITE = new BaseColor(255, 255, 255);
  public static final BaseColor LIGHT_GRAY = new BaseColor(192, 192, 192);
  public static final BaseColor YELLOW = new BaseColor(255, 255, 0);

  private final java.awt.Color _color;

  public BaseColor(int red, int green, int blue)
  {
    _color = new java.awt.Color(red, green, blue);
  }

  public java.awt.Color getColor()
  {
    return _color;
  }
}
