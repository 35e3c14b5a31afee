/*
 * Stand-in for CDT's "Behavior" build property tab (org.eclipse.cdt.managedbuilder.ui): the build
 * behaviour of the selected configuration's builder (stop on first error, parallel build with its
 * job count, and the make targets of the auto, incremental and clean builds). Changes go into the
 * builder at once; the page's OK saves the project. Layout: a "Build settings" group of three
 * composites (stop on error; parallel build; job count) and a "Workbench Build Behavior" group.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class BuildBehaviourTab extends AbstractCBuildPropertyTab {
  /** getParallelizationNum() value meaning "as many jobs as processors". */
  private static final int OPTIMAL_JOBS = -1;
  /** getParallelizationNum() value meaning "no limit". */
  private static final int UNLIMITED_JOBS = Integer.MAX_VALUE;
  private static final int SPINNER_MIN_VALUE = 2;
  private static final int SPINNER_MAX_VALUE = 10000;

  // The values of a builder without definitions to inherit from.
  private static final boolean DEFAULT_STOP_ON_ERROR = false;
  private static final boolean DEFAULT_PARALLEL = false;
  private static final boolean DEFAULT_AUTO_BUILD = false;
  private static final boolean DEFAULT_INCREMENTAL_BUILD = true;
  private static final boolean DEFAULT_CLEAN_BUILD = true;
  private static final String DEFAULT_TARGET_AUTO = "all"; //$NON-NLS-1$
  private static final String DEFAULT_TARGET_INCREMENTAL = "all"; //$NON-NLS-1$
  private static final String DEFAULT_TARGET_CLEAN = "clean"; //$NON-NLS-1$

  protected final int cpuNumber = Runtime.getRuntime().availableProcessors();

  private Button b_stopOnError;
  private Button b_parallel;
  private Button b_parallelOptimal;
  private Button b_parallelSpecific;
  private Button b_parallelUnlimited;
  private Spinner s_parallelNumber;
  private Button b_autoBuild;
  private Text t_autoBuild;
  private Button b_cmdBuild;
  private Text t_cmdBuild;
  private Button b_cmdClean;
  private Text t_cmdClean;

  private IBuilder bldr;
  /** False while the controls are filled from the builder (their events are not changes). */
  private boolean canModify = true;

  public BuildBehaviourTab() {
  }

  @Override
  public void createControls(Composite parent) {
    super.createControls(parent);
    usercomp.setLayout(new GridLayout(1, false));

    // Build settings: three composites in a two-column grid.
    Group g1 = setupGroup(usercomp, "Build settings", 2, GridData.FILL_HORIZONTAL); //$NON-NLS-1$
    GridLayout gl = new GridLayout(2, true);
    gl.verticalSpacing = 0;
    gl.marginWidth = 0;
    g1.setLayout(gl);

    Composite c1 = new Composite(g1, SWT.NONE);
    setupControl(c1, 1, GridData.FILL_BOTH);
    ((GridData) c1.getLayoutData()).verticalSpan = 2;
    c1.setLayout(new GridLayout(1, false));
    b_stopOnError = setupCheck(c1, "Stop on first build error", 1, GridData.BEGINNING); //$NON-NLS-1$

    Composite c2 = new Composite(g1, SWT.NONE);
    setupControl(c2, 1, GridData.FILL_BOTH);
    c2.setLayout(new GridLayout(1, false));
    b_parallel = setupCheck(c2, "Enable parallel build", 1, GridData.BEGINNING); //$NON-NLS-1$

    Composite c3 = new Composite(g1, SWT.NONE);
    setupControl(c3, 1, GridData.FILL_BOTH);
    gl = new GridLayout(2, false);
    gl.verticalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    c3.setLayout(gl);

    b_parallelOptimal = new Button(c3, SWT.RADIO);
    b_parallelOptimal.setText("Use optimal jobs (" + cpuNumber + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    setupControl(b_parallelOptimal, 2, GridData.BEGINNING);
    ((GridData) b_parallelOptimal.getLayoutData()).horizontalIndent = 15;
    b_parallelOptimal.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (b_parallelOptimal.getSelection()) setParallelNumber(OPTIMAL_JOBS);
      }
    });

    b_parallelSpecific = new Button(c3, SWT.RADIO);
    b_parallelSpecific.setText("Use parallel jobs:"); //$NON-NLS-1$
    setupControl(b_parallelSpecific, 1, GridData.BEGINNING);
    ((GridData) b_parallelSpecific.getLayoutData()).horizontalIndent = 15;
    b_parallelSpecific.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (b_parallelSpecific.getSelection()) setParallelNumber(s_parallelNumber.getSelection());
      }
    });

    s_parallelNumber = new Spinner(c3, SWT.BORDER);
    setupControl(s_parallelNumber, 1, GridData.BEGINNING);
    s_parallelNumber.setValues(Math.max(cpuNumber, SPINNER_MIN_VALUE), SPINNER_MIN_VALUE, SPINNER_MAX_VALUE, 0, 1, 10);
    s_parallelNumber.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (b_parallelSpecific.getSelection()) setParallelNumber(s_parallelNumber.getSelection());
      }
    });

    b_parallelUnlimited = new Button(c3, SWT.RADIO);
    b_parallelUnlimited.setText("Use unlimited jobs"); //$NON-NLS-1$
    setupControl(b_parallelUnlimited, 2, GridData.BEGINNING);
    ((GridData) b_parallelUnlimited.getLayoutData()).horizontalIndent = 15;
    b_parallelUnlimited.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (b_parallelUnlimited.getSelection()) setParallelNumber(UNLIMITED_JOBS);
      }
    });

    // Workbench build behaviour: which builds run and their make targets.
    Group g2 = setupGroup(usercomp, "Workbench Build Behavior", 2, GridData.FILL_HORIZONTAL); //$NON-NLS-1$
    setupLabel(g2, "Workbench build type:", 1, GridData.BEGINNING); //$NON-NLS-1$
    setupLabel(g2, "Make build target:", 1, GridData.BEGINNING); //$NON-NLS-1$
    b_autoBuild = setupCheck(g2, "Build on resource save (Auto build)", 1, GridData.BEGINNING); //$NON-NLS-1$
    t_autoBuild = setupTarget(g2, IBuilder.BUILD_TARGET_AUTO);
    setupLabel(g2, "Note: See Workbench automatic build preference", 2, GridData.BEGINNING); //$NON-NLS-1$
    b_cmdBuild = setupCheck(g2, "Build (Incremental build)", 1, GridData.BEGINNING); //$NON-NLS-1$
    t_cmdBuild = setupTarget(g2, IBuilder.BUILD_TARGET_INCREMENTAL);
    b_cmdClean = setupCheck(g2, "Clean", 1, GridData.BEGINNING); //$NON-NLS-1$
    t_cmdClean = setupTarget(g2, IBuilder.BUILD_TARGET_CLEAN);
  }

  /**
   * Each make target here is only a text field whose edits go straight into the builder attribute;
   * CDT's own tab also puts a button beside each target field for inserting build variables.
   */
  private Text setupTarget(Composite parent, String attribute) {
    Text t = new Text(parent, SWT.SINGLE | SWT.BORDER);
    setupControl(t, 1, GridData.FILL_HORIZONTAL);
    t.addModifyListener(e -> {
      if (canModify && bldr != null) {
        try {
          bldr.setBuildAttribute(attribute, t.getText());
        } catch (Exception x) {
          log(x);
        }
      }
    });
    return t;
  }

  @Override
  protected void checkPressed(SelectionEvent e) {
    if (!canModify || bldr == null) return;
    Object w = e.widget;
    try {
      if (w == b_stopOnError) {
        bldr.setStopOnError(b_stopOnError.getSelection());
      } else if (w == b_parallel) {
        bldr.setParallelBuildOn(b_parallel.getSelection());
      } else if (w == b_autoBuild) {
        bldr.setAutoBuildEnable(b_autoBuild.getSelection());
      } else if (w == b_cmdBuild) {
        bldr.setIncrementalBuildEnable(b_cmdBuild.getSelection());
      } else if (w == b_cmdClean) {
        bldr.setCleanBuildEnable(b_cmdClean.getSelection());
      }
    } catch (Exception x) {
      log(x);
    }
    updateButtons();
  }

  private void setParallelNumber(int jobs) {
    if (!canModify || bldr == null) return;
    try {
      bldr.setParallelizationNum(jobs);
    } catch (Exception x) {
      log(x);
    }
    updateButtons();
  }

  /** The build behaviour is a configuration's: shown for the project only. */
  @Override
  public boolean canBeVisible() {
    return page.isForProject() || page.isForPrefs();
  }

  @Override
  protected void updateData(ICResourceDescription rd) {
    IConfiguration cfg = rd != null ? getCfg(rd.getConfiguration()) : null;
    bldr = cfg != null ? cfg.getEditableBuilder() : null;
    updateButtons();
  }

  /** Shows the builder's settings. */
  @Override
  protected void updateButtons() {
    if (bldr == null || b_stopOnError == null || b_stopOnError.isDisposed()) return;
    canModify = false;
    try {
      b_stopOnError.setSelection(bldr.isStopOnError());

      boolean parallel = bldr.isParallelBuildOn();
      b_parallel.setSelection(parallel);
      int jobs = bldr.getParallelizationNum();
      boolean specific = jobs > 0 && jobs != UNLIMITED_JOBS;
      b_parallelOptimal.setSelection(jobs < 0);
      b_parallelUnlimited.setSelection(jobs == 0 || jobs == UNLIMITED_JOBS); // 0 is taken as no limit
      b_parallelSpecific.setSelection(specific);
      if (specific) s_parallelNumber.setSelection(jobs);
      b_parallelOptimal.setEnabled(parallel);
      b_parallelSpecific.setEnabled(parallel);
      b_parallelUnlimited.setEnabled(parallel);
      s_parallelNumber.setEnabled(parallel && b_parallelSpecific.getSelection());

      b_autoBuild.setSelection(bldr.isAutoBuildEnable());
      b_cmdBuild.setSelection(bldr.isIncrementalBuildEnabled());
      b_cmdClean.setSelection(bldr.isCleanBuildEnabled());
      setText(t_autoBuild, bldr.getBuildAttribute(IBuilder.BUILD_TARGET_AUTO, DEFAULT_TARGET_AUTO));
      setText(t_cmdBuild, bldr.getBuildAttribute(IBuilder.BUILD_TARGET_INCREMENTAL, DEFAULT_TARGET_INCREMENTAL));
      setText(t_cmdClean, bldr.getBuildAttribute(IBuilder.BUILD_TARGET_CLEAN, DEFAULT_TARGET_CLEAN));
      t_autoBuild.setEnabled(b_autoBuild.getSelection());
      t_cmdBuild.setEnabled(b_cmdBuild.getSelection());
      t_cmdClean.setEnabled(b_cmdClean.getSelection());
    } finally {
      canModify = true;
    }
  }

  private static void setText(Text t, String s) {
    String text = s != null ? s : EMPTY_STR;
    if (!text.equals(t.getText())) t.setText(text);
  }

  /** Copies the tab's settings from the source configuration's builder to the destination's. */
  @Override
  protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
    IConfiguration from = src != null ? getCfg(src.getConfiguration()) : null;
    IConfiguration to = dst != null ? getCfg(dst.getConfiguration()) : null;
    if (from == null || to == null || from == to) return;
    copy(from.getBuilder(), to.getEditableBuilder());
  }

  /** Gives the builder the values of the builder it derives from (or the plain defaults). */
  @Override
  protected void performDefaults() {
    if (bldr == null) return;
    IBuilder base = bldr.getSuperClass();
    try {
      if (base != null) {
        copy(base, bldr);
      } else {
        bldr.setStopOnError(DEFAULT_STOP_ON_ERROR);
        bldr.setParallelBuildOn(DEFAULT_PARALLEL);
        bldr.setParallelizationNum(OPTIMAL_JOBS);
        bldr.setAutoBuildEnable(DEFAULT_AUTO_BUILD);
        bldr.setIncrementalBuildEnable(DEFAULT_INCREMENTAL_BUILD);
        bldr.setCleanBuildEnable(DEFAULT_CLEAN_BUILD);
        bldr.setBuildAttribute(IBuilder.BUILD_TARGET_AUTO, DEFAULT_TARGET_AUTO);
        bldr.setBuildAttribute(IBuilder.BUILD_TARGET_INCREMENTAL, DEFAULT_TARGET_INCREMENTAL);
        bldr.setBuildAttribute(IBuilder.BUILD_TARGET_CLEAN, DEFAULT_TARGET_CLEAN);
      }
    } catch (Exception x) {
      log(x);
    }
    updateButtons();
  }

  private static void copy(IBuilder from, IBuilder to) {
    if (from == null || to == null) return;
    try {
      to.setStopOnError(from.isStopOnError());
      to.setParallelBuildOn(from.isParallelBuildOn());
      to.setParallelizationNum(from.getParallelizationNum());
      to.setAutoBuildEnable(from.isAutoBuildEnable());
      to.setIncrementalBuildEnable(from.isIncrementalBuildEnabled());
      to.setCleanBuildEnable(from.isCleanBuildEnabled());
      to.setBuildAttribute(IBuilder.BUILD_TARGET_AUTO, from.getBuildAttribute(IBuilder.BUILD_TARGET_AUTO, DEFAULT_TARGET_AUTO));
      to.setBuildAttribute(IBuilder.BUILD_TARGET_INCREMENTAL,
          from.getBuildAttribute(IBuilder.BUILD_TARGET_INCREMENTAL, DEFAULT_TARGET_INCREMENTAL));
      to.setBuildAttribute(IBuilder.BUILD_TARGET_CLEAN, from.getBuildAttribute(IBuilder.BUILD_TARGET_CLEAN, DEFAULT_TARGET_CLEAN));
    } catch (Exception x) {
      log(x);
    }
  }

  private static void log(Exception x) {
    Platform.getLog(BuildBehaviourTab.class).error("Cannot change the build behaviour", x); //$NON-NLS-1$
  }
}
