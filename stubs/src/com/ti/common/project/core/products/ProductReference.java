/*
 * Stand-in for the host's reference from a build configuration to a product (type and requested
 * version), not available outside the host. Value-compared (type, version and whether it is
 * inherited); INHERITED is a marker for the place of the inherited products in a list.
 */
package com.ti.common.project.core.products;

import java.util.Objects;

import com.ti.common.project.core.Version;

public class ProductReference {

  /** Marks where a configuration's inherited products go in its list of products. */
  public static final ProductReference INHERITED = new ProductReference();

  /** The product type id as referenced (an alias is kept as written). */
  public final String typeId;
  /** The requested version; null when any version will do. */
  public final Version version;
  private final boolean inherited;

  private ProductReference() {
    this.typeId = null;
    this.version = null;
    this.inherited = true;
  }

  public ProductReference(IProduct product) {
    this(product.getType().getId(), product.getVersion(), false);
  }

  public ProductReference(String typeId, Version version) {
    this(typeId, version, false);
  }

  private ProductReference(String typeId, Version version, boolean inherited) {
    if (typeId == null) {
      throw new IllegalArgumentException();
    }
    this.typeId = typeId;
    this.version = version;
    this.inherited = inherited;
  }

  /** Stand-in extra: the same reference as one inherited from another configuration. */
  public ProductReference asInherited() {
    return this == INHERITED ? this : new ProductReference(typeId, version, true);
  }

  /** True for references inherited from another configuration (and for the INHERITED marker). */
  public boolean isInherited() {
    return inherited;
  }

  /** The referenced product type, or null if no installed product has this type. */
  public IProductType getType() {
    return typeId == null ? null : ProductDiscoveryManager.INSTANCE.findProductType(typeId);
  }

  /** The type id with aliases resolved to the type's own id. */
  public String getResolvedTypeId() {
    IProductType type = getType();
    return type != null ? type.getId() : typeId;
  }

  public String getProductTypeDisplayName() {
    IProductType type = getType();
    return type != null ? type.getName() : String.valueOf(typeId);
  }

  /**
   * The installed product used for this reference: the requested version if installed, else the
   * highest installed version of the type; null if none is installed.
   */
  public IProduct getProduct() {
    IProductType type = getType();
    if (type == null) {
      return null;
    }
    IProduct exact = version == null ? null : ProductDiscoveryManager.INSTANCE.getProduct(type, version);
    if (exact != null) {
      return exact;
    }
    for (IProduct p : ProductDiscoveryManager.INSTANCE.getProducts(type)) {
      return p; // highest first
    }
    return null;
  }

  /** An error text when no version of the product is installed, else null. */
  public String getError() {
    if (typeId == null) {
      return null;
    }
    if (getProduct() == null) {
      return getProductTypeDisplayName() + " is not installed" //$NON-NLS-1$
          + (version == null ? "." : " (version " + version.toDisplayString() + " is required)."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return null;
  }

  /** A warning text when only older versions than the requested one are installed, else null. */
  public String getWarning() {
    IProduct p = getProduct();
    if (p != null && version != null && p.getVersion().isOlderThan(version)) {
      return "Version " + version.toDisplayString() + " of " + getProductTypeDisplayName() //$NON-NLS-1$ //$NON-NLS-2$
          + " is not installed; the older version " + p.getVersion().toDisplayString() + " is used."; //$NON-NLS-1$ //$NON-NLS-2$
    }
    return null;
  }

  /** An information text when a newer version than the one used is installed, else null. */
  public String getInfo() {
    IProduct p = getProduct();
    IProductType type = getType();
    if (p != null) {
      Version highest = ProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(type);
      if (highest != null && highest.isNewerThan(p.getVersion())) {
        return "A newer version (" + highest.toDisplayString() + ") of " + getProductTypeDisplayName() + " is installed."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }
    return null;
  }

  /** Type name and requested version, e.g. "Sample RTOS Kernel 1.1.0". */
  public String toDisplayString() {
    if (this == INHERITED) {
      return "(inherited)"; //$NON-NLS-1$
    }
    return version == null ? getProductTypeDisplayName() : getProductTypeDisplayName() + ' ' + version.toDisplayString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProductReference) || this == INHERITED || o == INHERITED) {
      return false;
    }
    ProductReference r = (ProductReference) o;
    return inherited == r.inherited && getResolvedTypeId().equals(r.getResolvedTypeId())
        && Objects.equals(version, r.version);
  }

  @Override
  public int hashCode() {
    return this == INHERITED ? 0 : Objects.hash(getResolvedTypeId(), version, inherited);
  }

  /** "typeId@version" (the INHERITED marker gives "@inherited"). */
  @Override
  public String toString() {
    return this == INHERITED ? "@inherited" : typeId + '@' + (version == null ? "" : version.toString()); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
