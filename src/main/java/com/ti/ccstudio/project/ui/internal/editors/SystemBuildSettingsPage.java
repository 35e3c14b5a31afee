/*
 * Builds the build-steps page of the settings editor, with one multi-line text box for pre-build
 * steps and one for post-build steps. Typing in either box parses its lines into a list of steps
 * and passes them to the editor, while doRefresh writes the model's steps back into the boxes one
 * per line. A per-widget flag and the base class's refresh guard keep these two directions from
 * feeding each other. Text set during a refresh is not sent back to the model, and a box whose own
 * handler is running is not overwritten by a refresh.
 */
package com.ti.ccstudio.project.ui.internal.editors;

import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * "Build" Page for the System Settings Editor.
 * 
 */
class SystemBuildSettingsPage extends BaseSystemSettingsPage
{
    /**
     * This Page's unique ID
     */
    public static final String PAGE_ID = "SystemBuildSettingsPage"; //$NON-NLS-1$
    
    /**
     * For data storage ONLY.
     * Indicates whether "modify" event processing is in progress.
     */
    private static final String DATA__IS_MODIFY_IN_PROGRESS =
        "DATA__IS_MODIFY_IN_PROGRESS"; //$NON-NLS-1$
    
    /**
     * While its own modify handler runs, each box carries the DATA__IS_MODIFY_IN_PROGRESS flag in
     * its widget data, and doRefresh checks that flag.
     */
    private Text txtPreBuildSteps;
    private Text txtPostBuildSteps;
    
    /**
     * Constructor.
     * 
     * @param editor  parent editor
     */
    public SystemBuildSettingsPage(SystemSettingsEditor editor)
    {
        super(editor, PAGE_ID, ProjectUIMessages.systemBuildSettingsPage_title);
    }
    
    /**
     * Create UI elements.
     */
    @Override
    protected void doCreateParts(Composite parent, FormToolkit toolkit)
    {
        // ----------------------------------------------------------------
        // Create "Pre-Build Steps" Composite
        // ----------------------------------------------------------------
        Composite cmp = toolkit.createComposite(parent);
        cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        cmp.setLayout(new GridLayout());
        // Registered as a content pane, so the base class hides it while an error is shown.
        addContentPane(cmp);
        
        // Create "Pre-Build Steps" Section
        Section sect = toolkit.createSection(cmp, Section.TITLE_BAR);
        sect.setText(ProjectUIMessages.systemBuildSettingsPage_sect_preBuildSteps);
        sect.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        sect.setLayout(new GridLayout());
        
        // Create "Pre-Build Steps" Section Contents
        Composite cmpContents = toolkit.createComposite(cmp);
        cmpContents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        {
            GridLayout gl = new GridLayout();
            gl.marginRight = 5;
            gl.marginLeft = 5;
            cmpContents.setLayout(gl);
        }
        {
            txtPreBuildSteps =
                toolkit.createText(cmpContents, null, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
            txtPreBuildSteps.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            txtPreBuildSteps.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e)
                {
                    // The setText calls in doRefresh fire this listener too; returning while a
                    // refresh runs keeps the model's own values from being written back to it.
                    if(isRefreshInProgress())
                    {
                        return;
                    }
                    // The flag stays set across setPreBuildSteps, so if that call leads to a
                    // refresh of this page, doRefresh leaves this box's text as the user typed it.
                    txtPreBuildSteps.setData(DATA__IS_MODIFY_IN_PROGRESS, true);
                    // Any error shown earlier is cleared before the new text is applied.
                    hideError();
                    try
                    {
                        List<String> steps = parseSteps(txtPreBuildSteps.getText());
                        editor.setPreBuildSteps(steps);
                    }
                    finally
                    {
                        // Cleared in finally, so a failure in the editor call cannot leave this
                        // box skipped by every later doRefresh.
                        txtPreBuildSteps.setData(DATA__IS_MODIFY_IN_PROGRESS, null);
                    }
                }
            });
        }
        
        // ----------------------------------------------------------------
        // Create "Post-Build Steps" Composite
        // ----------------------------------------------------------------
        Composite cmpPost = toolkit.createComposite(parent);
        cmpPost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        cmpPost.setLayout(new GridLayout());
        addContentPane(cmpPost);
        
        // Create "Post-Build Steps" Section
        Section sectPost = toolkit.createSection(cmpPost, Section.TITLE_BAR);
        sectPost.setText(ProjectUIMessages.systemBuildSettingsPage_sect_postBuildSteps);
        sectPost.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        sectPost.setLayout(new GridLayout());
        
        // Create "Post-Build Steps" Section Contents
        Composite cmpContentsPost = toolkit.createComposite(cmpPost);
        cmpContentsPost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        {
            GridLayout gl = new GridLayout();
            gl.marginRight = 5;
            gl.marginLeft = 5;
            cmpContentsPost.setLayout(gl);
        }
        {
            txtPostBuildSteps =
                toolkit.createText(cmpContentsPost, null, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
            txtPostBuildSteps.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            txtPostBuildSteps.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e)
                {
                    // Same guard and flag as the pre-build box, applied to the post-build steps.
                    if(isRefreshInProgress())
                    {
                        return;
                    }
                    txtPostBuildSteps.setData(DATA__IS_MODIFY_IN_PROGRESS, true);
                    hideError();
                    try
                    {
                        List<String> steps = parseSteps(txtPostBuildSteps.getText());
                        editor.setPostBuildSteps(steps);
                    }
                    finally
                    {
                        txtPostBuildSteps.setData(DATA__IS_MODIFY_IN_PROGRESS, null);
                    }
                }
            });
        }
    }
    
    /**
     * Refresh this Page with information from the specified model.
     * 
     * @param model  data model
     * 
     * @concurrency GUI_THREAD_ONLY
     */
    @Override
    protected void doRefresh(SystemProjectSettings model)
    {
        // Update pre-build steps
        if(txtPreBuildSteps.getData(DATA__IS_MODIFY_IN_PROGRESS) == null)
        {
            // Each step is followed by a newline, so steps a and b give "a\nb\n", and parseSteps
            // turns that text back into the same two steps.
            StringBuilder sb = new StringBuilder();
            for(String step : model.getPreBuildSteps())
            {
                sb.append(step + '\n');
            }
            txtPreBuildSteps.setText(sb.toString());
        }
        
        // Update post-build steps
        if(txtPostBuildSteps.getData(DATA__IS_MODIFY_IN_PROGRESS) == null)
        {
            // Same rebuild for the post-build steps, again skipped while that box's own handler is
            // running.
            StringBuilder sb = new StringBuilder();
            for(String step : model.getPostBuildSteps())
            {
                sb.append(step + '\n');
            }
            txtPostBuildSteps.setText(sb.toString());
        }
    }
    
    private static List<String> parseSteps(String text)
    {
        List<String> steps = new LinkedList<String>();
        // Splitting on runs of carriage returns and line feeds treats \r\n, \n and blank lines
        // alike; "a\r\n\r\n  b \n" splits into "a" and "  b ", and trimming gives a and b.
        for(String step : text.split("[\r\n]+"))  //$NON-NLS-1$
        {
            step = step.trim();
            // Pieces that are empty after trimming are dropped, including the leading empty piece
            // from text that starts with a newline, so empty text gives an empty list.
            if(!step.isEmpty())
            {
                steps.add(step);
            }
        }
        return steps;
    }
}
