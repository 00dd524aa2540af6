package kmi.guiutil;

import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/** A toolbar button showing the image of the given name, found next to the owner's class. */
public class ToolBarButton extends JButton
{
  public ToolBarButton(Object owner, String imageName)
  {
    showImage(this, owner, imageName);
    setFocusable(true);
  }

  /** Gives button the image of the given name found next to the owner's class, or the name when there is none. */
  static void showImage(AbstractButton button, Object owner, String imageName)
  {
    URL url = owner.getClass().getResource(imageName);
    if (url != null)
      button.setIcon(new ImageIcon(url));
    else
      button.setText(imageName);
  }
}
