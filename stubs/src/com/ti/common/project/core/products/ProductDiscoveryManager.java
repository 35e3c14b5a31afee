/*
 * Stand-in for the host's product discovery, not available outside the host. Product types and
 * versions come from stubs/data/products.xml; a version counts as installed when its folder exists
 * in the stand-in's installation. Canonical instances.
 */
package com.ti.common.project.core.products;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;

import static com.ti.common.core.internal.CommonCorePlugin.attr;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import static com.ti.common.core.internal.CommonCorePlugin.listAttr;
import static com.ti.common.core.internal.CommonCorePlugin.text;

public final class ProductDiscoveryManager {

  public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

  /** The product data file, relative to the stand-in bundle's data folder. */
  public static final String DATA_FILE = "products.xml"; //$NON-NLS-1$

  /** The macro that stands for a product's folder in the data file. */
  private static final String PRODUCT_ROOT = "${PRODUCT_ROOT}"; //$NON-NLS-1$

  private static final class ProductType implements IProductType {
    final String id;
    final String name;
    final List<String> aliases;

    ProductType(String id, String name, List<String> aliases) {
      this.id = id;
      this.name = name;
      this.aliases = aliases;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private static final class Product implements IProduct {
    final ProductType type;
    final Version version;
    final IPath location;
    final Set<IPath> resourceLocations = new LinkedHashSet<>();
    final Map<String, String> macros = new LinkedHashMap<>();
    final List<String> includePaths = new ArrayList<>();
    final Set<ICommonTypes.DeviceFamily> families = EnumSet.noneOf(ICommonTypes.DeviceFamily.class);

    Product(ProductType type, Version version, IPath location) {
      this.type = type;
      this.version = version;
      this.location = location;
    }

    @Override
    public IProductType getType() {
      return type;
    }

    @Override
    public Version getVersion() {
      return version;
    }

    @Override
    public IPath getLocation() {
      return location;
    }

    @Override
    public Set<IPath> getResourceLocations() {
      return Collections.unmodifiableSet(resourceLocations);
    }

    @Override
    public Collection<String> getContributedMacroNames() {
      return Collections.unmodifiableSet(macros.keySet());
    }

    @Override
    public Map<String, String> getContributedMacros() {
      return Collections.unmodifiableMap(macros);
    }

    @Override
    public List<String> getIncludePaths() {
      return Collections.unmodifiableList(includePaths);
    }

    @Override
    public Set<ICommonTypes.DeviceFamily> getSupportedDeviceFamilies() {
      return Collections.unmodifiableSet(families);
    }

    @Override
    public String toDisplayString() {
      return type.name + ' ' + version.toDisplayString();
    }

    @Override
    public String toString() {
      return toDisplayString();
    }
  }

  private final CommonCorePlugin.DataXmlModel<Map<ProductType, List<IProduct>>> products =
      new CommonCorePlugin.DataXmlModel<>(DATA_FILE, LinkedHashMap::new, ProductDiscoveryManager::load, "the products"); //$NON-NLS-1$

  private ProductDiscoveryManager() {
  }

  /** All product types, in data order. */
  public Collection<IProductType> getProductTypes() {
    return new ArrayList<>(model().keySet());
  }

  /** The product type with this id or alias, or null. */
  public IProductType findProductType(String id) {
    for (ProductType t : model().keySet()) {
      if (t.id.equals(id) || t.aliases.contains(id)) {
        return t;
      }
    }
    return null;
  }

  /** The installed products of a type, highest version first. */
  public Set<IProduct> getProducts(IProductType type) {
    List<IProduct> list = model().get(type);
    return list == null ? Collections.<IProduct>emptySet() : new LinkedHashSet<>(list);
  }

  /** Stand-in extra: all installed products, by type, highest version first. */
  public List<IProduct> getProducts() {
    List<IProduct> result = new ArrayList<>();
    for (List<IProduct> l : model().values()) {
      result.addAll(l);
    }
    return result;
  }

  /** The installed product of a type and version, or null. */
  public IProduct getProduct(IProductType type, Version version) {
    for (IProduct p : getProducts(type)) {
      if (p.getVersion().equals(version)) {
        return p;
      }
    }
    return null;
  }

  /** The highest installed version of a type, or null if none is installed. */
  public Version getHighestAvailableVersion(IProductType type) {
    Set<IProduct> set = getProducts(type);
    return set.isEmpty() ? null : set.iterator().next().getVersion();
  }

  /** The installed product whose folder holds the bundle, or null. */
  public IProduct findOwnerProduct(Bundle bundle) {
    if (bundle == null) {
      return null;
    }
    File bundleFile;
    try {
      bundleFile = FileLocator.getBundleFile(bundle);
    } catch (IOException | RuntimeException e) {
      bundleFile = null;
    }
    if (bundleFile == null) {
      return null;
    }
    String bundlePath;
    try {
      bundlePath = bundleFile.getCanonicalPath();
    } catch (IOException e) {
      bundlePath = bundleFile.getAbsolutePath();
    }
    for (IProduct p : getProducts()) {
      if (bundlePath.startsWith(p.getLocation().toFile().getAbsolutePath() + File.separator)) {
        return p;
      }
    }
    return null;
  }

  private Map<ProductType, List<IProduct>> model() {
    return products.get();
  }

  private static void load(Element root, Map<ProductType, List<IProduct>> m) {
    IPath installation = CommonCorePlugin.getInstallLocation();
    for (Element t : children(root, "productType")) { //$NON-NLS-1$
      ProductType type = new ProductType(attr(t, "id"), attr(t, "name"), listAttr(t, "aliases")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      List<IProduct> installed = new ArrayList<>();
      for (Element p : children(t, "product")) { //$NON-NLS-1$
        IPath location = installation.append(attr(p, "folder")); //$NON-NLS-1$
        if (!location.toFile().isDirectory()) {
          continue;
        }
        Product product = new Product(type, new Version(attr(p, "version")), location); //$NON-NLS-1$
        String root2 = location.toString();
        for (Element x : children(p, "macro")) { //$NON-NLS-1$
          product.macros.put(attr(x, "name"), attr(x, "value").replace(PRODUCT_ROOT, root2)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (Element x : children(p, "includePath")) { //$NON-NLS-1$
          product.includePaths.add(text(x));
        }
        for (Element x : children(p, "resourceLocation")) { //$NON-NLS-1$
          product.resourceLocations.add(location.append(text(x)));
        }
        for (String f : listAttr(p, "deviceFamilies")) { //$NON-NLS-1$
          ICommonTypes.DeviceFamily family = ICommonTypes.DeviceFamily.fromString(f);
          if (family != null) {
            product.families.add(family);
          }
        }
        installed.add(product);
      }
      installed.sort((a, b) -> b.getVersion().compareTo(a.getVersion()));
      m.put(type, installed);
    }
  }
}
