/*
 * Stand-in for the host's SysConfig editor (id com.ti.ccstudio.project.ui.webcontent.SysConfigEditor):
 * a plain text editor for SysConfig scripts (content type com.ti.common.core.sysConfigScript).
 */
package com.ti.ccstudio.ui.internal.editors;

import org.eclipse.ui.editors.text.TextEditor;

public class SysConfigEditor extends TextEditor {
}
