package kmi.guiutil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Lets the keyboard scroll a scroll pane: the arrow keys by a unit, Page Up and Page Down by a
 * block, Home and End to the top and the bottom.
 */
public class ScrollPaneScroller extends KeyAdapter
{
  private JScrollPane _pane;

  public ScrollPaneScroller(JScrollPane pane)
  {
    _pane = pane;
    pane.setFocusable(true);
    pane.addKeyListener(this);
  }

  public void keyPressed(KeyEvent e)
  {
    JScrollBar bar = _pane.getVerticalScrollBar();
    int value = bar.getValue();
    switch (e.getKeyCode())
    {
      case KeyEvent.VK_UP:        value -= bar.getUnitIncrement(-1); break;
      case KeyEvent.VK_DOWN:      value += bar.getUnitIncrement(1); break;
      case KeyEvent.VK_PAGE_UP:   value -= bar.getBlockIncrement(-1); break;
      case KeyEvent.VK_PAGE_DOWN: value += bar.getBlockIncrement(1); break;
      case KeyEvent.VK_HOME:      value = bar.getMinimum(); break;
      case KeyEvent.VK_END:       value = bar.getMaximum(); break;
      default: return;
    }
    bar.setValue(value);
  }
}
