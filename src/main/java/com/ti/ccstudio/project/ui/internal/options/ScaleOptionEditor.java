/*
 * Edits an option with a fixed list of applicable values using the inherited combo plus a
 * horizontal scale with one step per value. init loads the name and values before building
 * controls, because doFillIntoGrid sizes the scale and its marker row from those values. Moving
 * the scale selects the matching combo item and fires a synthetic selection event on the combo, so
 * the combo's own listeners record the change. doLoad loads the combo first and then moves the
 * scale to the loaded selection.
 */
package com.ti.ccstudio.project.ui.internal.options;

import com.ti.ccstudio.project.ui.internal.properties.XBuildOptionComboFieldEditor;
import com.ti.common.project.ui.internal.properties.CTIToolTipProvider;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

/**
 * A custom option editor using a combo box and a scale to select the option.
 */
public class ScaleOptionEditor extends XBuildOptionComboFieldEditor implements IXCustomBuildOptionEditor
{
    
    private static final String STR_EMPTY = ""; //$NON-NLS-1$
    
    private Composite composite;
    private Scale scale;
    
    /**
     * Constructor.
     */
    public ScaleOptionEditor()
    {
        // Empty placeholders only; the real preference name, label and values are set in init.
        super(STR_EMPTY, STR_EMPTY, new String[] {}, STR_EMPTY, null);
    }
    
    @Override
    public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent)
    {
        // setOptions must run before createControl, since doFillIntoGrid reads getOptions to set
        // the scale range and marker columns.
        init(preferenceName, option.getName());
        setOptions(option.getApplicableValues());
        
        // createControl builds nothing when parent is null, and init still returns true.
        createControl(parent);
        
        // The option's tooltip is attached to the combo, the label and the scale alike.
        new CTIToolTipProvider(getComboControl(), option.getToolTip());
        new CTIToolTipProvider(getLabelControl(), option.getToolTip());
        new CTIToolTipProvider(scale, option.getToolTip());
        
        return true;
    }
    
    @Override
    protected void createControl(Composite parent)
    {
        if (parent == null)
            return;
        
        super.createControl(parent);
    }
    
    @Override
    public Control getAdjustedLabelControl()
    {
        return getLabelControl();
    }
    
    @Override
    public Composite getAdjustedFieldEditorParent()
    {
        return null;
    }
    
    @Override
    public Control[] getToolTipSources()
    {
        return null;
    }
    
    @Override
    public int getNumberOfControls()
    {
        // One extra grid column for the composite that holds the scale and its markers.
        return super.getNumberOfControls() + 1;
    }
    
    @Override
    protected void adjustForNumColumns(int numColumns)
    {
        GridData gd = (GridData) composite.getLayoutData();
        // The composite takes the columns the parent's controls leave free, e.g. 4 columns with 2
        // used by the parent gives a span of 2.
        gd.horizontalSpan = numColumns - super.getNumberOfControls();
        gd.grabExcessHorizontalSpace = true;
    }
    
    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        super.doFillIntoGrid(parent, numColumns);
        
        // The combo takes the width of its entries and leaves the rest of the row to the scale.
        getComboControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        
        composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        composite.setLayout(gl);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        scale = new Scale(composite, SWT.HORIZONTAL);
        scale.setMinimum(0);
        // Scale positions 0 to n-1 map to option indices, e.g. 5 values give a maximum of 4.
        scale.setMaximum(getOptions().length - 1);
        scale.setIncrement(1);
        scale.setPageIncrement(1);
        GridData gdScale = new GridData(SWT.FILL, SWT.TOP, true, false);
        gdScale.heightHint = 32;
        scale.setLayoutData(gdScale);
        scale.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // The scale position selects the option text, which is then looked up in the combo
                // by text rather than assumed to share its index.
                getComboControl().select(getComboControl().indexOf(getOptions()[scale.getSelection()]));
                getComboControl().notifyListeners(SWT.Selection, new Event());
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }
        });
        
        Composite labelComposite = new Composite(composite, SWT.NONE);
        // The marker grid has n-1 equal columns: a blank first cell, the second value's label
        // spanning n-3 cells, and the last value right-aligned in the final cell; e.g. 5 values
        // give 4 columns filled as 1 + 2 + 1.
        GridLayout glMarkerComposite = new GridLayout(getOptions().length - 1, true);
        glMarkerComposite.marginWidth = 0;
        glMarkerComposite.marginHeight = 0;
        glMarkerComposite.horizontalSpacing = 0;
        glMarkerComposite.verticalSpacing = 0;
        labelComposite.setLayout(glMarkerComposite);
        labelComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        // empty description for the first option
        new Label(labelComposite, SWT.NONE);
        
        Label minLabel = new Label(labelComposite, SWT.NONE);
        minLabel.setText(getOptions()[1]);
        minLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, getOptions().length - 3, 1));
        
        Label maxLabel = new Label(labelComposite, SWT.NONE);
        maxLabel.setText(getOptions()[getOptions().length - 1]);
        maxLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    }
    
    @Override
    protected void doLoad()
    {
        super.doLoad();
        // Keeps the scale in step with the combo after loading stored or default values.
        scale.setSelection(getComboControl().indexOf(getSelection()));
    }
    
    @Override
    public void setEnabled(boolean enabled, Composite parent)
    {
        super.setEnabled(enabled, parent);
        // The composite exists only after doFillIntoGrid, so it may still be null here.
        if (composite != null)
            composite.setEnabled(enabled);
    }
    
}
