/*
 * Shows a project-level property tab with three read-only combos that choose how the project
 * validator treats the CCS version, the compiler version and the product versions. createControls
 * builds the labels and combos and stores a two-way lookup in each combo: the shown label maps to
 * a policy enum value, and the enum's toString maps back to that label. updateData reads each
 * stored policy from ProjectValidator and selects the matching label. saveValues goes the other
 * way on OK or Apply. performDefaults clears all three stored policies and then redraws through
 * updateData, so createControls must have run before any of these.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Validator settings UI for project properties.
 */
public class ValidatorSettingsTab extends AbstractCBuildPropertyTab {

    /**
     * The CCS version combo holds ConditionBasedValidationPolicy values (ERROR, WARNING), while
     * the other two hold RuleBasedValidationPolicy values (STRICT, FLEXIBLE).
     */
    private Combo cboValidateCCSVersion;
    private Combo cboValidateCompilerVersion;
    private Combo cboValidateProductVersions;

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab#createControls
     * (org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControls( Composite parent ) {

        // The base call must come first because the code below reads and lays out this.usercomp
        // and its parent.
        super.createControls( parent );

        // Assumes the parent of usercomp uses a GridLayout; any other layout makes this cast
        // throw.
        GridLayout glParent = (GridLayout) this.usercomp.getParent().getLayout();
        glParent.marginLeft = 5;
        glParent.marginTop = 5;

        // Two columns put each label beside its combo, so the three label/combo pairs fill three
        // rows in the order they are created.
        GridLayout glUserComp = new GridLayout( 2, false );
        glUserComp.marginWidth = 0;
        glUserComp.marginHeight = 0;
        glUserComp.horizontalSpacing = 20;
        this.usercomp.setLayout( glUserComp );

        Label lblCCSVersion = new Label( this.usercomp, SWT.NONE );
        lblCCSVersion.setText( ProjectUIMessages.validatorSettingsTab_lbl_validateCCSVersion );
        // The tooltip fills the message placeholder with the project's CCS version tag, read once
        // when the controls are built.
        lblCCSVersion.setToolTipText( NLS.bind(
            ProjectUIMessages.validatorSettingsTab_lbl_validateCCSVersion_tt,
            CCSProjectSettings.INSTANCE.getCCSVersionTag( this.getProject() ) ) );
        lblCCSVersion.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );

        this.cboValidateCCSVersion = new Combo( this.usercomp, SWT.READ_ONLY );
        this.cboValidateCCSVersion.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        this.cboValidateCCSVersion.add( ProjectUIMessages.validatorSettingsTab_mode_error );

        // Each entry is registered in both directions as SWT named data: label text to enum, used
        // by saveValues, and enum toString to label text, used by updateData. For example,
        // choosing the error label saves ERROR, and a stored ERROR policy looks up
        // ERROR.toString() and gets the error label back.
        this.cboValidateCCSVersion.setData( ProjectUIMessages.validatorSettingsTab_mode_error,
            ProjectValidator.ConditionBasedValidationPolicy.ERROR );
        this.cboValidateCCSVersion.setData(
            ProjectValidator.ConditionBasedValidationPolicy.ERROR.toString(),
            ProjectUIMessages.validatorSettingsTab_mode_error );

        this.cboValidateCCSVersion.add( ProjectUIMessages.validatorSettingsTab_mode_warning );
        this.cboValidateCCSVersion.setData( ProjectUIMessages.validatorSettingsTab_mode_warning,
            ProjectValidator.ConditionBasedValidationPolicy.WARNING );
        this.cboValidateCCSVersion.setData(
            ProjectValidator.ConditionBasedValidationPolicy.WARNING.toString(),
            ProjectUIMessages.validatorSettingsTab_mode_warning );

        Label lblCompilerVersion = new Label( this.usercomp, SWT.NONE );
        lblCompilerVersion.setText( ProjectUIMessages.validatorSettingsTab_lbl_validateCompilerVersion );
        // The codegen version shown in the tooltip is read from the current configuration when the
        // tab is built.
        lblCompilerVersion.setToolTipText( NLS.bind(
            ProjectUIMessages.validatorSettingsTab_lbl_validateCompilerVersion_tt,
            ProjectCoreUtils.getCodegenVersion( this.getCfg(), false ) ) );
        lblCompilerVersion.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );

        this.cboValidateCompilerVersion = new Combo( this.usercomp, SWT.READ_ONLY );
        this.cboValidateCompilerVersion.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        this.cboValidateCompilerVersion.add( ProjectUIMessages.validatorSettingsTab_mode_strict );

        // Same two-way mapping as the CCS combo, with STRICT and FLEXIBLE in place of ERROR and
        // WARNING.
        this.cboValidateCompilerVersion.setData( ProjectUIMessages.validatorSettingsTab_mode_strict,
            ProjectValidator.RuleBasedValidationPolicy.STRICT );
        this.cboValidateCompilerVersion.setData(
            ProjectValidator.RuleBasedValidationPolicy.STRICT.toString(),
            ProjectUIMessages.validatorSettingsTab_mode_strict );

        this.cboValidateCompilerVersion.add( ProjectUIMessages.validatorSettingsTab_mode_flexible );
        this.cboValidateCompilerVersion.setData( ProjectUIMessages.validatorSettingsTab_mode_flexible,
            ProjectValidator.RuleBasedValidationPolicy.FLEXIBLE );
        this.cboValidateCompilerVersion.setData(
            ProjectValidator.RuleBasedValidationPolicy.FLEXIBLE.toString(),
            ProjectUIMessages.validatorSettingsTab_mode_flexible );

