// Stand-in for CDT's file description.
package org.eclipse.cdt.core.settings.model;

public interface ICFileDescription extends ICResourceDescription {
}
