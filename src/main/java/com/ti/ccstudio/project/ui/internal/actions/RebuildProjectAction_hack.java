/*
 * Runs the inherited build handler with a FULL build type; saving editors and the waiting dialog
 * are unchanged.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.core.services.ProjectBuilder;

@SuppressWarnings ("nls")
public class RebuildProjectAction_hack
    extends BuildProjectAction_hack
{
    @Override
    protected ProjectBuilder.BuildType getBuildType()
    {
        return ProjectBuilder.BuildType.FULL;
    }
}
