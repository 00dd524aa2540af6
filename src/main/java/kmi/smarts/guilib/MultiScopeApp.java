package kmi.smarts.guilib;

/** Opens the multi-channel scope windows that MultiScopeProxy feeds. */
public class MultiScopeApp
{
  /** A new scope window with that title, shown. */
  public static MultiScopeFrame createFrame(String title)
  {
    MultiScopeFrame frame = new MultiScopeFrame(title);
    frame.setVisible(true);
    return frame;
  }
}
