/*
 * Stand-in for the host's injected page: a page that a page contribution adds to the page hosting it
 * (its site), e.g. as an extra tab of a properties page.
 */
package com.ti.common.project.ui.internal.dialogs;

import org.eclipse.swt.widgets.Composite;

public interface IInjectedPage {

  /** The page's name, e.g. the text of the tab that shows it. */
  String getName();

  /** A short form of the name. */
  String getShortName();

  /** A one-line description of the page, or null. */
  String getDescription();

  /**
   * Creates the page's client composite (with a GridLayout) under the parent. The site calls it
   * while the page is added, so {@link #getControl()} is available once addInjectedPage returns.
   */
  void createControl(Composite parent);

  /** The page's client composite; null before {@link #createControl(Composite)}. */
  Composite getControl();

  /** The page's error message, or null. */
  String getErrorMessage();

  /** The page's warning message, or null. */
  String getWarningMessage();

  /** Disposes the page's control and resources. */
  void dispose();
}
