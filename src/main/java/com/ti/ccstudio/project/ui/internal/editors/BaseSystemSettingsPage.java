package com.ti.ccstudio.project.ui.internal.editors;

import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.ui.forms.editors.AbstractSashFormPage;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Base class for all System Settings Pages.
 * 
 */
abstract class BaseSystemSettingsPage extends AbstractSashFormPage
{
    /**
     * Parent Editor
     */
    protected final SystemSettingsEditor editor;
    
    /**
     * List of content panes
     */
    private final List<Composite> contentPanes = new LinkedList<Composite>();
    
    // Error Message Fields
    private Composite cmpError;
    /**
     * Shows the text passed to showError. It is cleared again by hideError.
     */
    private Text txtError;
    
    /**
     * @concurrency GUI_THREAD_ONLY
     */
    private boolean isCreated;
    
    /**
     * @concurrency GUI_THREAD_ONLY
     */
    private boolean isRefreshInProgress;
    
    /**
     * Constructor.
     * 
     * @param editor  the parent Editor
     * @param id  page ID
     * @param title  page title
     */
    protected BaseSystemSettingsPage(
        SystemSettingsEditor editor, String id, String title)
    {
        super(editor, id, title);
        this.editor = editor;
    }
    
    /**
     * Create all parts of the Page.
     */
    protected final void createParts(IManagedForm managedForm, Composite parent)
    {
        // Subclass parts are created before the error composite, so the error area always comes
        // after the content panes.
        managedForm.getForm().setText(getTitle());
        managedForm.getForm().setLayout(new GridLayout());
        managedForm.getForm().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Create Toolkit
        FormToolkit toolkit = managedForm.getToolkit();
        
        // Create concrete page parts
        doCreateParts(parent, toolkit);
        
        // Create Error Composite
        cmpError = toolkit.createComposite(parent);
        cmpError.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        cmpError.setLayout(new GridLayout());
        // Hidden until showError swaps it in for the content panes.
        cmpError.setVisible(false);
        
        // Create Error Icon + Message
        {
            Composite cmpLabel = toolkit.createComposite(cmpError);
            cmpLabel.setLayout(new GridLayout(2, false));
            
            Label img = toolkit.createLabel(cmpLabel, null);
            img.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(
                ISharedImages.IMG_OBJS_ERROR_TSK));
            toolkit.createLabel(cmpLabel, ProjectUIMessages.systemEditor_error_parseXmlException);
            
            Composite cmpText = toolkit.createComposite(cmpError);
            cmpText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            cmpText.setLayout(new GridLayout());
            txtError = toolkit.createText(cmpText, null,
                SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
            txtError.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        
        // Set last. refresh, showError and hideError do nothing until every widget above exists.
        isCreated = true;
    }
    
    /**
     * Create concrete Page parts.
     */
    protected abstract void doCreateParts(Composite parent, FormToolkit toolkit);
    
    /**
     * Refresh this Page with information from the specified model.
     * 
     * @param model  data model
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    public final void refresh(SystemProjectSettings model)
    {
        if(!isCreated)
        {
            return;
        }
        // doRefresh's setText calls fire modify listeners. A nested refresh triggered from them is
        // dropped instead of recursing.
        if(isRefreshInProgress)
        {
            return;
        }
        isRefreshInProgress = true;
        try
        {
            doRefresh(model);
        }
        finally
        {
            // Reset in finally so an exception in doRefresh cannot leave the page ignoring all
            // later edits.
            isRefreshInProgress = false;
        }
    }
    
    /**
     * Refresh this Page with information from the specified model.
     * Sub-classes can override this method.
     * 
     * @param model  data model
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    protected void doRefresh(SystemProjectSettings model)
    {
        // Do nothing
    }
    
    /**
     * Add specified pane to the list of "content panes".
     * These are the panes which are hidden when an error is displayed.
     * 
     * @param pane  content pane
     */
    protected final void addContentPane(Composite pane)
    {
        contentPanes.add(pane);
    }
    
    /**
     * @return true if this page has been created
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    protected boolean isCreated()
    {
        return isCreated;
    }
    
    /**
     * @return true if refresh is in progress
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    protected boolean isRefreshInProgress()
    {
        return isRefreshInProgress;
    }
    
    /**
     * Show the specified error.
     * 
     * @param error  the error
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    public final void showError(String error)
    {
        if(!isCreated)
        {
            return;
        }
        // SWT rejects a null string, so callers must pass non-null text.
        txtError.setText(error);
        for(Composite pane : contentPanes)
        {
            pane.setVisible(false);
        }
        cmpError.setVisible(true);
        // Visibility changes alone do not re-layout the parent, so the swap needs an explicit
        // layout.
        cmpError.getParent().layout();
    }
    
    /**
     * Hide any previous errors (calls to {@link #showError(String)}).
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    public final void hideError()
    {
        if(!isCreated)
        {
            return;
        }
        txtError.setText("");
        for(Composite pane : contentPanes)
        {
            pane.setVisible(true);
        }
        cmpError.setVisible(false);
        cmpError.getParent().layout();
    }
}
