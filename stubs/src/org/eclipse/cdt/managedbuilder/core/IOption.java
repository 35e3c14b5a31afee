// Stand-in for CDT's managed-build model: a build option of a tool, with its type, value, default,
// enumerated values and command-line flags.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {
  int BOOLEAN = 0;
  int ENUMERATED = 1;
  int STRING = 2;
  int STRING_LIST = 3;
  int INCLUDE_PATH = 4;
  int PREPROCESSOR_SYMBOLS = 5;
  int LIBRARIES = 6;
  int OBJECTS = 7;
  int INCLUDE_FILES = 8;
  int LIBRARY_PATHS = 9;
  int LIBRARY_FILES = 10;
  int MACRO_FILES = 11;

  int BROWSE_NONE = 0;
  int BROWSE_FILE = 1;
  int BROWSE_DIR = 2;

  IOption getSuperClass();

  IHoldsOptions getOptionHolder();

  IBuildObject getParent();

  IOptionCategory getCategory();

  int getValueType() throws BuildException;

  /** BOOLEAN, ENUMERATED, STRING, or STRING_LIST for every list type. */
  int getBasicValueType() throws BuildException;

  /** Boolean (canonical instances), String (the enumerated value's id for ENUMERATED) or List<String>. */
  Object getValue();

  Object getDefaultValue();

  boolean getBooleanValue() throws BuildException;

  String getStringValue() throws BuildException;

  String[] getStringListValue() throws BuildException;

  String[] getIncludePaths() throws BuildException;

  String[] getDefinedSymbols() throws BuildException;

  String[] getLibraries() throws BuildException;

  String[] getLibraryPaths() throws BuildException;

  String[] getLibraryFiles() throws BuildException;

  String getSelectedEnum() throws BuildException;

  /** The names of the enumerated values, in order. */
  String[] getApplicableValues();

  String getEnumCommand(String id) throws BuildException;

  String getEnumName(String id) throws BuildException;

  /** The id of the enumerated value with that name, or null. */
  String getEnumeratedId(String name) throws BuildException;

  String getCommand();

  String getCommandFalse();

  String getToolTip();

  int getBrowseType();

  String getFieldEditorId();

  String getFieldEditorExtraArgument();

  boolean isExtensionElement();
}
