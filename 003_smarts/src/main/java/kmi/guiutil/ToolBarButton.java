package kmi.guiutil;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/** A toolbar button showing the image of the given name, found next to the owner's class. */
public class ToolBarButton extends JButton
{
  public ToolBarButton(Object owner, String imageName)
  {
    URL url = owner.getClass().getResource(imageName);
    if (url != null)
      setIcon(new ImageIcon(url));
    else
      setText(imageName);
    setFocusable(true);
  }
}
