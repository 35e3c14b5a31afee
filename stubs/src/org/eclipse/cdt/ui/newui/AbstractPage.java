/*
 * Stand-in for CDT's base class of project property pages (org.eclipse.cdt.ui): a property page
 * with the configuration selector that hosts the property tabs contributed to the extension point
 * org.eclipse.cdt.ui.cPropertyTab for its class (elements "tab" with "class", "parent" (the page's
 * class name), "name" and optional "tooltip" and "weight"). The pages of one dialog share the
 * selected configuration and the project description (CDTPropertyManager); a configuration switch
 * is sent as ICPropertyTab.UPDATE to every registered page that shows configurations.
 */
package org.eclipse.cdt.ui.newui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

public abstract class AbstractPage extends PropertyPage implements ICPropertyProvider {
  public static final String EMPTY_STR = ""; //$NON-NLS-1$
  public static final String EXTENSION_POINT_ID = "org.eclipse.cdt.ui.cPropertyTab"; //$NON-NLS-1$
  private static final String ELEMENT_NAME = "tab"; //$NON-NLS-1$
  private static final String CLASS_NAME = "class"; //$NON-NLS-1$
  private static final String PARENT_NAME = "parent"; //$NON-NLS-1$
  private static final String TEXT_NAME = "name"; //$NON-NLS-1$
  private static final String TIP_NAME = "tooltip"; //$NON-NLS-1$
  private static final String WEIGHT_NAME = "weight"; //$NON-NLS-1$
  private static final Object NOT_NULL = new Object();

  // Shared by the pages of one dialog, as in CDT: the selected configuration and its description.
  private static ICResourceDescription resd;
  private static IPath resdElementPath;
  private static String lastSelectedCfgName;

  private Combo configSelector;
  private ICConfigurationDescription[] cfgDescs;
  private Composite parentComposite;
  private final List<InternalTab> itabs = new ArrayList<>();

  /** True when the page has no content (not a resource of a CDT project). */
  protected boolean noContentOnPage = false;
  /** True when the page shows configuration data; such pages receive UPDATE on a switch. */
  protected boolean displayedConfig = false;
  /** The tab folder, when the page is not single. */
  protected TabFolder folder;
  /** The tab shown. */
  protected ICPropertyTab currentTab;

  private static class InternalTab {
    final ICPropertyTab tab;
    final Composite comp;

    InternalTab(ICPropertyTab tab, Composite comp) {
      this.tab = tab;
      this.comp = comp;
    }
  }

  public AbstractPage() {
    if (CDTPropertyManager.getPagesCount() == 0) {
      // A new dialog: forget the previous dialog's selection.
      resd = null;
      resdElementPath = null;
      lastSelectedCfgName = null;
    }
  }

  /** True: the page hosts a single tab without a tab folder; false: any number of tabs. */
  protected abstract boolean isSingle();

  /** Whether the configuration selector is shown. */
  protected boolean showsConfig() {
    return true;
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setFont(parent.getFont());
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    composite.setLayout(layout);

    String message = null;
    if (!checkElement()) {
      message = "This element is not a resource of a project."; //$NON-NLS-1$
    } else if (!isCDTProject(getProject())) {
      message = "This project has no build configurations."; //$NON-NLS-1$
    }
    if (message != null) {
      Label label = new Label(composite, SWT.LEFT);
      label.setText(message);
      noContentOnPage = true;
      noDefaultAndApplyButton();
      return composite;
    }
    contentForCDT(composite);
    return composite;
  }

