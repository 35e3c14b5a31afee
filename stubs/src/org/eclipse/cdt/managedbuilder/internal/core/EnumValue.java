// Stand-in for CDT's managed-build model: one value of an enumerated option (id, name, command).
package org.eclipse.cdt.managedbuilder.internal.core;

public final class EnumValue {
  public final String id;
  public final String name;
  public final String command;
  public final boolean isDefault;

  public EnumValue(String id, String name, String command, boolean isDefault) {
    this.id = id;
    this.name = name;
    this.command = command == null ? "" : command;
    this.isDefault = isDefault;
  }
}
