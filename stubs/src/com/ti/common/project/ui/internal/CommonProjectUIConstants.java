/*
 * Stand-in for the host IDE's common project UI constants (not available outside the host).
 * The plug-in's ProjectUIConstants extends it and adds its own ids; nothing is read from here.
 */
package com.ti.common.project.ui.internal;

public abstract class CommonProjectUIConstants {
}
