package kmi.guiutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Encodes a KImage as PNG bytes, with a deflate level of 0 (none) to 9 (smallest). */
public class PngEncoder
{
  private KImage _image;
  private int    _level;

  /** The filter argument is kept for the callers; the encoder chooses its own filters. */
  public PngEncoder(KImage image, int filter, int level)
  {
    _image = image;
    _level = level;
  }

  /** The PNG file's bytes, or null when encoding fails. */
  public byte[] pngEncode()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(1.0f - _level / 9.0f);
      MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
      writer.setOutput(out);
      writer.write(null, new IIOImage(_image.getImage(), null, null), param);
      writer.dispose();
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
