/*
 * Stand-in for the host's project templates page contribution: extra settings for a project template,
 * read from the extension point com.ti.common.project.ui.projectTemplatesPageContributions and
 * hosted by the template selector of the new-project wizard (its IInjectedPageSite).
 */
package com.ti.common.project.ui.internal.wizards;

import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;

public interface IProjectTemplatesPageContribution {

  /** Starts contributing to the site; pages are injected through site.addInjectedPage. */
  void init(IInjectedPageSite site);

  /** Removes the contribution's pages and frees its resources. */
  void dispose();

  /** Reacts to the selected template, null when no template is selected. */
  void handleTemplateSelection(ProjectTemplateReference selectedTemplate);

  /** Adds the user's input to the command that creates or modifies the project. */
  void captureUserInput(ProjectModifier.CCSProjectModificationCommand cmd);
}
