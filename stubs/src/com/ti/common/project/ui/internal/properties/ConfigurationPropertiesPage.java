/*
 * Stand-in for the host's configuration properties page: a project property page for one build
 * configuration at a time. At its top a combo chooses the configuration (initially the active one);
 * below, a tab folder whose first tab hosts the page contributions (read from the extension point
 * com.ti.common.project.ui.configurationPropertiesPageContributions, through its
 * ConfigurationPropertiesPageViewer). Subclasses add tabs in doCreateWidgets; contributions may inject
 * pages, shown as further tabs after those. OK/Apply saves the shown configuration: trivial changes
 * by the contributions themselves, others by initializing the configuration again from the
 * contributions' user data (A3a's configuration initializer; a tool chain change yields a new
 * configuration), a device family change by the createDuplicateProject hook; then the contributions'
 * custom modifications, and the build info is saved.
 */
package com.ti.common.project.ui.internal.properties;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

public abstract class ConfigurationPropertiesPage extends PropertyPage implements IInjectedPageSite {

  /** The widget data key of a tab's id (see {@link #showTab(String)}). */
  public static final String DATA__TAB_ID = "CTI.TAB_ID"; //$NON-NLS-1$

  /** The log file name the save warning names. */
  private static final String LOG_FILE_NAME = "project.log"; //$NON-NLS-1$

  /** The project whose configurations the page shows; null for workspace settings. */
  protected final IProject project;

  /** The tab folder; its first tab holds the contributions. */
  protected TabFolder tabFolder;

  /** The viewer of the shown configuration; a new one for every configuration shown. */
  protected ConfigurationPropertiesPageViewer pageViewer;

  private Composite mainTabArea;

  private Combo cboConfiguration;

  /** The configurations in the order of the combo's items. */
  private final List<IConfiguration> configurations = new ArrayList<>();

  private IConfiguration selectedConfiguration;

  /** Injected pages and their tabs, in the order they were added. */
  private final Map<IInjectedPage, TabItem> injectedPages = new LinkedHashMap<>();

  /** A tab asked for before the tabs existed. */
  private String pendingTabId;

  protected ConfigurationPropertiesPage(IProject project) {
    this.project = project;
    if (project != null) {
      setElement(project);
    }
    // a page that was never shown still has a (clean) viewer when the dialog asks it to save
    this.pageViewer = new ConfigurationPropertiesPageViewer(this);
  }

  public IProject getProject() {
    return project;
  }

  /** Whether the page edits a project's configurations (false for workspace-wide settings). */
  public boolean isForProject() {
    return project != null;
  }

  /** The configuration shown. */
  public IConfiguration getSelectedConfiguration() {
    return selectedConfiguration;
  }

  public ConfigurationPropertiesPageViewer getViewer() {
    return pageViewer;
  }

  /** The number of tabs a subclass adds after the contributions' tab; injected pages follow them. */
  protected int getBaseNumberOfTabs() {
    return 0;
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    composite.setLayout(gl);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    if (isForProject()) {
      loadConfigurations();
      if (selectedConfiguration == null) {
        Label lbl = new Label(composite, SWT.WRAP);
        lbl.setText(CommonProjectUIMessages.configurationPropertiesPage_msg_noConfiguration);
        noDefaultAndApplyButton();
        return composite;
      }
      createConfigurationSelector(composite);
    }

    doCreateWidgets(composite);
    updateContent();

    // the tab an opener asked for in the dialog's shell (the plug-in's nodes make their pages
    // themselves, so the dialog's page data does not reach applyData)
    if (pendingTabId == null && getShell().getData("FLAG__SELECT_TAB") instanceof String) { //$NON-NLS-1$
      pendingTabId = (String) getShell().getData("FLAG__SELECT_TAB"); //$NON-NLS-1$
    }
    if (pendingTabId != null) {
      String tabId = pendingTabId;
      pendingTabId = null;
      showTab(tabId);
    }
    return composite;
  }

