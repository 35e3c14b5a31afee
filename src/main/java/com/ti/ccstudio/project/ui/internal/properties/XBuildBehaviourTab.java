/*
 * Reshapes the inherited CDT build behaviour tab after the base class builds it: it renames the
 * workbench build behaviour group, hides three labels found by their text, and retunes the grid
 * layout of the first group and the surrounding composites. This depends on the exact label text
 * and child order the base tab produces. Any exception along the way is swallowed, which leaves
 * the steps already done in place and skips the rest.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import org.eclipse.cdt.managedbuilder.ui.properties.BuildBehaviourTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class XBuildBehaviourTab extends BuildBehaviourTab {

    public XBuildBehaviourTab() {

        super();
    }

    @Override
    public void createControls( Composite parent ) {

        super.createControls( parent );

        try {
            int controlsRemoved = 0;

            // Remove the controls related to Built Behavior providing options for the
            // "workbench auto build".

            // But only remove the specific controls we're looking for (see below),
            // otherwise if we remove too many controls it could cause
            // unknown problems in the UI.
            for( Control child : this.usercomp.getChildren() ) {

                // Only direct children that are composites are searched, and only one level into
                // them.
                if( child instanceof Composite ) {

                    if( ( child instanceof Group )
                        && ( ( (Group) child ).getText().contains( "Workbench Build Behavior" ) ) ) { //$NON-NLS-1$
                        ( (Group) child ).setText( ProjectUIMessages.xBuildBehaviourTab_makeBuildTargets );
                    }

                    for( Control c : ( (Composite) child ).getChildren() ) {

                        // The & mnemonic markers are stripped before matching, so a label with an
                        // underlined access letter still contains the plain phrase.
                        if( ( ( c instanceof Label ) && ( (Label) c ).getText().replace( "&", "" ).contains( //$NON-NLS-1$ //$NON-NLS-2$
                            "Workbench build type" ) ) //$NON-NLS-1$
                            || ( ( c instanceof Label ) && ( (Label) c ).getText().replace( "&", "" ).contains( //$NON-NLS-1$ //$NON-NLS-2$
                                "Make build target" ) ) //$NON-NLS-1$
                            || ( ( c instanceof Label ) && ( (Label) c ).getText().replace( "&", "" ).contains( //$NON-NLS-1$ //$NON-NLS-2$
                                "See Workbench automatic build preference" ) ) ) { //$NON-NLS-1$
                            // Setting exclude on the GridData takes the label out of the layout so
                            // it leaves no empty cell, which hiding alone would not do. This
                            // assumes the label's layout data is a GridData.
                            c.setVisible( false );
                            ( (GridData) c.getLayoutData() ).exclude = true;
                            controlsRemoved++;
                        }

                        // The counter is shared across all composites, so once three labels are
                        // hidden, every later inner loop stops after its first child.
                        if( controlsRemoved == 3 ) {
                            break;
                        }
                    }
                }
            }

            // Assumes the first child of usercomp is a Group whose first three children are
            // composites with GridData; otherwise a cast or index fails and the remaining layout
            // changes are skipped.
            Group grp1 = (Group) this.usercomp.getChildren()[0];

            GridLayout glGrp1 = (GridLayout) grp1.getLayout();

            glGrp1.marginWidth = 5;
            glGrp1.numColumns = 3;
            glGrp1.makeColumnsEqualWidth = false;

            GridData gdCmp1 = (GridData) ( (Composite) grp1.getChildren()[0] ).getLayoutData();
            gdCmp1.horizontalAlignment = SWT.BEGINNING;
            gdCmp1.grabExcessHorizontalSpace = true;

            GridData gdCmp2 = (GridData) ( (Composite) grp1.getChildren()[1] ).getLayoutData();
            gdCmp2.horizontalAlignment = SWT.BEGINNING;
            gdCmp2.grabExcessHorizontalSpace = false;

            GridData gdCmp3 = (GridData) ( (Composite) grp1.getChildren()[2] ).getLayoutData();
            gdCmp3.horizontalAlignment = SWT.BEGINNING;
            gdCmp3.grabExcessHorizontalSpace = false;
            // Only the third composite is indented, by 35 pixels, which sets it apart from the
            // first two in the three-column row.
            gdCmp3.horizontalIndent = 35;

            GridLayout glParent = (GridLayout) this.usercomp.getParent().getLayout();
            GridLayout gl;
            glParent.marginWidth = 0;
            glParent.marginHeight = 0;

            gl = (GridLayout) this.usercomp.getLayout();
            gl.marginWidth = 0;
            gl.marginHeight = 0;

            // buttoncomp gets a fresh GridLayout with zero margins rather than having its existing
            // layout edited.
            gl = new GridLayout();
            gl.marginWidth = 0;
            gl.marginHeight = 0;
            this.buttoncomp.setLayout( gl );

        } catch( Exception e ) { /* If something changes above so the critical controls
            don't exist */
        }
    }

    @Override
    public void performDefaults() {

        super.performDefaults();
    }

    @Override
    public void updateButtons() {

        super.updateButtons();
    }
}
