/*
 * Shows an IStatus hierarchy as a tree inside a resizable dialog with a severity icon, a header
 * message and a single OK button. The static open method first runs the same filter the tree uses
 * and skips the dialog when nothing would be listed. getFilteredChildren supplies the rows for the
 * content provider, the copy text and that pre-check: it drops detailed-info entries, empty
 * multi-statuses and duplicate messages. createDialogArea builds the viewer and wires mouse
 * listeners that create, show and destroy at most one XToolTip through the shared tooltip field. A
 * right-click Copy item writes the indented status text to a Clipboard that is disposed on the
 * next copy or on close.
 */
package com.ti.ccstudio.project.ui.internal.services;

import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A simple dialog for presenting IStatus information in a tree-based format.
 */
public class StatusSummaryDialog
    extends IconAndMessageDialog
{
    /**
     * Root of what is shown: it is the tree input, the source of the copied text, and its severity
     * picks the dialog icon.
     */
    private final IStatus status;
    /**
     * Set in createDialogArea; XToolTip reads the tree's bounds from it, so tooltips only work
     * once the dialog area exists.
     */
    private TreeViewer tree;
    /**
     * The one tooltip currently in use, or null; it belongs to a single tree item and is replaced
     * by createToolTip and cleared by destroyToolTip.
     */
    private XToolTip tooltip;
    /**
     * Clipboard from the most recent copy, kept until the next copy or close disposes it.
     */
    private Clipboard clipboard;

    /**
     * Provides a custom tool-tip that can appear "below" the hovered tree item.
     */
    private class XToolTip
        extends ToolTip
    {
        /**
         * The row this tooltip describes; createToolTip compares it by identity to decide whether
         * the existing tooltip can be reused.
         */
        public final TreeItem item;
        /**
         * Assigned when the content is built; isMouseEventWithinToolTipBounds uses it to find
         * where the popup sits relative to the tree.
         */
        public Composite contentArea;

        public XToolTip(Tree tree, TreeItem item)
        {
            // NO_RECREATE reuses one popup shell, and manual activation means the tooltip never
            // opens on hover by itself; handleMouseMoveEvent calls show.
            super(tree, ToolTip.NO_RECREATE, true);
            this.item = item;

            // A click inside the tooltip therefore does not close it.
            setHideOnMouseDown(false);
        }

        @Override
        protected Composite createToolTipContentArea(Event event, final Composite parent)
        {
            contentArea = new Composite(parent, SWT.NONE);

            GridLayout glContent = new GridLayout();
            glContent.marginBottom = 0;
            contentArea.setLayout(glContent);

            // INHERIT_FORCE makes the icon label and text draw on the content area's background
            // instead of their own.
            contentArea.setBackgroundMode(SWT.INHERIT_FORCE);

            // On Linux the light-shadow system colour is used for the background; on other
            // platforms it is the info background colour.
            if ("linux".equals(Platform.getOS()))
            {
                contentArea.setBackground(parent.getDisplay()
                    .getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
            }
            else
            {
                contentArea.setBackground(parent.getDisplay().getSystemColor(
                    SWT.COLOR_INFO_BACKGROUND));
            }

            // Two columns: the row's icon in the first, the message in the second.
            Composite cmp = new Composite(contentArea, SWT.NONE);
            cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            GridLayout glCmp = new GridLayout(2, false);
            glCmp.marginWidth = 0;
            glCmp.marginHeight = 0;
            glCmp.marginBottom = 10;
            glCmp.marginTop = 10;
            glCmp.horizontalSpacing = 2;
            cmp.setLayout(glCmp);

            Label lbl = new Label(cmp, SWT.NONE);
            // The icon is top-aligned so it stays beside the first line of a multi-line message.
            lbl.setLayoutData(new GridData(SWT.DEFAULT, SWT.TOP, false, false));
            lbl.setImage(item.getImage());

            String text = item.getText();

            // The label provider flattens newlines into spaces, so the full status message is read
            // back here to keep its line breaks.
            if (item.getData() instanceof IStatus)
            {
                text = ((IStatus) item.getData()).getMessage();
            }

            // The line count picks the layout: a single line is wrapped to fit, several lines keep
            // their own breaks.
            String[] lines = text.split("\n");

            if (lines.length == 1)
            {
                Text txt = new Text(cmp, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);

                GridData gdTxt = new GridData();
                txt.setLayoutData(gdTxt);
                txt.setText(text);

                // Measures the text in the Text widget's font. The width hint is the smallest of
                // text, row and tree widths; for a 900 px message, a 700 px row and a 550 px tree
                // the hint is 550 and the text wraps.
                GC gc = new GC(txt);
                try
                {
                    Point extent = gc.stringExtent(text);

                    gdTxt.widthHint = Math.min(extent.x, Math.min(item.getBounds().width,
                        tree.getTree().getBounds().width));
                }
                finally
                {
                    // A GC holds a native resource, so it is disposed in finally even if measuring
                    // fails.
                    gc.dispose();
                }
            }
            else
            {
                // Without SWT.WRAP or a width hint, each line keeps its natural width.
                Text txt = new Text(cmp, SWT.MULTI | SWT.READ_ONLY);
                txt.setLayoutData(new GridData());
                txt.setText(text);
            }

            /* If the parent component is disposed destroy the tooltip. */
            parent.addDisposeListener(new DisposeListener()
            {
                @Override
                public void widgetDisposed(DisposeEvent event)
                {
                    // Clears the dialog's field so the next hover builds a new tooltip.
                    destroyToolTip();
                }
            });

            return contentArea;
        }

        public void show()
        {
            // The tip is placed at the row's bottom edge, directly below the hovered row.
            int x = item.getBounds().x;
            int y = item.getBounds().y + item.getBounds().height;

            // A row scrolled horizontally can start left of the visible area; x is raised to the
            // tree's x so the tip is not placed there.
            if (x < tree.getTree().getBounds().x)
            {
                x = tree.getTree().getBounds().x;
            }

            show(new Point(x, y));
        }
    }

    /**
     * Only opens the status dialog if the status indicates additional information.
     * 
     * @param parentShell the parent shell
     * @param message the main message to show
     * @param status the status whose hierarchy will be shown
     * @return {@link Window#OK OK} or {@link Window#CANCEL CANCEL}.
     */
    public static int open(Shell parentShell, String message, IStatus status)
    {
        // If filtering leaves no rows, for example when every child is detailed info, no dialog is
        // shown and OK is returned.
        if (getFilteredChildren(status).length == 0)
        {
            return Dialog.OK;
        }

        // Returns the code from Window.open on a new dialog.
        return new StatusSummaryDialog(parentShell, message, status).open();
    }

    public StatusSummaryDialog(Shell parentShell, String message, IStatus status)
    {
        super(parentShell);

        // A null message falls back to the status's own message; message is the inherited field
        // shown by createMessageArea.
        this.message = (message != null) ? message : status.getMessage();
        this.status = status;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(CommonProjectUIMessages.summaryDialog_title);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // only create an "OK" button
        createButton(parent, Dialog.OK, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Header row with two columns, holding the icon and message built by createMessageArea.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        // create message
        createMessageArea(composite);

        CommonUIUtil.createSpace(composite);

        // The viewer is created on parent, not on the header composite, so it takes its own row
        // below; the hints set a starting size of 550 by 200 and the fill lets it grow when the
        // dialog is resized.
        tree = new TreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.heightHint = 200;
        gd.widthHint = 550;
        tree.getTree().setLayoutData(gd);

        Menu copyMenu = new Menu(tree.getTree());
        MenuItem copyItem = new MenuItem(copyMenu, SWT.NONE);
        copyItem.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // The previous clipboard is disposed before a new one is created, so at most one
                // is held.
                if (clipboard != null)
                {
                    clipboard.dispose();
                }

                StringBuffer statusBuffer = new StringBuffer();
                // Copy text starts at the root with nesting 0 and uses the same filtering as the
                // tree.
                populateCopyBuffer(status, statusBuffer, 0);
                clipboard = new Clipboard(tree.getTree().getDisplay());
                clipboard.setContents(new Object[]
                { statusBuffer.toString() }, new Transfer[]
                { TextTransfer.getInstance() });
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }
        });
        // The label comes from the JFace resource bundle's copy key.
        copyItem.setText(JFaceResources.getString("copy")); //$NON-NLS-1$
        tree.getTree().setMenu(copyMenu);
        // Pointer movement over the tree decides whether a tooltip is needed.
        tree.getTree().addMouseMoveListener(new MouseMoveListener()
        {
            @Override
            public void mouseMove(MouseEvent e)
            {
                handleMouseMoveEvent(e);
            }
        });
        // Leaving the tree hides the tooltip unless the pointer moved into the tooltip itself.
        tree.getTree().addMouseTrackListener(new MouseTrackAdapter()
        {
            @Override
            public void mouseExit(MouseEvent e)
            {
                handleMouseExitEvent(e);
            }
        });
        // Disposing the tree also hides the tooltip and clears the field.
        tree.getTree().addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                destroyToolTip();
            }
        });

        tree.setContentProvider(new ITreeContentProvider()
        {
            @Override
            public Object[] getElements(Object inputElement)
            {
                // For a MultiStatus root the rows are its filtered children, so the root itself is
                // not a row; a plain status is shown as one row. Any other input yields null.
                if (inputElement instanceof MultiStatus)
                {
                    return getFilteredChildren((MultiStatus) inputElement);
                }
                else if (inputElement instanceof IStatus)
                {
                    return new IStatus[]
                    { (IStatus) inputElement };
                }

                return null;
            }

            @Override
            public boolean hasChildren(Object element)
            {
                // getFilteredChildren drops multi-statuses whose filtered children are empty, so
                // any multi-status row shown does have children to expand.
                if (element instanceof MultiStatus)
                {
                    return true;
                }

                return false;
            }

            @Override
            public Object[] getChildren(Object parentElement)
            {
                if (parentElement instanceof MultiStatus)
                {
                    return getFilteredChildren((MultiStatus) parentElement);
                }

                return null;
            }

            @Override
            public Object getParent(Object element)
            {
                // Parents are not tracked.
                return null;
            }
        });

        tree.setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (element instanceof IStatus)
                {
                    // Newlines become spaces so each status fits on one row; handleMouseMoveEvent
                    // shows such messages in full through an XToolTip.
                    return ((IStatus) element).getMessage().replaceAll("\\n", " ");
                }

                return null;
            }

            @Override
            public Image getImage(Object element)
            {
                // Project-context multi-statuses get the project icon with a severity overlay;
                // other statuses get workbench task icons.
                if ((element instanceof MultiStatus)
                    && (((MultiStatus) element).getCode() == CommonUIServiceCallback.STATUS_CODE__PROJECT_MULTISTATUS))
                {
                    switch (((MultiStatus) element).getSeverity())
                    {
                        case IStatus.INFO:
                            return CommonProjectUIImages.getImageWithOverlay(
                                "icons/obj16/project.gif", "icons/ovr16/info_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
                        case IStatus.WARNING:
                            return CommonProjectUIImages
                                .getImageWithOverlay("icons/obj16/project.gif", //$NON-NLS-1$
                                    "icons/ovr16/warning_co.gif"); //$NON-NLS-1$
                        case IStatus.ERROR:
                            return CommonProjectUIImages.getImageWithOverlay(
                                "icons/obj16/project.gif", "icons/ovr16/error_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
                        // Covers OK and CANCEL severities.
                        default:
                            // CANCEL + ... show the generic
                            return CommonProjectUIImages.getImage("icons/obj16/project.gif"); //$NON-NLS-1$
                    }
                }
                else if (element instanceof IStatus)
                {
                    switch (((IStatus) element).getSeverity())
                    {
                        case IStatus.INFO:
                            return PlatformUI.getWorkbench().getSharedImages()
                                .getImage(ISharedImages.IMG_OBJS_INFO_TSK);
                        case IStatus.WARNING:
                            return PlatformUI.getWorkbench().getSharedImages()
                                .getImage(ISharedImages.IMG_OBJS_WARN_TSK);
                        case IStatus.ERROR:
                            return PlatformUI.getWorkbench().getSharedImages()
                                .getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                    }
                }

                // Plain statuses with OK or CANCEL severity reach here and have no icon.
                return null;
            }
        });

        // Input is set after both providers; expanding to level 2 opens each top-level row one
        // level.
        tree.setInput(status);
        tree.expandToLevel(2);

        return composite;
    }

    /**
     * Returns the image to be show to the left of the content.
     */
    @Override
    protected Image getImage()
    {
        // The dialog icon follows the root severity; OK and CANCEL fall back to the info image.
        switch (status.getSeverity())
        {
            case IStatus.INFO:
                return getInfoImage();
            case IStatus.WARNING:
                return getWarningImage();
            case IStatus.ERROR:
                return getErrorImage();
        }

        return getInfoImage();
    }

    @Override
    public boolean close()
    {
        // Releases the clipboard from the last copy, if any, before the dialog closes.
        if (clipboard != null)
        {
            clipboard.dispose();
        }

        return super.close();
    }

    @Override
    protected boolean isResizable()
    {
        // Lets the user enlarge the dialog and, through its fill layout data, the tree.
        return true;
    }

    /**
     * Clears the native tree tooltip, then decides whether the row under the pointer needs an
     * XToolTip and shows or destroys the current one.
     */
    private void handleMouseMoveEvent(MouseEvent e)
    {
        ((Tree) e.widget).setToolTipText(""); //$NON-NLS-1$

        // If the mouse is within the tool tip, then ignore the event and
        // make sure none of the sections are overwritten.
        if (isMouseEventWithinToolTipBounds(e))
        {
            return;
        }

        boolean showToolTip = false;
        // The point is in tree coordinates; getItem gives the row under the pointer or null.
        TreeItem item = tree.getTree().getItem(new Point(e.x, e.y));

        if (item != null)
        {
            // If the item's message contains the new-line character, then it is
            // multi-lined and needs a XToolTip (the row shows it on one line)
            if (item.getData() instanceof IStatus && ((IStatus) item.getData()).getMessage().contains("\n"))
            {
                showToolTip = true;
            }
            else if (item.getText().length() > 200)
            {
                // Messages over 200 characters get a tooltip even if the row fits.
                showToolTip = true;
            }
            else
            {
                // Check to see if the text fits within the tree item
                Rectangle treeBounds = tree.getTree().getBounds();
                Rectangle itemBounds = item.getBounds();
                // Row bounds are relative to the tree while tree bounds are relative to its
                // parent, so only the tree's width and height are compared. A row at x 20 with
                // width 600 in a 550-wide tree ends at 620, so the tooltip is shown.
                showToolTip = ((itemBounds.x < 0) || (itemBounds.y < 0)
                    || ((itemBounds.x + itemBounds.width) > treeBounds.width) || ((itemBounds.y + itemBounds.height) > treeBounds.height));
            }

            if (showToolTip)
            {
                // If there is currently a tool tip, verify that it is the
                // same item otherwise create a new tooltip.
                createToolTip(item);
            }
        }

        // With no row, or a row that fits, an existing tooltip is destroyed; otherwise the tooltip
        // for this row is shown.
        if (tooltip != null)
        {
            if (showToolTip)
            {
                tooltip.show();
            }
            else
            {
                destroyToolTip();
            }
        }
    }

    /**
     * Hides the tooltip when the pointer leaves the tree, except when it left into the tooltip.
     */
    private void handleMouseExitEvent(MouseEvent e)
    {
        // If the mouse is within the tool tip, stop.
        if (isMouseEventWithinToolTipBounds(e))
        {
            return;
        }

        destroyToolTip();
    }

    /**
     * Tests whether the pointer, in tree coordinates, lies over the tooltip's content area; with
     * no tooltip the answer is false.
     */
    private boolean isMouseEventWithinToolTipBounds(MouseEvent e)
    {
        if (tooltip == null)
        {
            return false;
        }

        // Maps the content area's location through display coordinates into the tree's
        // coordinates, matching those of e.x and e.y.
        Point location = tree.getTree().toControl(
            tooltip.contentArea.toDisplay(tooltip.contentArea.getLocation()));

        // If the mouse is within the tool tip, then ignore the event and make
        // sure non of the sections are overwritten.
        Rectangle r = tooltip.contentArea.getBounds();
        r.x = location.x;
        // The top is raised 5 pixels to cover the gap between the row and the tip, so crossing it
        // does not close the tip.
        r.y = location.y - 5;

        return r.contains(e.x, e.y);
    }

    /**
     * Reuses the tooltip if it already belongs to this row; otherwise replaces it. The new tooltip
     * is not shown here.
     */
    private void createToolTip(TreeItem item)
    {
        // If there is currently a tool tip, verify that it is the
        // same item otherwise create a new tooltip.
        if (tooltip != null)
        {
            // Identity comparison: the same TreeItem keeps the same popup.
            if (tooltip.item == item)
            {
                return;
            }

            destroyToolTip();
        }

        tooltip = new XToolTip(tree.getTree(), item);
    }

    /**
     * Hides and forgets the current tooltip; with none, does nothing.
     */
    private void destroyToolTip()
    {
        if (tooltip != null)
        {
            tooltip.hide();
            tooltip = null;
        }
    }

    /**
     * Appends the message indented by nesting tabs, then its exception, then its filtered children
     * one level deeper. A root "A" with child "B" whose CoreException carries status "C" gives
     * "A\n\tB\n\t\tC\n".
     */
    private static void populateCopyBuffer(IStatus status, StringBuffer buffer, int nesting)
    {
        for (int i = 0; i < nesting; i++)
        {
            buffer.append("\t"); //$NON-NLS-1$
        }

        buffer.append(status.getMessage() + "\n"); //$NON-NLS-1$

        Throwable t = status.getException();

        if (t instanceof CoreException)
        {
            // A CoreException's status is written one level deeper, together with its own filtered
            // children.
            populateCopyBuffer(((CoreException) t).getStatus(), buffer, nesting + 1);
        }
        else if (t != null)
        {
            // Other exceptions are written at the same indent as their status.
            for (int i = 0; i < nesting; i++)
            {
                buffer.append("\t"); //$NON-NLS-1$
            }

            String message = t.getLocalizedMessage();

            if (message == null)
            {
                // Falls back to toString when the exception has no localized message.
                message = t.toString();
            }

            buffer.append(message + "\n"); //$NON-NLS-1$
        }

        for (IStatus child : getFilteredChildren(status))
        {
            populateCopyBuffer(child, buffer, nesting + 1);
        }
    }

    /**
     * Keeps children that are not detailed info and not empty multi-statuses, one per message. For
     * [WARNING "x", INFO "y", ERROR "x"] the result is [INFO "y", ERROR "x"], because the stronger
     * duplicate replaces the weaker one and moves to the end.
     */
    private static IStatus[] getFilteredChildren(IStatus parentStatus)
    {
        // LinkedHashSet keeps insertion order, which becomes the row order.
        Set<IStatus> filteredChildren = new LinkedHashSet<IStatus>();

        for (IStatus child : parentStatus.getChildren())
        {
            if ((child.getSeverity() == IStatus.INFO)
                && (child.getCode() == CommonUIServiceCallback.STATUS_CODE__DETAILED_INFO))
            {
                continue;
            }

            // if the only kept "child" are all info-level events, hide them too
            if (child.isMultiStatus() && (getFilteredChildren(child).length == 0))
            {
                continue;
            }

            boolean skip = false;

            for (Iterator<IStatus> iterator = filteredChildren.iterator(); iterator.hasNext();)
            {
                IStatus filteredChild = iterator.next();

                // Only messages are compared; code, plugin and exception are ignored.
                if (!filteredChild.getMessage().equals(child.getMessage()))
                {
                    continue;
                }

                // A strictly higher severity replaces the kept entry; an equal or lower one is
                // skipped, so the first of equals stays.
                if (filteredChild.getSeverity() < child.getSeverity())
                {
                    iterator.remove();
                }
                else
                {
                    skip = true;
                }

                // At most one kept entry shares any message, so the search stops at the first
                // match.
                break;
            }

            if (!skip)
            {
                filteredChildren.add(child);
            }
        }

        return filteredChildren.toArray(new IStatus[filteredChildren.size()]);
    }
}
