// Stand-in for CDT's CdtVariable: a build variable with a fixed value.
package org.eclipse.cdt.core.cdtvariables;

/**
 * Here the type is never checked, and reading the form not given joins or wraps the value; CDT
 * throws CdtVariableException on such a mismatch.
 */
public class CdtVariable implements ICdtVariable {
  private final String name;
  private final int type;
  private final String value;
  private final String[] values;

  public CdtVariable(String name, int type, String value) {
    this.name = name;
    this.type = type;
    this.value = value;
    this.values = null;
  }

  public CdtVariable(String name, int type, String[] values) {
    this.name = name;
    this.type = type;
    this.value = null;
    this.values = values;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getValueType() {
    return type;
  }

  @Override
  public String getStringValue() throws CdtVariableException {
    if (value == null && values != null) {
      return String.join(" ", values);
    }
    return value;
  }

  @Override
  public String[] getStringListValue() throws CdtVariableException {
    if (values == null) {
      return value == null ? new String[0] : new String[] { value };
    }
    return values.clone();
  }

  @Override
  public String toString() {
    return name + "=" + (value != null ? value : String.join(";", values == null ? new String[0] : values));
  }
}