        Label lblProductVersions = new Label( this.usercomp, SWT.NONE );
        lblProductVersions.setText( ProjectUIMessages.validatorSettingsTab_lbl_validateProductVersions );
        lblProductVersions.setToolTipText( ProjectUIMessages.validatorSettingsTab_lbl_validateProductVersions_tt );
        lblProductVersions.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );

        // The product versions combo reuses the STRICT/FLEXIBLE labels of the compiler version
        // combo but keeps its own data table, so both must be filled separately.
        this.cboValidateProductVersions = new Combo( this.usercomp, SWT.READ_ONLY );
        this.cboValidateProductVersions.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        this.cboValidateProductVersions.add( ProjectUIMessages.validatorSettingsTab_mode_strict );

        this.cboValidateProductVersions.setData( ProjectUIMessages.validatorSettingsTab_mode_strict,
            ProjectValidator.RuleBasedValidationPolicy.STRICT );
        this.cboValidateProductVersions.setData(
            ProjectValidator.RuleBasedValidationPolicy.STRICT.toString(),
            ProjectUIMessages.validatorSettingsTab_mode_strict );

        this.cboValidateProductVersions.add( ProjectUIMessages.validatorSettingsTab_mode_flexible );
        this.cboValidateProductVersions.setData(
            ProjectUIMessages.validatorSettingsTab_mode_flexible,
            ProjectValidator.RuleBasedValidationPolicy.FLEXIBLE );
        this.cboValidateProductVersions.setData(
            ProjectValidator.RuleBasedValidationPolicy.FLEXIBLE.toString(),
            ProjectUIMessages.validatorSettingsTab_mode_flexible );
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab#canBeVisible
     * ()
     */
    @Override
    public boolean canBeVisible() {

        // So this preference page only shows up at the project node (in the project properties dialog) and never
        // configuration or file-level
        return this.page.isForProject();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab#
     * performOK()
     */
    @Override
    protected void performOK() {

        // OK and Apply both end in saveValues, so the current selections are written whether the
        // dialog closes or stays open.
        super.performOK();

        this.saveValues();
    }

    @Override
    protected void performApply( ICResourceDescription src, ICResourceDescription dst ) {

        // The src and dst descriptions are ignored because the policy setters take only the
        // project, not a configuration.
        this.saveValues();
    }

    /**
     * Each combo's shown text is used as the key into its own data table to get the enum to store.
     * A text with no registered entry makes getData return null, which is the same value
     * performDefaults passes.
     */
    private void saveValues() {

        IProject project = this.getProject();

        ProjectValidator.setCCSVersionValidationPolicy(
            (ProjectValidator.ConditionBasedValidationPolicy) this.cboValidateCCSVersion.getData( this.cboValidateCCSVersion.getText() ),
            project );

        ProjectValidator.setCompilerVersionValidationPolicy(
            (ProjectValidator.RuleBasedValidationPolicy) this.cboValidateCompilerVersion.getData( this.cboValidateCompilerVersion.getText() ),
            project );

        ProjectValidator.setProductVersionsValidationPolicy(
            (ProjectValidator.RuleBasedValidationPolicy) this.cboValidateProductVersions.getData( this.cboValidateProductVersions.getText() ),
            project );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab#
     * performDefaults()
     */
    @Override
    protected void performDefaults() {

        IProject project = this.getProject();

        // Defaults pass null for all three policies; the combos then show the defaults, which OK stores.
        ProjectValidator.setCCSVersionValidationPolicy( null, project );
        ProjectValidator.setCompilerVersionValidationPolicy( null, project );
        ProjectValidator.setProductVersionsValidationPolicy( null, project );
        // Redrawing after the reset makes the combos show whatever ProjectValidator now reports
        // for each policy.
        this.updateData( null );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab#
     * updateButtons ()
     */
    @Override
    protected void updateButtons() {

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab#
     * updateData(org.eclipse .cdt.core.settings.model.ICResourceDescription)
     */
    @Override
    protected void updateData( ICResourceDescription cfgd ) {

        IProject project = this.getProject();

        // The stored policy's toString is the key into the reverse mapping; a policy with no
        // registered label gives null and falls back below.
        String ccsVersionText = (String) this.cboValidateCCSVersion.getData( ProjectValidator.getCCSVersionValidationPolicy(
            project ).toString() );

        // The CCS version combo falls back to the warning label, while the two rule-based combos
        // fall back to flexible.
        if( ccsVersionText == null ) {
            ccsVersionText = ProjectUIMessages.validatorSettingsTab_mode_warning;
        }

        this.cboValidateCCSVersion.setText( ccsVersionText );

        String compilerVersionText = (String) this.cboValidateCompilerVersion.getData( ProjectValidator.getCompilerVersionValidationPolicy(
            project ).toString() );

        if( compilerVersionText == null ) {
            compilerVersionText = ProjectUIMessages.validatorSettingsTab_mode_flexible;
        }

        this.cboValidateCompilerVersion.setText( compilerVersionText );

        String productVersionsText = (String) this.cboValidateProductVersions.getData( ProjectValidator.getProductVersionsValidationPolicy(
            project ).toString() );

        if( productVersionsText == null ) {
            productVersionsText = ProjectUIMessages.validatorSettingsTab_mode_flexible;
        }

        this.cboValidateProductVersions.setText( productVersionsText );
    }

    /**
     * The project comes from the owner of the current configuration, so all three policies are
     * read and written on that project.
     */
    private IProject getProject() {

        return this.getCfg().getOwner().getProject();
    }
}
