/*
 * Stand-in for the host's common core types (tool chains, endianness, output formats and device
 * families), not available outside the host.
 */
package com.ti.common.core;

public interface ICommonTypes {

  /** The compiler tool chains a project can be built with. */
  enum ToolChain {
    TI, TICLANG, GNU;

    /** Reads a {@link #name()} back (case-insensitive); null for null or an unknown name. */
    public static ToolChain fromString(String s) {
      if (s == null) {
        return null;
      }
      for (ToolChain t : values()) {
        if (t.name().equalsIgnoreCase(s.trim())) {
          return t;
        }
      }
      return null;
    }
  }

  /** Byte order of the generated code; {@link #toString()} is the display text. */
  enum Endianness {
    LITTLE("little"), BIG("big");

    private final String displayName;

    Endianness(String displayName) {
      this.displayName = displayName;
    }

    @Override
    public String toString() {
      return displayName;
    }

    /** Inverse of {@link #toString()}; also accepts {@link #name()}. Null for null or unknown. */
    public static Endianness fromString(String s) {
      if (s == null) {
        return null;
      }
      for (Endianness e : values()) {
        if (e.displayName.equalsIgnoreCase(s.trim()) || e.name().equalsIgnoreCase(s.trim())) {
          return e;
        }
      }
      return null;
    }
  }

  /** Object file format of the generated code; {@link #toString()} is the persisted text. */
  enum OutputFormat {
    COFF("COFF", "coffabi"), ELF("ELF", "eabi");

    private final String displayName;
    private final String abi;

    OutputFormat(String displayName, String abi) {
      this.displayName = displayName;
      this.abi = abi;
    }

    /** The compiler ABI name of this format (eabi for ELF, coffabi for COFF). */
    public String getAbi() {
      return abi;
    }

    @Override
    public String toString() {
      return displayName;
    }

    /** Inverse of {@link #toString()}; also accepts {@link #name()} and the ABI name. */
    public static OutputFormat fromString(String s) {
      if (s == null) {
        return null;
      }
      for (OutputFormat f : values()) {
        String t = s.trim();
        if (f.displayName.equalsIgnoreCase(t) || f.name().equalsIgnoreCase(t) || f.abi.equalsIgnoreCase(t)) {
          return f;
        }
      }
      return null;
    }
  }

  /** The device families known to the host; an ISA family maps onto one of these. */
  enum DeviceFamily {
    MSP430, MSP432, ARM;

    /** Reads a {@link #name()} back (case-insensitive); null for null or an unknown name. */
    public static DeviceFamily fromString(String s) {
      if (s == null) {
        return null;
      }
      for (DeviceFamily f : values()) {
        if (f.name().equalsIgnoreCase(s.trim())) {
          return f;
        }
      }
      return null;
    }
  }
}