  /** Creates the configuration selector and the page's tabs. */
  protected void contentForCDT(Composite composite) {
    CDTPropertyManager.getProjectDescription(this, getProject());
    if (showsConfig()) {
      Group configGroup = new Group(composite, SWT.NONE);
      configGroup.setLayout(new GridLayout(2, false));
      GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      gd.grabExcessHorizontalSpace = true;
      configGroup.setLayoutData(gd);
      Label configLabel = new Label(configGroup, SWT.NONE);
      configLabel.setText("Configuration:"); //$NON-NLS-1$
      configSelector = new Combo(configGroup, SWT.READ_ONLY | SWT.DROP_DOWN);
      configSelector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      configSelector.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          handleConfigSelection();
        }
      });
      populateConfigurations();
    }
    displayedConfig = true;
    createWidgets(composite);
  }

  /** Creates the area of the page's tabs and the tabs contributed for the page's class. */
  protected void createWidgets(Composite c) {
    parentComposite = new Composite(c, SWT.NONE);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.widthHint = 600;
    parentComposite.setLayoutData(gd);
    parentComposite.setLayout(new FillLayout());
    itabs.clear();
    if (!isSingle()) folder = new TabFolder(parentComposite, SWT.NONE);
    loadExtensions();

    if (folder != null) {
      folder.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          updateSelectedTab();
        }
      });
      if (folder.getItemCount() > 0) {
        folder.setSelection(0);
        updateSelectedTab();
      }
    } else if (!itabs.isEmpty()) {
      currentTab = itabs.get(0).tab;
      currentTab.handleTabEvent(ICPropertyTab.VISIBLE, NOT_NULL);
    }
  }

  private void loadExtensions() {
    IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID);
    List<IConfigurationElement> mine = new ArrayList<>();
    for (IConfigurationElement element : elements) {
      if (ELEMENT_NAME.equals(element.getName()) && getClass().getName().equals(element.getAttribute(PARENT_NAME))) {
        mine.add(element);
      }
    }
    // Ordered by weight (declaration order where equal or absent).
    mine.sort(Comparator.comparingInt(AbstractPage::weightOf));
    for (IConfigurationElement element : mine) {
      ICPropertyTab tab;
      try {
        tab = (ICPropertyTab) element.createExecutableExtension(CLASS_NAME);
      } catch (CoreException | ClassCastException e) {
        Platform.getLog(AbstractPage.class).error("Cannot create the property tab " + element.getAttribute(CLASS_NAME), e); //$NON-NLS-1$
        continue;
      }
      Composite comp = new Composite(folder != null ? folder : parentComposite, SWT.NONE);
      comp.setLayout(new FillLayout());
      tab.createControls(comp, this);
      itabs.add(new InternalTab(tab, comp));
      if (folder != null) {
        if (tab.canBeVisible()) {
          TabItem item = new TabItem(folder, SWT.NONE);
          String name = element.getAttribute(TEXT_NAME);
          item.setText(name != null ? name : EMPTY_STR);
          String tip = element.getAttribute(TIP_NAME);
          if (tip != null) item.setToolTipText(tip);
          item.setControl(comp);
          item.setData(tab);
        } else {
          comp.setVisible(false);
        }
      }
      if (isSingle()) break; // a single page hosts its first tab only
    }
  }

  private static int weightOf(IConfigurationElement element) {
    String weight = element.getAttribute(WEIGHT_NAME);
    if (weight != null) {
      try {
        return Integer.parseInt(weight.trim());
      } catch (NumberFormatException e) {
        // no weight
      }
    }
    return Integer.MAX_VALUE;
  }

  private void updateSelectedTab() {
    TabItem[] selection = folder.getSelection();
    if (selection.length == 0) return;
    ICPropertyTab newTab = (ICPropertyTab) selection[0].getData();
    if (newTab != null && newTab != currentTab) {
      if (currentTab != null) currentTab.handleTabEvent(ICPropertyTab.VISIBLE, null);
      currentTab = newTab;
      currentTab.handleTabEvent(ICPropertyTab.VISIBLE, NOT_NULL);
    }
  }

  private void populateConfigurations() {
    if (configSelector == null || configSelector.isDisposed()) return;
    cfgDescs = getCfgsEditable();
    configSelector.removeAll();
    ICResourceDescription current = getResDesc();
    String currentName = current != null ? current.getConfiguration().getName() : null;
    int index = -1;
    for (int i = 0; i < cfgDescs.length; i++) {
      configSelector.add(cfgDescs[i].getName() + (cfgDescs[i].isActive() ? " [ Active ]" : EMPTY_STR)); //$NON-NLS-1$
      if (cfgDescs[i].getName().equals(currentName)) index = i;
    }
    if (index >= 0) configSelector.select(index);
  }

  private void handleConfigSelection() {
    int index = configSelector.getSelectionIndex();
    if (cfgDescs == null || index < 0 || index >= cfgDescs.length) return;
    ICResourceDescription current = getResDesc();
    if (current == null || !current.getConfiguration().getName().equals(cfgDescs[index].getName())) {
      cfgChanged(cfgDescs[index]);
    }
  }

  /** Selects the configuration for all pages of the dialog and tells them. */
  private void cfgChanged(ICConfigurationDescription cfgd) {
    lastSelectedCfgName = cfgd.getName();
    resd = getResDesc(cfgd);
    resdElementPath = getElementPath();
    for (Object p : CDTPropertyManager.getPagesCopy()) {
      if (p instanceof AbstractPage) {
        AbstractPage page = (AbstractPage) p;
        if (page.displayedConfig) page.forEach(ICPropertyTab.UPDATE, page.getResDesc());
      }
    }
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    // Another page may have switched the configuration meanwhile.
    if (visible) populateConfigurations();
  }

  /** Sends a message to every tab of this page. */
  protected void forEach(int message, Object data) {
    for (InternalTab itab : new ArrayList<>(itabs)) {
      itab.tab.handleTabEvent(message, data);
    }
  }

  protected void forEach(int message) {
    forEach(message, null);
  }

  @Override
  public boolean performOk() {
    if (!noContentOnPage && displayedConfig) forEach(ICPropertyTab.OK);
    CDTPropertyManager.performOk(this);
    return true;
  }

  @Override
  public void performApply() {
    if (noContentOnPage) return;
    if (displayedConfig) forEach(ICPropertyTab.APPLY, getResDesc());
    CDTPropertyManager.performOkForced(this);
  }

  @Override
  public void performDefaults() {
    if (!noContentOnPage && displayedConfig) forEach(ICPropertyTab.DEFAULTS);
    super.performDefaults();
  }

  @Override
  public boolean performCancel() {
    if (!noContentOnPage && displayedConfig) forEach(ICPropertyTab.CANCEL);
    CDTPropertyManager.performCancel(this);
    return true;
  }

  @Override
  public void dispose() {
    forEach(ICPropertyTab.DISPOSE);
    itabs.clear();
    CDTPropertyManager.remove(this);
    super.dispose();
  }

  // ICPropertyProvider ----------------------------------------------------------------------------

  @Override
  public ICResourceDescription getResDesc() {
    IProject project = getProject();
    if (project == null) return null;
    ICProjectDescription description = CDTPropertyManager.getProjectDescription(this, project);
    if (description == null) return null;
    if (resd == null || resd.getConfiguration() == null
        || !project.equals(resd.getConfiguration().getProjectDescription().getProject())
        || !getElementPath().equals(resdElementPath)) {
      ICConfigurationDescription cfgd = null;
      if (lastSelectedCfgName != null) cfgd = description.getConfigurationByName(lastSelectedCfgName);
      if (cfgd == null) cfgd = description.getActiveConfiguration();
      if (cfgd == null) {
        ICConfigurationDescription[] cfgs = description.getConfigurations();
        cfgd = cfgs.length > 0 ? cfgs[0] : null;
      }
      resd = cfgd != null ? getResDesc(cfgd) : null;
      resdElementPath = getElementPath();
    }
    return resd;
  }

  @Override
  public ICResourceDescription getResDesc(ICConfigurationDescription cfgd) {
    IPath path = getElementPath();
    ICResourceDescription rd = path.isEmpty() ? null : cfgd.getResourceDescription(path, false);
    if (rd != null && !path.equals(rd.getPath())) {
      // As in CDT, a folder or file gets its own description (settings) when its page asks for it.
      try {
        rd = isForFile() ? cfgd.createFileDescription(path, rd) : cfgd.createFolderDescription(path, (ICFolderDescription) rd);
      } catch (CoreException e) {
        Platform.getLog(AbstractPage.class).log(e.getStatus());
      }
    }
    return rd != null ? rd : cfgd.getRootFolderDescription();
  }

  /** The project-relative path of the page's element (empty for the project). */
  private IPath getElementPath() {
    IResource resource = getResource();
    return resource == null || resource instanceof IProject ? Path.EMPTY : resource.getProjectRelativePath();
  }

  @Override
  public ICConfigurationDescription[] getCfgsEditable() {
    IProject project = getProject();
    ICProjectDescription description = project != null ? CDTPropertyManager.getProjectDescription(this, project) : null;
    return description != null ? description.getConfigurations() : new ICConfigurationDescription[0];
  }

  private IResource getResource() {
    IAdaptable element = getElement();
    if (element instanceof IResource) return (IResource) element;
    return element != null ? element.getAdapter(IResource.class) : null;
  }

  /** True when the page's element is a resource of a project. */
  public boolean checkElement() {
    IResource resource = getResource();
    return resource instanceof IProject || resource instanceof IFolder || resource instanceof IFile;
  }

  @Override
  public IProject getProject() {
    IResource resource = getResource();
    return resource != null ? resource.getProject() : null;
  }

  /** True when the project has a (CDT) project description with configurations. */
  public boolean isCDTProject(IProject project) {
    if (project == null || !project.isOpen()) return false;
    ICProjectDescription description = CDTPropertyManager.getProjectDescription(project);
    return description != null && description.getConfigurations().length > 0;
  }

  @Override
  public boolean isForProject() {
    return getResource() instanceof IProject;
  }

  @Override
  public boolean isForFolder() {
    return getResource() instanceof IFolder;
  }

  @Override
  public boolean isForFile() {
    return getResource() instanceof IFile;
  }

  @Override
  public boolean isForPrefs() {
    return false;
  }

}
