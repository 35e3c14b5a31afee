/*
 * Builds the memory-protection settings page: it supplies the device property names and the
 * symbol-name map that the base class reads, creates the injected page that provides its titles
 * and labels, and lays out the per-segment controls. Each call to contributeMemorySegmentControls
 * adds three composites to one shared three-column client area, so each segment list becomes one
 * row made of a boundary column, a name column and an access column. The editable boundary fields
 * and the permission checkboxes are registered in the base-class maps memoryRangeControls and
 * memoryPermissionControls. The shared client area is disposed on updatePage and dispose, so the
 * next contribution rebuilds it from scratch.
 */
package com.ti.ccstudio.project.ui.internal.properties.device;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("nls")
public class MPUSettingsPropertiesPageContribution extends AMemorySettingsPropertiesPageContribution {

    /**
     * Returned as this same array by getSupportedDevicePropertyNames.
     */
    private static final String[] SUPPORTED_DEVICE_PROPERTY_NAMES = { "MPU_memorySegments", "MPU_infoMemoryList",
        "MPU_properties" };
    /**
     * Filled once by the static block below and shared by every instance;
     * getSupportedSymbolKeysToNames hands out this same mutable map.
     */
    private static final Map<String, String> SUPPORTED_SYMBOL_KEYS_TO_NAMES =
        new HashMap<String, String>();

    /**
     * Supplies only localized strings for the page title, description and the enable and mode
     * controls; the short name is the same string as the full name.
     */
    private class MPUSettingsPage extends AMemorySettingsPage {

        public MPUSettingsPage(IInjectedPageSite pageSite) {
            super(pageSite);
        }

        @Override
        public String getName() {
            return ProjectUIMessages.mpuSettingsPropertiesPageContribution_page_name;
        }

        @Override
        public String getShortName() {
            return ProjectUIMessages.mpuSettingsPropertiesPageContribution_page_name;
        }

        @Override
        public String getDescription() {
            return ProjectUIMessages.mpuSettingsPropertiesPageContribution_page_description;
        }

        @Override
        public String getLabel_Enable() {
            return ProjectUIMessages.mpuSettingsPropertiesPageContribution_btnEnable_name;
        }

        @Override
        public String getLabel_ModeAuto() {
            return ProjectUIMessages.mpuSettingsPropertiesPageContribution_radAuto_name;
        }

        @Override
        public String getLabel_ModeManual() {
            return ProjectUIMessages.mpuSettingsPropertiesPageContribution_radManual_name;
        }

    }

