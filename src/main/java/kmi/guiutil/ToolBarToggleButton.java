package kmi.guiutil;

import javax.swing.JToggleButton;

/** A toolbar on/off button showing the image of the given name, found next to the owner's class. */
public class ToolBarToggleButton extends JToggleButton
{
  public ToolBarToggleButton(Object owner, String imageName)
  {
    ToolBarButton.showImage(this, owner, imageName);
  }
}
