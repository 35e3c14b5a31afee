/*
 * Contributes the IPE memory settings page. It names two device properties, maps six symbol keys
 * to IPE symbol names, and supplies page labels, including the auto and manual mode labels,
 * through an inner page. Its main work is building one row per memory segment, with start and end
 * address fields and a checkbox per access permission. The fields and checkboxes are registered in
 * the inherited memoryRangeControls and memoryPermissionControls maps. They are also tagged with
 * setData keys for segment index, access right, owning list and bound control, which the inherited
 * address and permission handling reads. Adjacent segments are linked by binding each start field
 * to the previous segment's end field.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** IPE device memory settings page controller. */
public class IPESettingsPropertiesPageContribution
extends AMemorySettingsPropertiesPageContribution {
    private static final String[] SUPPORTED_DEVICE_PROPERTY_NAMES = {
        "IPE_memorySegments", //$NON-NLS-1$
        "IPE_properties" }; //$NON-NLS-1$

    private static final Map<String, String> SUPPORTED_SYMBOL_KEYS_TO_NAMES =
            new HashMap<>();

    static {
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ENABLE, "_IPE_ENABLE"); //$NON-NLS-1$
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__MANUAL, "_IPE_MANUAL"); //$NON-NLS-1$
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__SEGMENT, "_IPE_SEGB"); //$NON-NLS-1$
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ASSERT_PUC, "_IPE_ASSERTPUC"); //$NON-NLS-1$
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__LOCK, "_IPE_LOCK"); //$NON-NLS-1$
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ENABLE_NMI, "_IPE_ENABLE_NMI"); //$NON-NLS-1$
    }

    /**
     * Supplies the IPE page's name, description, enable label and the automatic and manual mode
     * labels; the name message also serves as the short name.
     */
    private class IPESettingsPage extends AMemorySettingsPage {
        public IPESettingsPage(IInjectedPageSite pageSite) {
            super(pageSite);
        }

        @Override
        public String getName() {
            return ProjectUIMessages.ipeSettingsPropertiesPageContribution_page_name;
        }

        @Override
        public String getShortName() {
            return ProjectUIMessages.ipeSettingsPropertiesPageContribution_page_name;
        }

        @Override
        public String getDescription() {
            return ProjectUIMessages.ipeSettingsPropertiesPageContribution_page_description;
        }

        @Override
        public String getLabel_Enable() {
            return ProjectUIMessages.ipeSettingsPropertiesPageContribution_btnEnable_name;
        }

        @Override
        public String getLabel_ModeAuto() {
            return ProjectUIMessages.ipeSettingsPropertiesPageContribution_radAuto_name;
        }

        @Override
        public String getLabel_ModeManual() {
            return ProjectUIMessages.ipeSettingsPropertiesPageContribution_radManual_name;
        }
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
        return new IPESettingsPage(page);
    }

    @Override
    protected void contributeMemorySegmentControls(Composite parent,
            List<MemorySegment> segmentsProperty) {

        // Counts every segment, including those without address fields, so each control's
        // DATA__SEGMENT_INDEX equals the segment's position in segmentsProperty.
        int segmentIndex = 0;
        for (final MemorySegment segment : segmentsProperty) {
            final Composite cmp =
                    new Composite(parent, SWT.NONE);
            // Three columns per row: start field group, end field group, access checkboxes; a
            // segment without start or end puts its access group in the first cell.
            final GridLayout glCmp =
                    new GridLayout(3, false);
            glCmp.marginWidth = 0;
            glCmp.marginHeight = 0;
            glCmp.horizontalSpacing = 15;
            cmp.setLayout(glCmp);
            cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            // Address fields are built only when both bounds are present; otherwise the segment
            // gets checkboxes only and no entry in memoryRangeControls.
            if (segment.start != null && segment.end != null) {
                Composite segmentStartComp =
                        new Composite(cmp, SWT.NONE);
                GridLayout segmentStartCompLayout =
                        new GridLayout(2, false);
                segmentStartCompLayout.marginHeight = 0;
                segmentStartCompLayout.marginWidth = 0;
                segmentStartComp.setLayout(segmentStartCompLayout);
                segmentStartComp.setLayoutData(
                        new GridData(SWT.FILL, SWT.TOP, true, false));

                {
                    final Label lblName =
                            new Label(segmentStartComp,
                                    SWT.NONE);
                    lblName.setText(segment.name + " start:"); //$NON-NLS-1$
                }

                final Text txtStart =
                        new Text(segmentStartComp,
                                SWT.SINGLE | SWT.BORDER);
                txtStart.setText(segment.start);
                txtStart.setData(DATA__SEGMENT_INDEX, segmentIndex);
                txtStart.setToolTipText(ProjectUIMessages.aMemorySettingsPropertiesPageContribution_txtAddress_tooltip);
                txtStart.setLayoutData(new GridData(SWT.FILL,
                        SWT.CENTER, true, false));

                txtStart.addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(final ModifyEvent e) {
                        // Edits made while isInitializing is set are skipped, so text filled in
                        // during initialization does not run updateAddressControls.
                        if (!isInitializing) {
                            updateAddressControls(txtStart);
                        }
                    }
                });

                txtStart.addFocusListener(new FocusListener() {

                    @Override
                    public void focusLost(FocusEvent e) {
                        // roundToBoundary runs only when the field loses focus, while each
                        // keystroke runs only updateAddressControls.
                        roundToBoundary(txtStart);
                    }

                    @Override
                    public void focusGained(FocusEvent e) {
                    }
                });

                Composite segmentEndComp = new Composite(cmp, SWT.NONE);
                GridLayout segmentEndCompLayout = new GridLayout(2, false);
                segmentEndCompLayout.marginHeight = 0;
                segmentEndCompLayout.marginWidth = 0;
                segmentEndComp.setLayout(segmentEndCompLayout);
                segmentEndComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
                        true, false));

                Label label = new Label(segmentEndComp, SWT.NONE);
                label.setText(segment.name + " end:"); //$NON-NLS-1$

                final Text txtEnd =
                        new Text(segmentEndComp, SWT.SINGLE
                                | SWT.BORDER);
                txtEnd.setText(segment.end);
                txtEnd.setData(DATA__SEGMENT_INDEX, segmentIndex);
                txtEnd.setToolTipText(ProjectUIMessages.aMemorySettingsPropertiesPageContribution_txtAddress_tooltip);
                txtEnd.setLayoutData(new GridData(SWT.FILL,
                        SWT.CENTER, true, false));

                txtEnd.addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(final ModifyEvent e) {
                        if (!isInitializing) {
                            updateAddressControls(txtEnd);
                        }
                    }
                });

                txtEnd.addFocusListener(new FocusListener() {

                    @Override
                    public void focusLost(FocusEvent e) {
                        roundToBoundary(txtEnd);
                    }

                    @Override
                    public void focusGained(FocusEvent e) {
                    }
                });

                // Locks the outer bounds when there are several segments. With three segments,
                // segment 0 has both fields read-only, segment 1 is fully editable and segment 2
                // has both read-only. With two segments, segment 0 is fully read-only while
                // segment 1 keeps its start editable and locks its end. A single segment stays
                // fully editable.
                if (segmentsProperty.size() > 1
                        && (segmentIndex == 0
                                || segmentIndex >= segmentsProperty.size() - 1)) {

                    if (segmentIndex == 0 || segmentsProperty.size() != 2) {
                        txtStart.setEditable(false);
                    }
                    txtEnd.setEditable(false);
                }

                // Registered before the next iteration, which looks this entry up to bind its own
                // start field.
                memoryRangeControls.put(segment, new Text[] {
                        txtStart, txtEnd });

                // Binds this start field and the previous segment's end field to each other
                // through DATA__BOUND_CONTROL in both directions; if the previous segment had no
                // address fields, previousRange is null and no binding is made.
                if (segmentIndex > 0) {
                    Text[] previousRange =
                            memoryRangeControls.get(segmentsProperty
                                    .get(segmentIndex - 1));
                    if (previousRange != null) {
                        txtStart.setData(DATA__BOUND_CONTROL, previousRange[1]);
                        previousRange[1].setData(DATA__BOUND_CONTROL, txtStart);
                    }
                }
            }

            Composite accessComp = new Composite(cmp, SWT.NONE);
            // One column per permission, so the optional header labels sit directly above their
            // checkboxes.
            GridLayout accessCompLayout =
                    new GridLayout(segment.permissions.size(), false);
            accessCompLayout.marginWidth = 0;
            accessCompLayout.marginHeight = 0;
            accessCompLayout.verticalSpacing = 1;
            accessComp.setLayout(accessCompLayout);
            accessComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                    false));

            // Header labels appear only for two or more permissions; the fourth gets empty text
            // because its checkbox carries the name itself.
            if (segment.permissions.size() > 1) {
                int permissionIndex = 0;
                for (final MemoryAccessPermission permission : segment.permissions) {
                    boolean isAssert = permissionIndex == 3;
                    Label lblPermission = new Label(accessComp, SWT.NONE);
                    lblPermission.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
                            false, false));
                    lblPermission.setText(isAssert ? "" : permission.name); //$NON-NLS-1$
                    permissionIndex++;
                }
            }

            int permissionIndex = 0;
            for (final MemoryAccessPermission permission : segment.permissions) {
                boolean isAssert = permissionIndex == 3;
                Button chkPermission = new Button(accessComp, SWT.CHECK);
                GridData gdPermission =
                        new GridData(SWT.CENTER, SWT.CENTER, false, false);
                // The fourth checkbox, the PUC assertion, gets a 10-pixel indent; the others get
                // none.
                gdPermission.horizontalIndent = isAssert ? 10 : 0;
                chkPermission.setLayoutData(gdPermission);
                // The unkeyed data holds the permission itself, next to keyed data for segment
                // index, owning segment list and, further down, the access right.
                chkPermission.setData(permission);
                chkPermission.setData(DATA__SEGMENT_INDEX, segmentIndex);
                chkPermission.setData(DATA__OWNER_PROPERTY, segmentsProperty);
                // Defaults to read, so any permission past the fourth keeps READ_ACCESS and the
                // read tooltip.
                int accessRight = READ_ACCESS;
                String tooltipText =
                        ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkR_tooltip;
                // Position decides the meaning: 0 read, 1 write, 2 execute, 3 PUC assertion.
                switch (permissionIndex) {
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
                // A lone permission is always treated as the PUC assertion, overriding case 0's
                // read; for example, a segment with one permission gets PUC_ACCESS, the PUC
                // tooltip and its name as checkbox text.
                if (segment.permissions.size() == 1) {
                    accessRight = PUC_ACCESS;
                    tooltipText = ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkAssertPUC_tooltip;
                    chkPermission.setText(permission.name);
                }
                chkPermission.setToolTipText(tooltipText);
                chkPermission.setData(DATA__ACCESS_RIGHT, accessRight);
                memoryPermissionControls.put(permission, chkPermission);
                permissionIndex++;
            }
            segmentIndex++;
        }
    }
}
