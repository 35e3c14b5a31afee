/*
 * Stand-in for the host's product selection dialog: lists the discovered products, grouped by
 * product type with the newest version first, leaving out the types already referenced (except the
 * type of the reference being edited), and returns a reference to the chosen product version.
 */
package com.ti.common.project.ui.internal.dialogs;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Offers the discovered product types as a tree with their product versions as children, leaving
 * out types with no products and types whose id was already selected, except the type of the
 * reference being replaced. Only a version row can be chosen: OK stays disabled and okPressed
 * ignores a type row. On OK, getProduct returns a new reference to the chosen product.
 */
public class ProductSelectionDialog extends TitleAreaDialog {

  private final ProductReference current;

  /** The resolved type ids that may not be chosen again. */
  private final Set<String> excludedTypeIds = new HashSet<>();

  private TreeViewer viewer;

  private ProductReference product;

  /** Chooses a product to add; the types of the already selected products are not offered. */
  public ProductSelectionDialog(Shell parentShell, Set<ProductReference> alreadySelected) {
    this(parentShell, null, alreadySelected);
  }

  /** Chooses a product to replace {@code current}; its type stays on offer and it is preselected. */
  public ProductSelectionDialog(Shell parentShell, ProductReference current, Set<ProductReference> alreadySelected) {
    super(parentShell);
    this.current = current;
    if (alreadySelected != null) {
      for (ProductReference ref : alreadySelected) {
        if (ref != null && ref != ProductReference.INHERITED) {
          excludedTypeIds.add(ref.getResolvedTypeId());
        }
      }
    }
    if (current != null && current != ProductReference.INHERITED) {
      // Removing after adding keeps the current type on offer even when alreadySelected also holds
      // it.
      excludedTypeIds.remove(current.getResolvedTypeId());
    }
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  /** The chosen product version, or null when none was chosen. */
  public ProductReference getProduct() {
    return product;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(CommonProjectUIMessages.productSelectionDialog_title);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    setTitle(CommonProjectUIMessages.productSelectionDialog_title);
    setMessage(CommonProjectUIMessages.productSelectionDialog_message);

    viewer = new TreeViewer(area, SWT.BORDER | SWT.SINGLE);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = convertWidthInCharsToPixels(60);
    gd.heightHint = convertHeightInCharsToPixels(15);
    viewer.getControl().setLayoutData(gd);
    viewer.setContentProvider(new ProductContentProvider());
    viewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof IProductType) {
          return ((IProductType) element).getName();
        }
        if (element instanceof IProduct) {
          return ((IProduct) element).getVersion().toDisplayString();
        }
        return super.getText(element);
      }

      @Override
      public Image getImage(Object element) {
        return CommonProjectUIImages.getImage(element instanceof IProductType
            ? "icons/obj16/productType.gif" : "icons/obj16/product.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    });
    viewer.setInput(ProductDiscoveryManager.INSTANCE);
    viewer.addSelectionChangedListener(e -> updateOkButton());
    viewer.addDoubleClickListener(e -> {
      if (getSelectedProduct() != null) {
        okPressed();
      } else {
        Object element = viewer.getStructuredSelection().getFirstElement();
        if (element != null) {
          viewer.setExpandedState(element, !viewer.getExpandedState(element));
        }
      }
    });

    if (viewer.getTree().getItemCount() == 0) {
      setErrorMessage(CommonProjectUIMessages.productSelectionDialog_msg_noProducts);
    }
    // Preselects the current version; if that version is not installed, only its type is expanded
    // so another version can be picked.
    if (current != null && current != ProductReference.INHERITED) {
      IProduct currentProduct = current.getType() != null
          ? ProductDiscoveryManager.INSTANCE.getProduct(current.getType(), current.version) : null;
      if (currentProduct != null) {
        viewer.setSelection(new StructuredSelection(currentProduct), true);
      } else if (current.getType() != null) {
        viewer.setExpandedState(current.getType(), true);
      }
    }
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    updateOkButton();
  }

  @Override
  protected void okPressed() {
    IProduct selected = getSelectedProduct();
    if (selected == null) {
      return;
    }
    product = new ProductReference(selected);
    super.okPressed();
  }

  private IProduct getSelectedProduct() {
    Object element = viewer.getStructuredSelection().getFirstElement();
    return element instanceof IProduct ? (IProduct) element : null;
  }

  private void updateOkButton() {
    Button ok = getButton(IDialogConstants.OK_ID);
    boolean selected = getSelectedProduct() != null;
    if (ok != null) {
      ok.setEnabled(selected);
    }
    // With an empty tree, the no-products error set in createDialogArea stays shown.
    if (viewer.getTree().getItemCount() > 0) {
      setErrorMessage(null);
      setMessage(selected ? CommonProjectUIMessages.productSelectionDialog_message
          : CommonProjectUIMessages.productSelectionDialog_msg_selectVersion);
    }
  }

  /** Product types (that may be chosen and have installed versions), each with its products. */
  private final class ProductContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
      List<IProductType> types = new ArrayList<>();
      for (IProductType type : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
        if (!excludedTypeIds.contains(type.getId())
            && !ProductDiscoveryManager.INSTANCE.getProducts(type).isEmpty()) {
          types.add(type);
        }
      }
      return types.toArray();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof IProductType) {
        return ProductDiscoveryManager.INSTANCE.getProducts((IProductType) parentElement).toArray();
      }
      return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
      return element instanceof IProduct ? ((IProduct) element).getType() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
      return element instanceof IProductType;
    }
  }
}
