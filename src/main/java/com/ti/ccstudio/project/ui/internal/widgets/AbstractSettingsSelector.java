package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractSettingsSelector implements ISettingsSelector
{

    protected static final String STR__EMPTY = ""; //$NON-NLS-1$

    protected static final String STR__NULL = "null"; //$NON-NLS-1$

    /**
     * Keyword for attaching an ignore-events counter to a widget
     */
    protected static final String DATA__IGNORE_EVENTS_COUNT = "IGNORE_EVENTS_COUNT"; //$NON-NLS-1$

    /**
     * Keyword for attaching a value to a widget
     */
    protected static final String DATA__DEFAULT_VALUE = "DEFAULT_VALUE"; //$NON-NLS-1$

    /**
     * Keyword for attaching a value to a widget (used during enable/disable)
     */
    protected static final String DATA__LAST_VALUE = "LAST_VALUE"; //$NON-NLS-1$

    protected final BasePropertiesPageViewer viewer;

    protected boolean isInitialized;

    /**
     * The grids are kept in registration order, and a duplicate registration is ignored.
     */
    private final Set<Composite> registeredGrids = new LinkedHashSet<Composite>();

    protected AbstractSettingsSelector(BasePropertiesPageViewer viewer)
    {
        this.viewer = viewer;
    }

    public void dispose()
    {
        // Default does not handle any disposable resources
    }

    public void initializeControls()
    {
        this.isInitialized = true;
    }

    public void handleChange(String property)
    {
        // Default does not handle any changes
    }

    public void forgetInitialValues_deviceSpecific()
    {
        // Default does not save any values
    }

    public void forgetInitialValues_toolChainSpecific()
    {
        // Default does not save any values
    }

    public String getErrorMessage()
    {
        // Default does not health check
        return null;
    }

    public String getWarningMessage()
    {
        // Default does not health check
        return null;
    }

    public String getInfoMessage()
    {
        // Default does not health check
        return null;
    }

    public boolean isComplete()
    {
        // A selector is complete exactly when it reports no error message.
        if (getErrorMessage() == null)
        {
            return true;
        }

        return false;
    }

    protected final void registerGridForColumnAlignment(Composite grid)
    {
        this.registeredGrids.add(grid);
    }

    public Set<Composite> getGridsRegisteredForColumnAlignment()
    {
        return this.registeredGrids;
    }

    public static void alignGridColumns(AbstractSettingsSelector... selectors)
    {
        // A grid registered by more than one selector is measured only once, and the order of
        // registration is kept.
        Set<Composite> grids = new LinkedHashSet<Composite>();
        for (AbstractSettingsSelector selector : selectors)
        {
            grids.addAll(selector.getGridsRegisteredForColumnAlignment());
        }

        // The widest first-column label across all the given grids sets one shared width, so their
        // label columns line up.
        int longestLabelWidth = 0;
        for (Composite grid : grids)
        {
            if (!(grid.getLayout() instanceof GridLayout))
            {
                continue;
            }

            int numColumns = ((GridLayout)grid.getLayout()).numColumns;
            int columnCount = 0;

            // Only the first child of each row is checked. With numColumns 3, children 0, 3 and 6
            // are checked. columnCount is incremented before the skip, so every child moves the
            // row position.
            for (Control c : grid.getChildren())
            {
                if ((columnCount++ % numColumns) > 0)
                {
                    continue;
                }

                if (!(c instanceof Label))
                {
                    continue;
                }

                int labelWidth = CommonUIUtil.convertStringWidthToPixels(c, ((Label)c).getText());
                if (longestLabelWidth < labelWidth)
                {
                    longestLabelWidth = labelWidth;
                }
            }
        }

        for (Composite grid : grids)
        {
            if (!(grid.getLayout() instanceof GridLayout))
            {
                continue;
            }

            int numColumns = ((GridLayout)grid.getLayout()).numColumns;
            int columnCount = 0;

            for (Control c : grid.getChildren())
            {
                if ((columnCount++ % numColumns) > 0)
                {
                    continue;
                }

                if (!(c instanceof Label))
                {
                    continue;
                }

                // Labels that already carry layout data keep it and are not resized.
                if (c.getLayoutData() == null)
                {
                    c.setLayoutData(new GridData(longestLabelWidth, SWT.DEFAULT));
                }
            }
        }
    }

    protected static void setIgnoreEvents(CommonUIUtil.XCombo c, boolean ignoreEvents)
    {
        Integer ignoreEventsCount = (Integer)c.getData(DATA__IGNORE_EVENTS_COUNT);
        if (ignoreEventsCount == null)
        {
            ignoreEventsCount = 0;
        }

        ignoreEventsCount += (ignoreEvents ? 1 : -1);
        // Extra false calls clamp at 0 instead of going negative, so an unmatched false cannot
        // swallow the next true call.
        ignoreEventsCount = ((ignoreEventsCount < 0) ? 0 : ignoreEventsCount);
        c.setData(DATA__IGNORE_EVENTS_COUNT, ignoreEventsCount);

        // Check for undelivered events due to ignoring
        if ((isIgnoreEvents(c) == ignoreEvents) && !ignoreEvents)
        {
            String lastValue = (String)c.getData(DATA__LAST_VALUE);
            if (!getText(c).equals(lastValue))
            {
                c.getControl().notifyListeners(SWT.Modify, new Event());
            }
        }
    }

    protected static boolean isIgnoreEvents(CommonUIUtil.XCombo c)
    {
        Integer ignoreEventsCount = (Integer)c.getData(DATA__IGNORE_EVENTS_COUNT);
        return ((ignoreEventsCount == null) ? false : ignoreEventsCount != 0);
    }

    protected static void startUpdate(CommonUIUtil.XCombo c)
    {
        c.getControl().setRedraw(false);
        setIgnoreEvents(c, true);
    }

    protected static void endUpdate(CommonUIUtil.XCombo c)
    {
        // Events are lowered before redraw is turned back on, so any catch-up Modify runs while
        // painting is still suspended.
        setIgnoreEvents(c, false);
        c.getControl().setRedraw(true);
    }

    protected static void disable(CommonUIUtil.XCombo cbo, Control... others)
    {
        if (cbo.getControl().isEnabled())
        {
            // Events stay ignored for as long as the combo is disabled. enable() lowers the
            // counter again only if this branch ran, which keeps the count balanced.
            setIgnoreEvents(cbo, true);

            String lastValue = cbo.getText();
            // Clearing an already empty combo does not overwrite the value remembered from before.
            if (lastValue.length() != 0)
            {
                cbo.setData(DATA__LAST_VALUE, lastValue);
            }

            cbo.setText(STR__EMPTY);

            cbo.getControl().setEnabled(false);
        }

        for (Control other : others)
        {
            if (other != null)
            {
                other.setEnabled(false);
            }
        }
    }

    protected static void enable(CommonUIUtil.XCombo cbo, Control... others)
    {
        if (!cbo.getControl().isEnabled())
        {
            cbo.getControl().setEnabled(true);

            String lastValue = (String)cbo.getData(DATA__LAST_VALUE);
            if (lastValue != null)
            {
                cbo.setText(lastValue);
            }

            // The text is restored before events are lowered, so the restore produces at most one
            // Modify, through the last-value check.
            setIgnoreEvents(cbo, false);
        }

        for (Control other : others)
        {
            if (other != null)
            {
                other.setEnabled(true);
            }
        }
    }

    protected static boolean isUserModified(CommonUIUtil.XCombo c)
    {
        // Check generic user-modification rules
        if (isIgnoreEvents(c))
        {
            return false;
        }

        if (ProjectUIMessages.entry_automatic.equals(c.getText()))
        {
            // Specifying a value is never considered user modification when AUTO
            return false;
        }

        boolean isReadOnlyCombo = ((c.getControl().getStyle() & SWT.READ_ONLY) != 0);
        Object defaultValue = c.getData(DATA__DEFAULT_VALUE);
        // The item data stored under the current text is what a read-only combo compares against
        // the default.
        Object currentValue = c.getData(c.getText());

        if (defaultValue == null)
        {
            // There was explicitly NO default value
            if (isReadOnlyCombo)
            {
                // A read-only combo with no default counts as modified only when it is not on its
                // first item. With no items, it is never modified.
                return ((c.getItemCount() > 0) ? !c.getText().equals(c.getItem(0)) : false);
            }

            // Must be a combo-box where anything is allowed
            if (c.getText().length() > 0)
            {
                // Text inserted and no default means user has modified
                return true;
            }

            // The only action would be a delete back to ""
            return false;
        }

        // There was an explicitly given default value
        if (isReadOnlyCombo)
        {
            // If the currently selected item is not the default value, then user has modified the value
            return !defaultValue.equals(currentValue);
        }

        // Must be a combo-box where anything is allowed: compare the text against the default value
        return !defaultValue.toString().equals(c.getText());
    }

    protected static String getText(CommonUIUtil.XCombo c)
    {
        if ((c.getControl().getStyle() & SWT.READ_ONLY) != 0)
        {
            // A read-only combo without items has no text
            return ((c.getItemCount() > 0) ? c.getText() : STR__EMPTY);
        }

        return c.getText();
    }
}
