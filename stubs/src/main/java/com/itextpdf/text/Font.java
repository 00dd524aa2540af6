package com.itextpdf.text;

/**
 * Replacement of the iText 5 font description (iText is not used here): family, size, style and
 * colour, which kmi.guiutil.KPdfWriter turns into an OpenPDF font.
 */
public class Font
{
  /** The standard families the project names. */
  public enum FontFamily
  {
    COURIER, HELVETICA
  }

  public static final int NORMAL = 0;
  public static final int BOLD = 1;

  private final FontFamily _family;
  private final float _size;
  private final int _style;
  private final BaseColor _color;

  public Font(FontFamily family, float size, int style)
  {
    this(family, size, style, BaseColor.BLACK);
  }

  public Font(FontFamily family, float size, int style, BaseColor color)
  {
    _family = family;
    _size = size;
    _style = style;
    _color = color;
  }

  public FontFamily getFamily()
  {
    return _family;
  }

  public float getSize()
  {
    return _size;
  }

  public int getStyle()
  {
    return _style;
  }

  public BaseColor getColor()
  {
    return _color;
  }
}
