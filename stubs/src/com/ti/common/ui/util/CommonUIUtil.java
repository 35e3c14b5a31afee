/*
 * Stand-in for the host's common UI utilities: static SWT/JFace helpers (shells, spacing, button and
 * list sizes, layout data, re-layout, recursive enablement), a combo wrapper, a styled label provider
 * wrapper and two stylers.
 */
package com.ti.common.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class CommonUIUtil {

  /** Height of the spacer row made by {@link #createSpace(Composite)}, in pixels. */
  private static final int SPACE_HEIGHT = 4;

  /** Upper bound of {@link #computeListHeight(int)}: longer lists scroll. */
  private static final int MAX_VISIBLE_LIST_ITEMS = 30;

  /** Width hint of growing controls, in average characters (the control still fills its cell). */
  private static final int GROWING_WIDTH_CHARS = 20;

  /** Height hint of vertically growing controls, in lines. */
  private static final int GROWING_HEIGHT_LINES = 6;

  private CommonUIUtil() {
  }

  /** The active workbench window's shell, else the display's active shell, else any open shell. */
  public static Shell getActiveShell() {
    if (PlatformUI.isWorkbenchRunning()) {
      IWorkbench workbench = PlatformUI.getWorkbench();
      IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
      if (window == null && workbench.getWorkbenchWindowCount() > 0) {
        window = workbench.getWorkbenchWindows()[0];
      }
      if (window != null && window.getShell() != null && !window.getShell().isDisposed()) {
        return window.getShell();
      }
    }
    Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
    Shell shell = display.getActiveShell();
    if (shell == null) {
      Shell[] shells = display.getShells();
      if (shells.length > 0) {
        shell = shells[0];
      }
    }
    return shell;
  }

  /** Adds an empty spacer row; in a GridLayout it spans all columns, so later rows stay aligned. */
  public static Label createSpace(Composite parent) {
    Label space = new Label(parent, SWT.NONE);
    if (parent.getLayout() instanceof GridLayout) {
      GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false,
          Math.max(1, ((GridLayout) parent.getLayout()).numColumns), 1);
      gd.heightHint = SPACE_HEIGHT;
      space.setLayoutData(gd);
    }
    return space;
  }

  /** The width hint of a push button: its text's width, at least the dialogs' standard button width. */
  public static int computeWidthHint(Button button) {
    int standardWidth = convertHorizontalDLUsToPixels(button, IDialogConstants.BUTTON_WIDTH);
    Point preferred = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    return Math.max(standardWidth, preferred.x);
  }

  /** The number of items a drop-down list shows at once: all of them, up to a bound, at least one. */
  public static int computeListHeight(int itemCount) {
    return Math.max(1, Math.min(itemCount, MAX_VISIBLE_LIST_ITEMS));
  }

  /** The width in pixels of the text in the control's font. */
  public static int convertStringWidthToPixels(Control control, String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    GC gc = new GC(control);
    try {
      gc.setFont(control.getFont());
      return gc.textExtent(text).x;
    } finally {
      gc.dispose();
    }
  }

  /**
   * Layout data that fills the cell and grabs the extra space in the given directions. A growing
   * control gets a modest size hint, so long content (a long combo item, many table rows) widens or
   * heightens the page no more than that; the control still fills whatever space the cell gets.
   */
  public static GridData createGridData(Control control, boolean grabHorizontal, boolean grabVertical) {
    GridData gd = new GridData(SWT.FILL, grabVertical ? SWT.FILL : SWT.CENTER, grabHorizontal, grabVertical);
    FontMetrics fm = getFontMetrics(control);
    if (grabHorizontal) {
      gd.widthHint = (int) Math.round(fm.getAverageCharacterWidth() * GROWING_WIDTH_CHARS);
    }
    if (grabVertical) {
      gd.heightHint = fm.getHeight() * GROWING_HEIGHT_LINES;
    }
    return gd;
  }

  /**
   * Lays the composite out again after its content changed, lets its ancestors give it the room
   * its new content needs, and updates the minimum size of enclosing scrolled composites so the
   * new content can be scrolled to. A null or disposed composite is ignored.
   */
  public static void repack(Composite composite) {
    if (composite == null || composite.isDisposed()) {
      return;
    }
    composite.layout(true, true);
    Shell shell = composite.getShell();
    shell.layout(new Control[] { composite }, SWT.NONE);
    for (Composite c = composite.getParent(); c != null; c = c.getParent()) {
      if (c instanceof ScrolledComposite) {
        ScrolledComposite sc = (ScrolledComposite) c;
        Control content = sc.getContent();
        if (content != null && !content.isDisposed()) {
          int width = sc.getExpandHorizontal() ? sc.getClientArea().width : SWT.DEFAULT;
          Point size = content.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT, true);
          sc.setMinSize(size);
          sc.layout(true, true);
        }
      }
      if (c == shell) {
        break;
      }
    }
  }

  /** Enables or disables the control and, for a composite, all its descendants. */
  public static void setEnabled(Control control, boolean enabled) {
    if (control == null || control.isDisposed()) {
      return;
    }
    if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        setEnabled(child, enabled);
      }
    }
    control.setEnabled(enabled);
  }

  /** Creates a combo of the given style; see {@link XCombo}. */
  public static XCombo createCombo(Composite parent, int style) {
    return new XCombo(parent, style, false);
  }

  /**
   * Creates a combo of the given style. With {@code showTextAsToolTip} the combo's tool tip follows
   * its text, so an entry wider than the combo can still be read in full.
   */
  public static XCombo createCombo(Composite parent, int style, boolean showTextAsToolTip) {
    return new XCombo(parent, style, showTextAsToolTip);
  }

  private static FontMetrics getFontMetrics(Control control) {
    GC gc = new GC(control);
    try {
      gc.setFont(control.getFont());
      return gc.getFontMetrics();
    } finally {
      gc.dispose();
    }
  }

  private static int convertHorizontalDLUsToPixels(Control control, int dlus) {
    FontMetrics fm = getFontMetrics(control);
    return (int) Math.round((dlus * fm.getAverageCharacterWidth() + 2) / 4);
  }

  /**
   * A combo box: an SWT {@link Combo} behind a small facade. Everything is delegated to the combo
   * (with its semantics, e.g. {@code setText} on a read-only combo selects the matching item), and
   * listeners are registered on it, so events sent to {@link #getControl()} reach them.
   */
  public static class XCombo {

    private final Combo combo;

    protected XCombo(Composite parent, int style, boolean showTextAsToolTip) {
      combo = new Combo(parent, style);
      if (showTextAsToolTip) {
        combo.addModifyListener(e -> {
          String text = combo.getText();
          combo.setToolTipText(text.isEmpty() ? null : text);
        });
      }
    }

    public Control getControl() {
      return combo;
    }

    public void addModifyListener(ModifyListener listener) {
      combo.addModifyListener(listener);
    }

    public void addSelectionListener(SelectionListener listener) {
      combo.addSelectionListener(listener);
    }

    public Object getData(String key) {
      return combo.getData(key);
    }

    public void setData(String key, Object value) {
      combo.setData(key, value);
    }

    public String getText() {
      return combo.getText();
    }

    public void setText(String text) {
      combo.setText(text);
    }

    public int getItemCount() {
      return combo.getItemCount();
    }

    public String getItem(int index) {
      return combo.getItem(index);
    }

    public void add(String item) {
      combo.add(item);
    }

    public void add(String item, int index) {
      combo.add(item, index);
    }

    public void remove(String item) {
      combo.remove(item);
    }

    public void removeAll() {
      combo.removeAll();
    }

    public void select(int index) {
      combo.select(index);
    }

    public void setVisibleItemCount(int count) {
      combo.setVisibleItemCount(count);
    }

    public boolean getListVisible() {
      return combo.getListVisible();
    }

    public void setListVisible(boolean visible) {
      combo.setListVisible(visible);
    }
  }

  /**
   * A styled label provider for tree, table and list viewers that takes its text and image from a
   * delegate. A null styled text counts as empty. It is also a plain {@link ILabelProvider}, whose
   * text is the styled text's string, and gives the delegate's tool tip text.
   */
  public static class StyledLabelProvider extends DelegatingStyledCellLabelProvider implements ILabelProvider {

    private final AStyledLabelProviderDelegate delegate;

    public StyledLabelProvider(AStyledLabelProviderDelegate delegate) {
      super(delegate);
      this.delegate = delegate;
    }

    @Override
    protected StyledString getStyledText(Object element) {
      StyledString text = super.getStyledText(element);
      return text != null ? text : new StyledString();
    }

    @Override
    public String getText(Object element) {
      return getStyledText(element).getString();
    }

    @Override
    public String getToolTipText(Object element) {
      return delegate.getTooltipText(element);
    }

    /**
     * The delegate: subclasses give the styled text and the image of an element, and may give a tool
     * tip text and, by implementing IColorProvider or IFontProvider, colours and fonts.
     */
    public abstract static class AStyledLabelProviderDelegate implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

      @Override
      public abstract StyledString getStyledText(Object element);

      @Override
      public abstract Image getImage(Object element);

      /** The tool tip of the element, or null for none. */
      public String getTooltipText(Object element) {
        return null;
      }

      @Override
      public void addListener(ILabelProviderListener listener) {
        // labels never change on their own, so there is nothing to notify
      }

      @Override
      public void removeListener(ILabelProviderListener listener) {
        // see addListener
      }

      @Override
      public void dispose() {
        // holds no resources
      }

      @Override
      public boolean isLabelProperty(Object element, String property) {
        return false;
      }
    }
  }

  /** Draws text in the bold variant of the dialog font. */
  public static class BoldStyler extends StyledString.Styler {
    @Override
    public void applyStyles(TextStyle textStyle) {
      Font bold = JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
      textStyle.font = bold;
    }
  }

  /** Draws text greyed, in the colour of disabled widgets. */
  public static class ShadowedStyler extends StyledString.Styler {
    @Override
    public void applyStyles(TextStyle textStyle) {
      Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
      textStyle.foreground = display.getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
    }
  }
}
