package kmi.guiutil;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import kmi.tools.UserMsg;

/**
 * Writes a text report as a PDF file with OpenPDF: each printed page is the text in the font set
 * last.
 */
public class KPdfWriter
{
  private Document _doc = null;
  private com.lowagie.text.Font _font = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 12);

  /**
   * Opens the document file. With outline the reader opens with the bookmarks shown; with
   * pageNumbers each page is numbered at its foot.
   */
  public void initDoc(String file, boolean outline, boolean pageNumbers)
  {
    try
    {
      _doc = new Document();
      PdfWriter writer = PdfWriter.getInstance(_doc, new FileOutputStream(file));
      if (outline)
        writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
      if (pageNumbers)
      {
        com.lowagie.text.HeaderFooter footer = new com.lowagie.text.HeaderFooter(true);
        footer.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
        _doc.setFooter(footer);
      }
      _doc.open();
    }
    catch (IOException | DocumentException e)
    {
      UserMsg.error("KPdfWriter: " + file + ": " + e.getMessage());
      _doc = null;
    }
  }

  public void setFont(com.itextpdf.text.Font font)
  {
    int family = font.getFamily() == com.itextpdf.text.Font.FontFamily.COURIER
        ? com.lowagie.text.Font.COURIER : com.lowagie.text.Font.HELVETICA;
    int style = font.getStyle() == com.itextpdf.text.Font.BOLD
        ? com.lowagie.text.Font.BOLD : com.lowagie.text.Font.NORMAL;
    Color color = font.getColor().getColor();
    _font = new com.lowagie.text.Font(family, font.getSize(), style, color);
  }

  /** Prints the text (lines split at line ends) on a page of its own. */
  public void printPdfPage(String text)
  {
    if (_doc == null)
      return;
    _doc.newPage();
    _doc.add(new Paragraph(text.replace("\r", ""), _font));
    _doc.newPage();
  }

  public void close()
  {
    if (_doc != null)
      _doc.close();
    _doc = null;
  }
}
