/*
 * Shows a read-only table of compiler versions. createContents builds four columns and then calls
 * fillTable. fillTable walks the device families gathered by getDeviceFamilies from every target's
 * devices. It asks the discovery manager for each family's versions and adds one row per version,
 * with getLocation giving the folder. When no row results, a note label follows the table.
 */
package com.ti.ccstudio.project.ui.internal.preferences;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.core.Version;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page listing the compiler versions discovered in the installation, per device
 * family: the versions the projects' compiler version choices offer.
 */
public class CodegenToolsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    /** The page's id, which the "More..." buttons of the compiler version choices open. */
    public static final String PAGE_ID = "com.ti.ccstudio.project.ui.preferences.CodegenToolsPreferencePage"; //$NON-NLS-1$

    private Table tblTools;

    public CodegenToolsPreferencePage()
    {
        setTitle(ProjectUIMessages.codegenToolsPreferencePage_title);
        // The page edits nothing, so it needs neither Restore Defaults nor Apply.
        noDefaultAndApplyButton();
    }

    @Override
    public void init(IWorkbench workbench)
    {
        // Nothing to initialize
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite clientArea = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        clientArea.setLayout(gl);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // SINGLE with FULL_SELECTION lets the user select one whole row at a time.
        tblTools = new Table(clientArea, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        GridData gdTools = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The page asks for 200 pixels of height whether the table holds few rows or many.
        gdTools.heightHint = 200;
        tblTools.setLayoutData(gdTools);
        tblTools.setHeaderVisible(true);
        tblTools.setLinesVisible(true);

        // Widths are in pixels. The column order must match the order of the four texts that
        // fillTable sets on each row.
        createColumn(ProjectUIMessages.codegenToolsSelectionPage_col_deviceFamily, 100);
        createColumn(ProjectUIMessages.configurationPropertiesPageContribution_toolChain, 80);
        createColumn(ProjectUIMessages.codegenToolsSelectionPage_col_toolVersion, 140);
        createColumn(ProjectUIMessages.codegenToolsPreferencePage_col_location, 260);

        fillTable();

        // Checked once, after filling. The note only appears when no family has any version.
        if (tblTools.getItemCount() == 0)
        {
            Label lblNone = new Label(clientArea, SWT.WRAP);
            lblNone.setText(ProjectUIMessages.configurationPropertiesPageContribution_error_noCodegenTools);
            lblNone.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        }

        return clientArea;
    }

    private void createColumn(String text, int width)
    {
        TableColumn column = new TableColumn(tblTools, SWT.NONE);
        column.setText(text);
        column.setWidth(width);
    }

    /**
     * One row per discovered compiler version, grouped by device family (families in the order
     * the targets name them, versions newest first).
     */
    private void fillTable()
    {
        // Clears existing rows so that another fill would not duplicate them.
        tblTools.removeAll();
        for (ISAFamily family : getDeviceFamilies())
        {
            for (Version version : CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(family))
            {
                TableItem item = new TableItem(tblTools, SWT.NONE);
                // A version without a tool chain gets an empty second cell.
                item.setText(new String[] {
                        family.getName(),
                        (version.toolChain != null) ? version.toolChain.name() : "", //$NON-NLS-1$
                        version.toDisplayString(true),
                        getLocation(family, version) });
                item.setData(version);
            }
        }
    }

    private static Set<ISAFamily> getDeviceFamilies()
    {
        // The set drops a family shared by many devices and keeps the order of first sight. For
        // example, devices of families X, X and Y give [X, Y].
        Set<ISAFamily> families = new LinkedHashSet<ISAFamily>();
        for (Target target : Target.getInstances())
        {
            for (Device device : target.getDevices())
            {
                // Devices without a family get no row.
                if (device.getISAFamily() != null)
                {
                    families.add(device.getISAFamily());
                }
            }
        }
        return families;
    }

    /**
     * @return the installation folder of the compiler (the parent of its library folder), or an
     *         empty string when unknown
     */
    private static String getLocation(ISAFamily family, Version version)
    {
        // The table shows an empty cell when there is no descriptor for the pair, or when it has
        // no library folder.
        CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, version);
        if (tool == null)
        {
            return ""; //$NON-NLS-1$
        }
        IPath libDirectory = tool.getLibDirectory();
        if (libDirectory == null)
        {
            return ""; //$NON-NLS-1$
        }
        // Drops the last segment, the library folder, and uses the platform's separators, e.g.
        // "/opt/cgt/lib" gives "/opt/cgt".
        return libDirectory.removeLastSegments(1).toOSString();
    }
}