    static {
        // Maps each of the seven base-class symbol keys to an _MPU_-prefixed symbol name.
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ENABLE, "_MPU_ENABLE");
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__MANUAL, "_MPU_MANUAL");
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__SEGMENT, "_MPU_SEGB");
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ASSERT_PUC, "_MPU_SAM");
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__SEGIE, "_MPU_SEGIE");
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__LOCK, "_MPU_LOCK");
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ENABLE_NMI, "_MPU_ENABLE_NMI");
    }

    @Override
    protected String[] getSupportedDevicePropertyNames() {
        return SUPPORTED_DEVICE_PROPERTY_NAMES;
    }

    @Override
    protected Map<String, String> getSupportedSymbolKeysToNames() {
        return SUPPORTED_SYMBOL_KEYS_TO_NAMES;
    }

    @Override
    public AMemorySettingsPage createInjectedPage() {
        return new MPUSettingsPage(page);
    }

    private Composite clientArea;

    @Override
    public void dispose() {
        // The try/finally makes super.dispose run even if disposing the client area throws.
        try {
            // Destroy any controls that will need to be re-created
            if (clientArea != null) {
                clientArea.dispose();
                // Clearing the field lets getClientArea build a new composite later, instead of
                // returning a disposed one.
                clientArea = null;
            }
        } finally {
            super.dispose();
        }
    }

    @Override
    protected void updatePage() {

        // Destroy any controls that will need to be re-created
        if (clientArea != null) {
            // Dropped before super.updatePage, so controls contributed during the refresh go into
            // a fresh client area and are not appended as extra rows below the old ones.
            clientArea.dispose();
            clientArea = null;
        }

        super.updatePage();
    }

    /**
     * Creates the composite lazily; once it exists, the parent argument is ignored and the same
     * composite is returned.
     */
    private Composite getClientArea(Composite parent) {

        if (clientArea == null) {

            clientArea = new Composite(parent, SWT.NONE);
            // The three columns hold boundary addresses, segment names and access checkboxes, in
            // that order.
            GridLayout glClientArea = new GridLayout(3, false);
            glClientArea.marginWidth = 0;
            glClientArea.marginHeight = 0;
            glClientArea.horizontalSpacing = 15;
            clientArea.setLayout(glClientArea);
            clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        }

        return clientArea;
    }

    @Override
    protected void contributeMemorySegmentControls(Composite parent, List<MemorySegment> segmentsProperty) {

        Composite cmp = getClientArea(parent);

        Composite segmentBoundaryComp = new Composite(cmp, SWT.NONE);
        GridLayout segmentBoundaryComppLayout = new GridLayout();
        segmentBoundaryComppLayout.marginWidth = 0;
        segmentBoundaryComppLayout.marginHeight = 0;
        segmentBoundaryComppLayout.verticalSpacing = 20;
        segmentBoundaryComp.setLayout(segmentBoundaryComppLayout);
        segmentBoundaryComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));

        Composite segmentDescComp = new Composite(cmp, SWT.NONE);
        GridLayout segmentDescCompLayout = new GridLayout();
        segmentDescCompLayout.marginWidth = 0;
        segmentDescCompLayout.marginHeight = 0;
        segmentDescCompLayout.marginTop = 10;
        segmentDescComp.setLayout(segmentDescCompLayout);
        segmentDescComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite accessComp = new Composite(cmp, SWT.NONE);
        GridLayout accessCompLayout = new GridLayout();
        accessCompLayout.marginWidth = 0;
        accessCompLayout.marginHeight = 0;
        accessCompLayout.marginTop = 10;
        accessComp.setLayout(accessCompLayout);
        accessComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));

        // Segments are walked from the highest index down, so the last segment appears at the top.
        // For three segments the boundary column gets the end of segment 2 (read-only), the start
        // of segment 2, the start of segment 1, and after the loop the start of segment 0
        // (read-only), giving four fields for three segments.
        for (int i = segmentsProperty.size() - 1; i >= 0; i--) {

            MemorySegment segment = segmentsProperty.get(i);

            // Identity comparison against the base-class lists decides which kind of list is being
            // laid out.
            if (segmentsProperty == deviceMemorySegments) {

                // Only on the first pass (the topmost segment) is its end address shown, and it
                // cannot be edited.
                if (i == segmentsProperty.size() - 1) {

                    Text txtBoundary = new Text(segmentBoundaryComp, SWT.BORDER);
                    txtBoundary.setText(segment.end);
                    txtBoundary.setEditable(false);
                    txtBoundary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
                }

                // Segment 0 is skipped here; its start is added read-only after the loop.
                if (i > 0) {

                    Text txtBoundary = new Text(segmentBoundaryComp, SWT.BORDER);
                    txtBoundary.setText(segment.start);
                    txtBoundary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
                    txtBoundary.setToolTipText(ProjectUIMessages.aMemorySettingsPropertiesPageContribution_txtAddress_tooltip);
                    txtBoundary.addModifyListener(new ModifyListener() {

                        @Override
                        public void modifyText(ModifyEvent e) {
                            // Edits are forwarded only while isInitializing is false.
                            if (!isInitializing) {
                                updateAddressControls(txtBoundary);
                            }
                        }
                    });
                    txtBoundary.addFocusListener(new FocusListener() {

                        @Override
                        public void focusGained(FocusEvent e) {
                            // no-op
                        }

                        @Override
                        public void focusLost(FocusEvent e) {
                            // Rounding happens when the field loses focus, not on each keystroke.
                            roundToBoundary(txtBoundary);
                        }
                    });

                    // Only the start field is registered; the end slot of the pair is null.
                    memoryRangeControls.put(segment, new Text[] { txtBoundary, null });
                }
            } else if (segmentsProperty == deviceInfoMemoryList) {

                // A placeholder label for each info-memory segment, in place of a boundary field.
                new Label(segmentBoundaryComp, SWT.NONE);
            }

            Composite segmentNamecComp = new Composite(segmentDescComp, SWT.NONE);
            GridLayout segmentNameCompLayout = new GridLayout();
            segmentNameCompLayout.marginBottom = 10;
            segmentNameCompLayout.marginTop = 10;
            segmentNameCompLayout.marginRight = 10;
            segmentNameCompLayout.marginLeft = 10;
            segmentNamecComp.setLayout(segmentNameCompLayout);
            segmentNamecComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // Each name sits in its own padded box filled with the widget background colour.
            segmentNamecComp.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

            Label segmentName = new Label(segmentNamecComp, SWT.NONE);
            segmentName.setText(segment.name);
            segmentName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

            Composite accessControlsComp = new Composite(accessComp, SWT.NONE);
            // One grid column per permission, so the optional header labels form one row and the
            // checkboxes the row beneath.
            GridLayout accessControlsCompLayout = new GridLayout(segment.permissions.size(), false);
            accessControlsCompLayout.marginHeight = 0;
            accessControlsCompLayout.marginWidth = 0;
            accessControlsCompLayout.verticalSpacing = 1;
            accessControlsComp.setLayout(accessControlsCompLayout);
            accessControlsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            // A header row of permission names is added only when the segment has more than one
            // permission.
            if (segment.permissions.size() > 1) {

                int i_permission = 0;

                for (MemoryAccessPermission permission : segment.permissions) {

                    // TODO: A better way to determine if a permission is of ASSERT_PUC

                    boolean isAssert = i_permission == 3;

                    Label lblPermission = new Label(accessControlsComp, SWT.NONE);
                    lblPermission.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
                    // The fourth permission gets an empty header because its checkbox carries its
                    // own text.
                    lblPermission.setText(isAssert ? "" : permission.name); //$NON-NLS-1$

                    i_permission++;
                }
            }

            int i_permission = 0;

            for (MemoryAccessPermission permission : segment.permissions) {

                // TODO: A better way to determine if a permission is of ASSERT_PUC

                boolean isAssert = i_permission == 3;

                Button chkPermission = new Button(accessControlsComp, SWT.CHECK);
                GridData gdPermission = new GridData(GridData.CENTER, GridData.CENTER, false, false);
                gdPermission.horizontalIndent = isAssert ? 10 : 0;
                chkPermission.setLayoutData(gdPermission);
                // The permission is stored as the widget's default data, and the segment index,
                // owning list and access right are stored under separate keys.
                chkPermission.setData(permission);
                chkPermission.setData(DATA__SEGMENT_INDEX, i);
                chkPermission.setData(DATA__OWNER_PROPERTY, segmentsProperty);

                // Defaults used when the position is outside 0 to 3.
                int accessRight = READ_ACCESS;
                String tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkR_tooltip;

                // The permission's position in the list, not its name, decides its access right: 0
                // read, 1 write, 2 execute, 3 PUC, with the fourth also indented by 10 pixels and
                // labelled.
                switch (i_permission) {

                case 0:
                    accessRight = READ_ACCESS;
                    tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkR_tooltip;
                    break;
                case 1:
                    accessRight = WRITE_ACCESS;
                    tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkW_tooltip;
                    break;
                case 2:
                    accessRight = EXEC_ACCESS;
                    tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkX_tooltip;
                    break;
                case 3:
                    accessRight = PUC_ACCESS;
                    tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkAssertPUC_tooltip;
                    chkPermission.setText(permission.name);
                    break;
                }

                // A segment with a single permission only has the assert-on-violation checkbox
                if (segment.permissions.size() == 1) {
                    // With a single permission, that checkbox is always treated as PUC and
                    // labelled, whatever its position would have given.
                    accessRight = PUC_ACCESS;
                    tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkAssertPUC_tooltip;
                    chkPermission.setText(permission.name);
                }

                chkPermission.setToolTipText(tooltipText);
                chkPermission.setData(DATA__ACCESS_RIGHT, accessRight);

                // Keyed by the permission object, so each permission maps to exactly one checkbox.
                memoryPermissionControls.put(permission, chkPermission);

                i_permission++;
            }
        }

        // Closes the main segment column with the start of segment 0, and adds empty labels in the
        // other two columns to give them a matching final cell.
        if (segmentsProperty == deviceMemorySegments) {

            Text txtBoundary = new Text(segmentBoundaryComp, SWT.BORDER);
            txtBoundary.setText(segmentsProperty.get(0).start);
            txtBoundary.setEditable(false);
            txtBoundary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
            new Label(segmentDescComp, SWT.NONE);
            new Label(accessComp, SWT.NONE);
        }
    }
}