  /**
   * Creates the page's widgets under the parent (a one-column grid): the tab folder and its first
   * tab, which holds the contributions. Subclasses call super and then add their own tabs.
   */
  protected void doCreateWidgets(Composite parent) {
    tabFolder = new TabFolder(parent, SWT.NONE);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    TabItem mainTab = new TabItem(tabFolder, SWT.NONE);
    mainTab.setText(CommonProjectUIMessages.configurationPropertiesPage_tab_main);
    mainTabArea = new Composite(tabFolder, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginWidth = 10;
    gl.marginHeight = 10;
    mainTabArea.setLayout(gl);
    mainTab.setControl(mainTabArea);
  }

  /**
   * Shows the selected configuration: starts a new viewer and its contributions on it (the previous
   * ones are disposed, unsaved changes discarded). Runs when the page is created and whenever another
   * configuration is chosen; subclasses call super and then refresh their own tabs.
   */
  protected void updateContent() {
    showConfiguration(false);
  }

  private void showConfiguration(boolean withDefaults) {
    if (pageViewer != null) {
      pageViewer.dispose();
    }
    pageViewer = new ConfigurationPropertiesPageViewer(this);
    pageViewer.addUpdateListener(this::refreshSite);
    if (mainTabArea == null || selectedConfiguration == null) {
      return;
    }
    for (Control c : mainTabArea.getChildren()) {
      c.dispose();
    }
    pageViewer.init(selectedConfiguration, withDefaults);
    try {
      pageViewer.createContents(mainTabArea);
    } catch (RuntimeException e) {
      log().error("A page contribution failed to create its controls", e); //$NON-NLS-1$
      setErrorMessage(CommonProjectUIMessages.configurationPropertiesPage_error_contribution);
    }
    CommonUIUtil.repack(mainTabArea);
    refreshSite();
  }

  /** Selects the tab whose id (widget data {@value #DATA__TAB_ID}) is the given one; later if no tabs exist yet. */
  public void showTab(String tabId) {
    if (tabFolder == null || tabFolder.isDisposed()) {
      pendingTabId = tabId;
      return;
    }
    for (TabItem item : tabFolder.getItems()) {
      if (tabId != null && tabId.equals(item.getData(DATA__TAB_ID))) {
        tabFolder.setSelection(item);
        return;
      }
    }
  }

  private void loadConfigurations() {
    configurations.clear();
    IManagedProject managedProject = CTIProjectCoreUtils.getManagedProject(project);
    if (managedProject != null) {
      for (IConfiguration cfg : managedProject.getConfigurations()) {
        configurations.add(cfg);
      }
    }
    if (selectedConfiguration == null || !configurations.contains(selectedConfiguration)) {
      IConfiguration active = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
      selectedConfiguration = active != null && configurations.contains(active) ? active
          : configurations.isEmpty() ? null : configurations.get(0);
    }
  }

  private void createConfigurationSelector(Composite parent) {
    Composite row = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(2, false);
    gl.marginWidth = 0;
    row.setLayout(gl);
    row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    Label lbl = new Label(row, SWT.NONE);
    lbl.setText(CommonProjectUIMessages.configurationPropertiesPage_lbl_configuration);
    cboConfiguration = new Combo(row, SWT.READ_ONLY | SWT.BORDER);
    cboConfiguration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    fillConfigurationSelector();
    cboConfiguration.addListener(SWT.Selection, e -> handleConfigurationSelection());
  }

  private void fillConfigurationSelector() {
    IConfiguration active = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
    cboConfiguration.removeAll();
    for (IConfiguration cfg : configurations) {
      cboConfiguration.add(cfg == active
          ? NLS.bind(CommonProjectUIMessages.configurationPropertiesPage_lbl_activeConfiguration, cfg.getName())
          : cfg.getName());
    }
    cboConfiguration.select(configurations.indexOf(selectedConfiguration));
  }

  private void handleConfigurationSelection() {
    int index = cboConfiguration.getSelectionIndex();
    if (index < 0 || index >= configurations.size() || configurations.get(index) == selectedConfiguration) {
      return;
    }
    IConfiguration newConfiguration = configurations.get(index);
    if (pageViewer != null && pageViewer.isDirty()) {
      boolean apply = MessageDialog.openQuestion(getShell(), getTitle(),
          NLS.bind(CommonProjectUIMessages.configurationPropertiesPage_msg_applyBeforeSwitch,
              selectedConfiguration.getName(), newConfiguration.getName()));
      if (apply) {
        // through performApply, so a subclass's checks before saving apply too
        performApply();
        if (pageViewer.isDirty()) {
          // the save was refused: stay on the configuration
          cboConfiguration.select(configurations.indexOf(selectedConfiguration));
          return;
        }
        index = configurations.indexOf(newConfiguration);
        if (index < 0) {
          return;
        }
      }
    }
    selectedConfiguration = newConfiguration;
    cboConfiguration.select(index);
    updateContent();
  }

  @Override
  protected void performDefaults() {
    if (selectedConfiguration != null && mainTabArea != null) {
      showConfiguration(true);
    }
    super.performDefaults();
  }

  @Override
  public boolean performOk() {
    if (pageViewer == null || mainTabArea == null || mainTabArea.isDisposed()) {
      return true;
    }
    return save();
  }

  @Override
  public void performApply() {
    if (pageViewer == null || mainTabArea == null || mainTabArea.isDisposed()) {
      return;
    }
    if (save()) {
      // show what was saved, from the (possibly new) configuration
      loadConfigurations();
      if (cboConfiguration != null) {
        fillConfigurationSelector();
      }
      updateContent();
    }
  }

  /** Saves the shown configuration and the project's build info; false if the page may not be left. */
  private boolean save() {
    if (!isForProject() || selectedConfiguration == null) {
      return true;
    }
    if (pageViewer.getErrorMessage() != null) {
      return false;
    }
    ICConfigurationDescription description = ManagedBuildManager.getDescriptionForConfiguration(selectedConfiguration);
    IConfiguration saved = saveConfiguration(description);
    if (saved != null) {
      selectedConfiguration = saved;
    }
    ManagedBuildManager.saveBuildInfo(project, true);
    return true;
  }

  /**
   * Saves the page's settings into the configuration and returns the configuration written: the same
   * one, or a new one when the tool chain changed. A change of the device family goes to
   * {@link #createDuplicateProject(ICConfigurationDescription)} and leaves the configuration as it was.
   */
  protected IConfiguration saveConfiguration(ICConfigurationDescription configurationDescription) {
    IConfiguration configuration = configurationDescription != null
        ? ManagedBuildManager.getConfigurationForDescription(configurationDescription) : null;
    if (configuration == null) {
      configuration = selectedConfiguration;
    }
    if (configuration == null || !pageViewer.isDirty()) {
      return configuration;
    }

    if (pageViewer.areAllModificationsTrivial()) {
      pageViewer.saveTrivialModifications();
    } else {
      Map<String, Object> userData = pageViewer.getUserData();
      if (userData != null) {
        ProjectAttributes currentAttributes = ProjectAttributes.createFrom(configuration);
        ProjectAttributes newAttributes = ProjectAttributes.createFrom(userData);
        if (newAttributes.deviceFamily != currentAttributes.deviceFamily) {
          createDuplicateProject(configurationDescription);
          return configuration;
        }
        IConfiguration initialized = null;
        try {
          initialized = CommonProjectCorePlugin.getDefault().getConfigurationInitializer(configuration).initialize(userData);
        } catch (Exception e) {
          log().error("Cannot initialize the configuration " + configuration.getName() + " of " + project.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (initialized == null) {
          MessageDialog.openWarning(getShell(), getTitle(),
              NLS.bind(CommonProjectUIMessages.configurationPropertiesPage_error_savingGeneral, LOG_FILE_NAME));
        } else {
          configuration = initialized;
        }
      }
    }
    pageViewer.saveCustomModifications();
    return configuration;
  }

  /**
   * The hook for a confirmed change of the device family, which a configuration cannot follow:
   * subclasses create a project for the new family from the page's settings. The base page makes none.
   */
  protected void createDuplicateProject(ICConfigurationDescription configurationDescription) {
    log().warn("The device family of " + configurationDescription.getName() //$NON-NLS-1$
        + " cannot be changed on this page; nothing was saved for it"); //$NON-NLS-1$
  }

  // ---- IInjectedPageSite ----

  @Override
  public IInjectedPage addInjectedPage(IInjectedPage page) {
    if (injectedPages.containsKey(page)) {
      return page;
    }
    int index = Math.min(tabFolder.getItemCount(), 1 + getBaseNumberOfTabs() + injectedPages.size());
    TabItem item = new TabItem(tabFolder, SWT.NONE, index);
    String text = page.getShortName() != null ? page.getShortName() : page.getName();
    item.setText(text != null ? text : ""); //$NON-NLS-1$
    item.setToolTipText(page.getDescription());

    Composite holder = new Composite(tabFolder, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginWidth = 10;
    gl.marginHeight = 10;
    holder.setLayout(gl);
    if (page.getDescription() != null) {
      Label lblDescription = new Label(holder, SWT.WRAP);
      lblDescription.setText(page.getDescription());
      GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
      gd.widthHint = 100;
      lblDescription.setLayoutData(gd);
      CommonUIUtil.createSpace(holder);
    }
    page.createControl(holder);
    if (page.getControl() != null && page.getControl().getLayoutData() == null) {
      page.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
    item.setControl(holder);
    injectedPages.put(page, item);
    refreshSite();
    return page;
  }

  @Override
  public void removeInjectedPage(IInjectedPage page) {
    TabItem item = injectedPages.remove(page);
    if (item == null || item.isDisposed()) {
      return;
    }
    Control holder = item.getControl();
    item.dispose();
    if (holder != null && !holder.isDisposed()) {
      holder.dispose();
    }
    refreshSite();
  }

  @Override
  public void setIsDirty(boolean isDirty) {
    if (pageViewer != null) {
      pageViewer.setDirty(isDirty);
    }
  }

  /** Shows the first error (and blocks OK), else the first warning or information of the contributions. */
  @Override
  public void refreshSite() {
    if (pageViewer == null || pageViewer.isDisposed() || getControl() == null || getControl().isDisposed()) {
      return;
    }
    String error = pageViewer.getErrorMessage();
    setErrorMessage(error);
    setValid(error == null);
    String warning = pageViewer.getWarningMessage();
    if (warning != null) {
      setMessage(warning, IMessageProvider.WARNING);
    } else {
      String info = pageViewer.getInfoMessage();
      setMessage(info, info != null ? IMessageProvider.INFORMATION : IMessageProvider.NONE);
    }
  }

  /** The project attributes the page's settings describe, or null when the contributions give none. */
  @Override
  public ProjectAttributes getProjectAttributes() {
    Map<String, Object> userData = pageViewer != null ? pageViewer.getUserData() : null;
    return userData != null ? ProjectAttributes.createFrom(userData) : null;
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      refreshSite();
    }
  }

  @Override
  public void dispose() {
    if (pageViewer != null) {
      pageViewer.dispose();
    }
    super.dispose();
  }

  private static ILog log() {
    return Platform.getLog(ConfigurationPropertiesPage.class);
  }
}
