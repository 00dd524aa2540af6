package kmi.guiutil;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/** A toolbar on/off button showing the image of the given name, found next to the owner's class. */
public class ToolBarToggleButton extends JToggleButton
{
  public ToolBarToggleButton(Object owner, String imageName)
  {
    URL url = owner.getClass().getResource(imageName);
    if (url != null)
      setIcon(new ImageIcon(url));
    else
      setText(imageName);
  }
}
