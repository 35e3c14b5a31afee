/*
 * Stand-in for the host's rich tool tip: a small pop-up next to a control with a title line (a link
 * when a click handler is set: clicking runs it and closes the tip) and rows of an optional image and
 * a text. It is anchored at a point in the control's client coordinates; the pointer may move from
 * the control into it (see shouldCaptureMouseEvent), so the link can be reached. It closes when the
 * pointer leaves it.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class CTIToolTip {

  /** How far around the tip the pointer still counts as being on its way into it, in pixels. */
  private static final int CAPTURE_MARGIN = 24;

  /** Texts wider than this wrap. */
  private static final int MAX_TEXT_WIDTH = 480;

  private final Control control;

  private String title;

  private Runnable clickHandler;

  private Map<String, Image> items = Collections.emptyMap();

  private Point location;

  private Shell shell;

  public CTIToolTip(Control control) {
    this.control = control;
    control.addDisposeListener(e -> dispose());
  }

  /** The title line; a link when a click handler is set. */
  protected void setTitle(String title) {
    this.title = title;
    rebuildIfShown();
  }

  /** What clicking the title runs; null for a plain title. */
  protected void setClickHandler(Runnable clickHandler) {
    this.clickHandler = clickHandler;
    rebuildIfShown();
  }

  /** The rows below the title: text to image (which may be null), in map order. */
  protected void setItems(Map<String, Image> items) {
    this.items = items != null ? new LinkedHashMap<>(items) : Collections.emptyMap();
    rebuildIfShown();
  }

  /** The anchor of the tip's top left corner, in the control's client coordinates. */
  protected void setLocation(Point location) {
    this.location = location;
    if (shell != null && !shell.isDisposed()) {
      placeShell();
    }
  }

  /** Shows the tip (again, if it was closed). */
  public void show() {
    if (control.isDisposed()) {
      return;
    }
    if (shell == null || shell.isDisposed()) {
      createShell();
    }
    if (!shell.isVisible()) {
      shell.setVisible(true);
    }
  }

  /** Closes the tip; {@link #show()} opens it again. */
  public void dispose() {
    if (shell != null && !shell.isDisposed()) {
      shell.dispose();
    }
    shell = null;
  }

  /**
   * Whether the pointer position of the event (in the control's coordinates) is on the tip or close
   * enough to be on its way into it, so the tip must stay open.
   */
  public boolean shouldCaptureMouseEvent(MouseEvent e) {
    if (shell == null || shell.isDisposed() || !shell.isVisible() || control.isDisposed()) {
      return false;
    }
    Rectangle bounds = shell.getBounds();
    Rectangle zone = new Rectangle(bounds.x - CAPTURE_MARGIN, bounds.y - CAPTURE_MARGIN,
        bounds.width + 2 * CAPTURE_MARGIN, bounds.height + 2 * CAPTURE_MARGIN);
    Point pointer = control.toDisplay(e.x, e.y);
    return zone.contains(pointer);
  }

  private void rebuildIfShown() {
    if (shell != null && !shell.isDisposed()) {
      boolean visible = shell.isVisible();
      dispose();
      if (visible) {
        show();
      }
    }
  }

  private void createShell() {
    shell = new Shell(control.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
    Color background = shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
    Color foreground = shell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
    GridLayout gl = new GridLayout(2, false);
    gl.marginWidth = 4;
    gl.marginHeight = 3;
    gl.verticalSpacing = 2;
    shell.setLayout(gl);
    shell.setBackground(background);

    if (title != null) {
      Control titleControl;
      if (clickHandler != null) {
        Link link = new Link(shell, SWT.NONE);
        link.setText("<a>" + title.replace("&", "&&").replace("<", "&lt;") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        Runnable handler = clickHandler;
        link.addListener(SWT.Selection, e -> {
          dispose();
          handler.run();
        });
        titleControl = link;
      } else {
        Label label = new Label(shell, SWT.WRAP);
        label.setText(title);
        titleControl = label;
      }
      titleControl.setBackground(background);
      titleControl.setForeground(foreground);
      titleControl.setLayoutData(textLayoutData(titleControl, title, 2));
    }

    for (Map.Entry<String, Image> item : items.entrySet()) {
      Label image = new Label(shell, SWT.NONE);
      image.setBackground(background);
      image.setImage(item.getValue());
      Label text = new Label(shell, SWT.WRAP);
      text.setBackground(background);
      text.setForeground(foreground);
      text.setText(item.getKey());
      text.setLayoutData(textLayoutData(text, item.getKey(), 1));
    }

    MouseTrackAdapter closeOnExit = new MouseTrackAdapter() {
      @Override
      public void mouseExit(MouseEvent e) {
        Shell s = shell;
        if (s == null || s.isDisposed()) {
          return;
        }
        // leaving one child for another stays inside the tip; back on the control, the control's
        // owner decides; anywhere else the tip closes
        Point pointer = s.getDisplay().getCursorLocation();
        if (s.getBounds().contains(pointer)) {
          return;
        }
        if (!control.isDisposed()) {
          Point size = control.getSize();
          Rectangle controlBounds = control.getDisplay().map(control, null, new Rectangle(0, 0, size.x, size.y));
          if (controlBounds.contains(pointer)) {
            return;
          }
        }
        dispose();
      }
    };
    shell.addMouseTrackListener(closeOnExit);
    for (Control child : shell.getChildren()) {
      child.addMouseTrackListener(closeOnExit);
    }

    shell.pack();
    placeShell();
  }

  private static GridData textLayoutData(Control control, String text, int span) {
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
    Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    if (size.x > MAX_TEXT_WIDTH && text != null) {
      gd.widthHint = MAX_TEXT_WIDTH;
    }
    return gd;
  }

  private void placeShell() {
    Point anchor = location != null ? location : new Point(0, control.getSize().y);
    Point p = control.toDisplay(anchor);
    Point size = shell.getSize();
    Monitor monitor = control.getMonitor();
    Rectangle area = monitor != null ? monitor.getClientArea() : control.getDisplay().getClientArea();
    int x = Math.max(area.x, Math.min(p.x, area.x + area.width - size.x));
    int y = Math.max(area.y, Math.min(p.y, area.y + area.height - size.y));
    shell.setLocation(x, y);
  }
}
