// Stand-in for CDT's managed-build model: build information of a single file.
package org.eclipse.cdt.managedbuilder.core;

public interface IFileInfo extends IResourceConfiguration {
}
