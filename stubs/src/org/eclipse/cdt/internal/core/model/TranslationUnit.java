// Stand-in for CDT's translation unit: a C/C++/assembly file of a C project, or (subclass) a file outside
// the workspace.
package org.eclipse.cdt.internal.core.model;

import java.net.URI;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

public class TranslationUnit extends CElement implements ITranslationUnit {
  public static final String C_SOURCE = "org.eclipse.cdt.core.cSource";
  public static final String C_HEADER = "org.eclipse.cdt.core.cHeader";
  public static final String CXX_SOURCE = "org.eclipse.cdt.core.cxxSource";
  public static final String CXX_HEADER = "org.eclipse.cdt.core.cxxHeader";
  public static final String ASM_SOURCE = "org.eclipse.cdt.core.asmSource";
  private static final String[] TYPES = { C_SOURCE, C_HEADER, CXX_SOURCE, CXX_HEADER, ASM_SOURCE };

  private final IFile file;
  private final IPath location;
  private final String contentTypeId;

  public TranslationUnit(ICElement parent, IFile file, String contentTypeId) {
    super(parent);
    this.file = file;
    this.location = file.getLocation();
    this.contentTypeId = contentTypeId;
  }

  protected TranslationUnit(ICElement parent, IPath location, String contentTypeId) {
    super(parent);
    this.file = null;
    this.location = location;
    this.contentTypeId = contentTypeId != null ? contentTypeId : contentTypeOf(location.lastSegment());
  }

  /** The CDT content type id of a file name (or a type derived from one of them), or null. */
  public static String contentTypeOf(String fileName) {
    if (fileName == null) {
      return null;
    }
    IContentType ct = Platform.getContentTypeManager().findContentTypeFor(fileName);
    for (IContentType t = ct; t != null; t = t.getBaseType()) {
      for (String id : TYPES) {
        if (id.equals(t.getId())) {
          return id;
        }
      }
    }
    return null;
  }

  @Override
  public int getElementType() {
    return C_UNIT;
  }

  @Override
  public String getElementName() {
    return file != null ? file.getName() : location.lastSegment();
  }

  @Override
  public ICProject getCProject() {
    ICElement p = getParent();
    return p == null ? null : p.getCProject();
  }

  @Override
  public IFile getFile() {
    return file;
  }

  @Override
  public IResource getResource() {
    return file;
  }

  @Override
  public IPath getPath() {
    return file != null ? file.getFullPath() : location;
  }

  @Override
  public IPath getLocation() {
    return location;
  }

  @Override
  public URI getLocationURI() {
    if (file != null) {
      return file.getLocationURI();
    }
    return location == null ? null : URIUtil.toURI(location);
  }

  @Override
  public boolean exists() {
    return file != null ? file.exists() : location != null && location.toFile().isFile();
  }

  @Override
  public String getContentTypeId() {
    return contentTypeId;
  }

  @Override
  public boolean isHeaderUnit() {
    return C_HEADER.equals(contentTypeId) || CXX_HEADER.equals(contentTypeId);
  }

  @Override
  public boolean isSourceUnit() {
    return contentTypeId != null && !isHeaderUnit();
  }

  @Override
  protected String getSharedImageName() {
    return sharedFileImage();
  }
}
