/*
 * Stand-in for the host's project nature (com.ti.ccstudio.core.ccsnature), which marks a project
 * as one of the host's kind. The builder is added by the managed-build model, not by the nature.
 */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.cdt.core.CProjectNature;

/** Like the C nature, it only marks the project. */
public class CCSProjectNature extends CProjectNature {
}
