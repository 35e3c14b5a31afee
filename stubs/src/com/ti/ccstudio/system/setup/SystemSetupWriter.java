/*
 * Stand-in for the host IDE's system setup (target configuration) writer, not available outside
 * the host.
 */
package com.ti.ccstudio.system.setup;

public class SystemSetupWriter {

  /** One item of a target configuration: a connection or a device. */
  public static class SetupItem {
  }
}
