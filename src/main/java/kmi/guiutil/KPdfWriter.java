package kmi.guiutil;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import kmi.tools.UserMsg;

/**
 * Writes a report as a PDF file with OpenPDF: text in the font set last, tables of cells in their
 * own font and colour, and bookmarks. Each printPdfPage starts and ends a page unless
 * setNewPage(false) / setEndPage(false) came before it.
 */
public class KPdfWriter
{
  private Document _doc = null;
  private PdfWriter _writer = null;
  private com.lowagie.text.Font _font = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 12);
  private boolean _newPage = true;
  private boolean _endPage = true;
  private String _bookmark = null;
  private PdfPTable _table = null;
  private com.lowagie.text.Font _cellFont = _font;
  private Color _cellColor = Color.WHITE;

  /**
   * Opens the document file. With outline the reader opens with the bookmarks shown; with
   * pageNumbers each page is numbered at its foot.
   */
  public void initDoc(String file, boolean outline, boolean pageNumbers)
  {
    try
    {
      _doc = new Document(PageSize.LETTER);
      _writer = PdfWriter.getInstance(_doc, new FileOutputStream(file));
      if (outline)
        _writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
      if (pageNumbers)
      {
        HeaderFooter footer = new HeaderFooter(new Phrase(""), true);
        footer.setBorder(Rectangle.NO_BORDER);
        _doc.setFooter(footer);
      }
    }
    catch (IOException | DocumentException e)
    {
      UserMsg.error("KPdfWriter: " + file + ": " + e.getMessage());
      _doc = null;
    }
  }

  /** The next printed text gets a bookmark of this title. */
  public void setBookmark(String title)
  {
    _bookmark = title;
  }

  public void setFont(com.itextpdf.text.Font font)
  {
    _font = font(font);
  }

  /**
   * Pages from the first or the next one on are landscape (or portrait); with newPage, once the
   * document has content, the next page starts now.
   */
  public void setLandscape(boolean landscape, boolean newPage)
  {
    if (_doc == null)
      return;
    _doc.setPageSize(landscape ? PageSize.LETTER.rotate() : PageSize.LETTER);
    if (newPage && _doc.isOpen())
      _doc.newPage();
  }

  public void setNewPage(boolean newPage)
  {
    _newPage = newPage;
  }

  public void setEndPage(boolean endPage)
  {
    _endPage = endPage;
  }

  /** Prints the text (lines split at line ends), then both page settings are true again. */
  public void printPdfPage(String text)
  {
    if (!open())
      return;
    if (_newPage)
      _doc.newPage();
    if (_bookmark != null)
      new PdfOutline(_writer.getRootOutline(), new PdfDestination(PdfDestination.FITH), _bookmark);
    _doc.add(new Paragraph(text.replace("\r", ""), _font));
    _bookmark = null;
    if (_endPage)
      _doc.newPage();
    _newPage = true;
    _endPage = true;
  }

  /** Starts a table of the given columns (rows come as cells are added) and width in percent. */
  public void makeTable(int rows, int columns, int widthPercent)
  {
    _table = new PdfPTable(columns);
    _table.setWidthPercentage(widthPercent);
  }

  public void cellFont(com.itextpdf.text.Font font)
  {
    _cellFont = font(font);
  }

  public void cellColor(com.itextpdf.text.BaseColor color)
  {
    _cellColor = color.getColor();
  }

  /** Adds the next cell, row by row, in the cell font and colour set last. */
  public void tableCell(String text)
  {
    PdfPCell cell = new PdfPCell(new Phrase(text, _cellFont));
    cell.setBackgroundColor(_cellColor);
    _table.addCell(cell);
  }

  /** Prints the table made since makeTable. */
  public void addTable()
  {
    if (open() && _table != null)
      _doc.add(_table);
    _table = null;
  }

  public void close()
  {
    if (open())
      _doc.close();
    _doc = null;
  }

  /** Opens the document at its first content, so that the first page takes setLandscape. */
  private boolean open()
  {
    if (_doc != null && !_doc.isOpen())
      _doc.open();
    return _doc != null;
  }

  private static com.lowagie.text.Font font(com.itextpdf.text.Font font)
  {
    int family = font.getFamily() == com.itextpdf.text.Font.FontFamily.COURIER
        ? com.lowagie.text.Font.COURIER : com.lowagie.text.Font.HELVETICA;
    int style = font.getStyle() == com.itextpdf.text.Font.BOLD
        ? com.lowagie.text.Font.BOLD : com.lowagie.text.Font.NORMAL;
    return new com.lowagie.text.Font(family, font.getSize(), style, font.getColor().getColor());
  }
}
