/*
 * Stand-in for the host's tool tip provider: attaches a hover tool tip (a CTIToolTip) to a control.
 * Made with a text, it shows that text (none for null). Made without one, for a table or tree, it
 * asks updateToolTipContent(item) for the hovered item, which sets the text and, optionally, a click
 * handler (the tip's title then is a link that runs it).
 */
package com.ti.common.project.ui.internal.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class CTIToolTipProvider {

  /** The tip appears this far below the pointer, so it does not cover the hovered spot. */
  private static final int OFFSET_Y = 20;

  private final Control control;

  private final boolean itemBased;

  private String toolTipText;

  private Runnable toolTipClickHandler;

  private Item hoveredItem;

  private ProviderToolTip toolTip;

  /** A tool tip whose content comes from {@link #updateToolTipContent(Item)} for the hovered item. */
  public CTIToolTipProvider(Control control) {
    this(control, null, true);
  }

  /** A tool tip showing the text; none while the text is null or empty. */
  public CTIToolTipProvider(Control control, String text) {
    this(control, text, false);
  }

  private CTIToolTipProvider(Control control, String text, boolean itemBased) {
    this.control = control;
    this.toolTipText = text;
    this.itemBased = itemBased;
    control.addListener(SWT.MouseHover, this::handleHover);
    control.addListener(SWT.MouseMove, this::handleMove);
    control.addListener(SWT.MouseExit, this::handleExit);
    control.addListener(SWT.MouseDown, e -> hide());
    control.addListener(SWT.Dispose, e -> hide());
  }

  /**
   * Sets the content for the hovered item through {@link #setToolTipText(String)} and
   * {@link #setToolTipClickHandler(Runnable)}; both start out null for every item.
   */
  public void updateToolTipContent(Item item) {
    // without an override, items have no tool tip
  }

  /** The text of the tip; null for none. */
  public void setToolTipText(String text) {
    this.toolTipText = text;
  }

  /** What clicking the tip's title runs; null for a plain tip. */
  public void setToolTipClickHandler(Runnable clickHandler) {
    this.toolTipClickHandler = clickHandler;
  }

  private void handleHover(Event e) {
    if (toolTip != null && toolTip.isShown()) {
      return;
    }
    if (itemBased) {
      hoveredItem = findItem(e.x, e.y);
      if (hoveredItem == null) {
        return;
      }
      toolTipText = null;
      toolTipClickHandler = null;
      updateToolTipContent(hoveredItem);
    }
    if (toolTipText == null || toolTipText.isEmpty()) {
      return;
    }
    hide();
    toolTip = new ProviderToolTip(control, toolTipText, toolTipClickHandler, new Point(e.x, e.y + OFFSET_Y));
    toolTip.show();
  }

  private void handleMove(Event e) {
    if (toolTip == null) {
      return;
    }
    if (toolTip.shouldCaptureMouseEvent(asMouseEvent(e))) {
      return;
    }
    if (itemBased && findItem(e.x, e.y) == hoveredItem && hoveredItem != null) {
      return;
    }
    hide();
  }

  private void handleExit(Event e) {
    if (toolTip != null && toolTip.shouldCaptureMouseEvent(asMouseEvent(e))) {
      return;
    }
    hide();
  }

  private void hide() {
    if (toolTip != null) {
      toolTip.dispose();
      toolTip = null;
    }
  }

  private Item findItem(int x, int y) {
    Point p = new Point(x, y);
    if (control instanceof Table) {
      return ((Table) control).getItem(p);
    }
    if (control instanceof Tree) {
      return ((Tree) control).getItem(p);
    }
    return null;
  }

  private static MouseEvent asMouseEvent(Event e) {
    return new MouseEvent(e);
  }

  /** The tip of one hover. */
  private static final class ProviderToolTip extends CTIToolTip {

    private boolean shown;

    ProviderToolTip(Control control, String text, Runnable clickHandler, Point location) {
      super(control);
      setTitle(text);
      setClickHandler(clickHandler);
      setLocation(location);
    }

    @Override
    public void show() {
      super.show();
      shown = true;
    }

    @Override
    public void dispose() {
      super.dispose();
      shown = false;
    }

    boolean isShown() {
      return shown;
    }
  }
}
