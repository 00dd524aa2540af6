package kmi.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a configuration archive (config.jar: the .cfg files of a unit) into one XML file and
 * back. The XML holds a manifest element, whose items are the jar manifest's main attributes
 * with the given ones over them, and a file element with the text of each file of the jar:
 * {@code <config><manifest><item name="ESN">..</item></manifest><file name="layout.cfg">..</file></config>}.
 */
public class ConfigUtils
{
  private static String _error = "";

  /** Why the last conversion failed. */
  public static String error()
  {
    return _error;
  }

  /** Writes the XML form of jarFile to xmlFile, with the manifest items of manifest (may be null). */
  public static boolean convertJarToXml(String jarFile, String xmlFile, Parameters manifest)
  {
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("config");
      doc.appendChild(root);
      Element items = doc.createElement("manifest");
      root.appendChild(items);
      JarFile jar = new JarFile(jarFile);
      try
      {
        Parameters all = new Parameters();
        if (jar.getManifest() != null)
          for (Map.Entry<Object, Object> e : jar.getManifest().getMainAttributes().entrySet())
            if (!e.getKey().toString().equals(Attributes.Name.MANIFEST_VERSION.toString()))
              all.setValue(e.getKey().toString(), e.getValue().toString());
        if (manifest != null)
          all.append(manifest);
        for (Enumeration<String> tags = all.getTags(); tags.hasMoreElements(); )
        {
          String tag = tags.nextElement();
          Element item = doc.createElement("item");
          item.setAttribute("name", tag);
          item.setTextContent(all.getValue(tag));
          items.appendChild(item);
        }
        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); )
        {
          JarEntry entry = en.nextElement();
          if (entry.isDirectory() || entry.getName().startsWith("META-INF"))
            continue;
          Element file = doc.createElement("file");
          file.setAttribute("name", entry.getName());
          file.setTextContent(new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1));
          root.appendChild(file);
        }
      }
      finally
      {
        jar.close();
      }
      Transformer out = TransformerFactory.newInstance().newTransformer();
      out.setOutputProperty(OutputKeys.INDENT, "yes");
      out.transform(new DOMSource(doc), new StreamResult(new File(xmlFile)));
      return true;
    }
    catch (Exception e)
    {
      _error = "Can't convert " + jarFile + " to " + xmlFile + ": " + e.getMessage();
      return false;
    }
  }

  /** Writes the jar that xmlFile describes to jarFile, its manifest items as manifest attributes. */
  public static boolean convertXmlToJar(String xmlFile, String jarFile)
  {
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile));
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      NodeList items = doc.getElementsByTagName("item");
      for (int i = 0; i < items.getLength(); i++)
      {
        Element item = (Element) items.item(i);
        manifest.getMainAttributes().putValue(item.getAttribute("name"), item.getTextContent());
      }
      JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile), manifest);
      try
      {
        NodeList files = doc.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++)
        {
          Element file = (Element) files.item(i);
          jar.putNextEntry(new JarEntry(file.getAttribute("name")));
          jar.write(file.getTextContent().getBytes(StandardCharsets.ISO_8859_1));
          jar.closeEntry();
        }
      }
      finally
      {
        jar.close();
      }
      return true;
    }
    catch (Exception e)
    {
      _error = "Can't convert " + xmlFile + " to " + jarFile + ": " + e.getMessage();
      return false;
    }
  }
}
