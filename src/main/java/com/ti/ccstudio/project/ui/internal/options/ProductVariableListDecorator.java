/*
 * Draws a small label icon after each visible list entry that contains a "${" variable reference,
 * records where each icon was drawn, and shows a tooltip while the mouse is over one. The
 * constructor registers paint, mouse, scroll, selection and dispose listeners on the list. Each
 * paint rebuilds the rectangle-to-entry map, mouse moves look that map up to create, keep or drop
 * the single tooltip, and selection, scrolling and clicks only request a redraw so the map matches
 * what is on screen. The tooltip works out whether the variable comes from a product in the
 * configuration settings or from a project whose products are inherited, lists the expanded
 * values, and on click opens the matching properties page.
 */
package com.ti.ccstudio.project.ui.internal.options;

import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.internal.build.CTIConfigurationBuildMacroSupplier;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.properties.CTIToolTip;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Decorates list controls containing variable-based entries with product
 * contribution information.
 */
public class ProductVariableListDecorator
{
    
    /**
     * Icon drawn after each variable entry; its image data width and height also give the size of
     * each hover rectangle stored in labels.
     */
    private final static Image IMG_LABEL = ProjectUIImages.getImage("icons/obj16/clabel_obj.gif"); //$NON-NLS-1$
    
    private final List list;
    private final IOption option;
    private final IHoldsOptions optionHolder;
    private final PropertyPage page;
    /**
     * Maps each painted label's rectangle, in list coordinates, to the unquoted entry text. It is
     * cleared and refilled on every paint and iterated in paint order, so when rectangles overlap
     * the first one painted wins the hover test.
     */
    private final Map<Rectangle, String> labels = new LinkedHashMap<Rectangle, String>();
    
    /**
     * The tooltip currently attached, or null; createToolTip and destroyToolTip keep at most one
     * alive at a time.
     */
    private XToolTip tooltip;
    
    /**
     * The customized implementation of the tool tip displaying extra information
     * and handling hyperlink clicks.
     */
    private class XToolTip extends CTIToolTip
    {
        
        /** The label which this tooltip is registered for. */
        private final Rectangle label;
        
        /**
         * Constructor. Determines at instantiation time if the value for which
         * this tooltip is displayed is contributed by a product or inherited
         * from another project.
         */
        public XToolTip(List list, IOption option, IHoldsOptions optionHolder, Rectangle label, String valueEntry)
        {
            super(list);
            this.label = label;
            // Only a tool yields a configuration; for any other holder both lookups below get null
            // and return null, so the tooltip then has no title and no click handler.
            final IConfiguration configuration = optionHolder instanceof ITool ? CTIProjectCoreUtils.getConfiguration((ITool) optionHolder) : null;
            
            final IProject inheritedProductsSource = findInheritedProductsSource(configuration);
            final ProductReference contributingProduct = findContributingProduct(valueEntry, configuration);
            // A contributing product takes priority over inheritance; the inherited case is used
            // only when the entry also contains an inherited-value macro reference.
            if (contributingProduct != null)
            {
                setTitle(NLS.bind(CommonProjectCoreMessages.productVariableListDecorator_contributedByProduct, contributingProduct.toDisplayString()));
                // Clicking switches the current container to the products tab of the general
                // properties page; the cast requires the page's container to be a workbench
                // preference container.
                setClickHandler(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((IWorkbenchPreferenceContainer) page.getContainer()).openPage("com.ti.ccstudio.project.ui.properties.general", "PRODUCTS"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                });
            }
            else if (inheritedProductsSource != null && CTIConfigurationBuildMacroSupplier.hasInheritedValueMacroReference(valueEntry))
            {
                setTitle(NLS.bind(CommonProjectCoreMessages.productVariableListDecorator_inheritedFromProject, inheritedProductsSource.getName()));
                // Clicking first closes the current properties dialog, then opens the properties
                // dialog of the project the products are inherited from.
                setClickHandler(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((PreferenceDialog) page.getContainer()).close();
                        ProjectUIUtils.openPropertiesDialog(inheritedProductsSource, null, null);
                    }
                });
            }
            
            Image itemImage = getValueImage(option);
            java.util.List<String> value = Collections.singletonList(valueEntry);
            // The single entry is expanded through its macros and may become several values or
            // none; an empty result shows a "none" message with no icon.
            value = CTIProjectCoreUtils.expandMacros(value, option, optionHolder);
            if (value.isEmpty())
            {
                value = Collections.singletonList(CommonProjectCoreMessages.productVariableListDecorator_none);
                itemImage = null;
            }
            // The LinkedHashMap keeps the expansion order and collapses duplicate expanded values
            // into a single row.
            Map<String, Image> tooltipItems = new LinkedHashMap<String, Image>();
            for (String item : value)
                tooltipItems.put(item, itemImage);
            setItems(tooltipItems);
            // Places the tooltip at the right edge of the label icon, level with its top.
            setLocation(new Point(label.x + label.width, label.y));
        }
        
    }
    
    /**
     * Tries to attach this decorator to the given list.
     */
    public static void decorate(List list, IOption option, IHoldsOptions optionHolder, PropertyPage page)
    {
        // The instance is not kept by the caller; it stays reachable through the listeners it
        // registers on the list and lives as long as the list does.
        new ProductVariableListDecorator(list, option, optionHolder, page);
    }
    
    /**
     * Constructor.
     */
    public ProductVariableListDecorator(List list, IOption option, IHoldsOptions optionHolder, PropertyPage page)
    {
        this.list = list;
        this.option = option;
        this.optionHolder = optionHolder;
        this.page = page;
        
        // Every repaint redraws the icons and recomputes the hover rectangles in labels.
        list.addPaintListener(new PaintListener()
        {
            @Override
            public void paintControl(PaintEvent e)
            {
                handlePaintEvent(e);
            }
        });
        list.addMouseMoveListener(new MouseMoveListener()
        {
            @Override
            public void mouseMove(MouseEvent e)
            {
                handleMouseMoveEvent(e);
            }
        });
        list.addMouseTrackListener(new MouseTrackAdapter()
        {
            @Override
            public void mouseExit(MouseEvent e)
            {
                handleMouseExitEvent(e);
            }
        });
        // Disposing the list also disposes any tooltip still open.
        list.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                dispose();
            }
        });
        // Selection, scrolling and clicks can change which rows are visible or how they are drawn,
        // so each forces a repaint; without it the stored rectangles could point at rows that have
        // moved.
        list.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                ProductVariableListDecorator.this.list.redraw();
            }
        });
        list.getVerticalBar().addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                ProductVariableListDecorator.this.list.redraw();
            }
        });
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent e)
            {
                ProductVariableListDecorator.this.list.redraw();
            }
        });
        
    }
    
    private void dispose()
    {
        destroyToolTip();
    }
    
    /**
     * Records and paints a label for each entry containing a variable.
     */
    private void handlePaintEvent(PaintEvent e)
    {
        GC gc = e.gc;
        labels.clear();
        
        int imgWidth = IMG_LABEL.getImageData().width;
        int imgHeight = IMG_LABEL.getImageData().height;
        
        int i_top = list.getTopIndex();
        // Number of fully visible rows is the client height divided by the item height, e.g.
        // height 100 and item height 18 gives 5 rows from the top index; a partly visible last row
        // is dropped by the integer division, and the loop also stops at the item count.
        int i_btm = i_top + list.getClientArea().height / list.getItemHeight();
        for (int i = i_top; i < i_btm && i < list.getItemCount(); i++)
        {
            String s = list.getItem(i);
            if (s.contains("${")) //$NON-NLS-1$
            {
                Point p = gc.stringExtent(s);
                // The icon sits 5 pixels after the text width measured with the event's GC and is
                // centred in its row; e.g. text height 16, icon height 16, third visible row with
                // item height 18 gives y = 0 + 2 * 18 = 36.
                Rectangle r = new Rectangle(p.x + 5, (p.y - imgHeight) / 2 + (i - i_top) * list.getItemHeight(), imgWidth, imgHeight);
                
                gc.drawImage(IMG_LABEL, r.x, r.y);
                // The unquoted text stored here is what the tooltip later resolves and expands.
                labels.put(r, CTIProjectCoreUtils.unquote(s));
            }
        }
    }
    
    /**
     * Shows the tooltip while the mouse hovers over one of the painted labels
     * and removes it otherwise.
     */
    private void handleMouseMoveEvent(MouseEvent e)
    {
        // When the tooltip reports that it should capture this event, the move is ignored, so the
        // current tooltip is neither replaced nor removed.
        if (tooltip != null && tooltip.shouldCaptureMouseEvent(e))
            return;
        
        boolean showToolTip = false;
        for (Map.Entry<Rectangle, String> me : labels.entrySet())
        {
            Rectangle label = me.getKey();
            String valueEntry = me.getValue();
            if (label.contains(e.x, e.y))
            {
                // createToolTip keeps the existing tooltip when it already belongs to this
                // rectangle, so moving within one label does not rebuild it.
                createToolTip(label, valueEntry);
                showToolTip = true;
                break;
            }
        }
        // show is called on every move over a label; a move over no label disposes any existing
        // tooltip.
        if (tooltip != null)
        {
            if (showToolTip)
                tooltip.show();
            else
                destroyToolTip();
        }
    }
    
    /**
     * Leaving the list removes the tooltip unless the tooltip claims the exit event.
     */
    private void handleMouseExitEvent(MouseEvent e)
    {
        if (tooltip != null && tooltip.shouldCaptureMouseEvent(e))
            return;
        destroyToolTip();
    }
    
    private void createToolTip(Rectangle label, String valueEntry)
    {
        if (tooltip != null)
        {
            // Rectangle equality compares coordinates, so a label recreated by a later paint at
            // the same place still matches and the tooltip is not rebuilt.
            if (tooltip.label.equals(label))
                return;
            destroyToolTip();
        }
        
        tooltip = new XToolTip(list, option, optionHolder, label, valueEntry);
    }
    
    private void destroyToolTip()
    {
        if (tooltip != null)
        {
            // The tooltip is disposed before the field is cleared so no widget is left orphaned.
            tooltip.dispose();
            tooltip = null;
        }
    }
    
    /**
     * Tries to determine the product contributing the given variable to this
     * option or its configuration. Returns <code>null</code> if cannot be
     * determined.
     */
    private static ProductReference findContributingProduct(String valueEntry, IConfiguration configuration)
    {
        // Check if the value is from a product
        if (configuration != null)
        {
            final AConfigurationSettings settings = CTIProjectCoreUtils.getConfigurationSettings(configuration);
            
            // Only the first "${...}" in the entry is examined, e.g. "${FOO_ROOT}/include" gives
            // the variable FOO_ROOT. Without "${" indexOf returns -1 and i_start becomes 1, which
            // the test below rejects; an empty "${}" gives i_start equal to i_end and is rejected
            // too.
            int i_start = valueEntry.indexOf("${") + 2; //$NON-NLS-1$
            int i_end = valueEntry.indexOf('}', i_start);
            if (i_start > 1 && i_start < i_end)
            {
                String variable = valueEntry.substring(i_start, i_end);
                String variableRef = CTIProjectCoreUtils.createMacroRef(variable);
                // Products are checked in settings order and the first match wins. A resolved
                // product is matched by the bare variable name among its contributed macros; an
                // unresolved one is matched by the full macro reference among the imports recorded
                // under its type id.
                for (ProductReference productReference : settings.getProducts())
                {
                    // check which contributed macro is referenced
                    IProduct product = productReference.getProduct();
                    if (product != null)
                    {
                        if (product.getContributedMacroNames().contains(variable))
                            return productReference;
                    }
                    else
                    {
                        // check the imported macros of the missing product
                        Map<String, Set<String>> productMacroImports = settings.getProductMacroImports();
                        Set<String> productImports = productMacroImports.get(productReference.typeId);
                        if (productImports != null && productImports.contains(variableRef))
                            return productReference;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Tries to determine if the contributed product settings are inherited from
     * another project. Returns the project or <code>null</code> if cannot be
     * determined.
     */
    private static IProject findInheritedProductsSource(IConfiguration configuration)
    {
        if (configuration != null)
        {
            // Check if the value is from an inherited product
            AConfigurationSettings settings = CTIProjectCoreUtils.getConfigurationSettings(configuration);
            // The source is a configuration; the project returned is the one owning that
            // configuration.
            IConfiguration inheritedProductsSource = settings.getInheritedProductsSource();
            if (inheritedProductsSource != null)
                return inheritedProductsSource.getOwner().getProject();
        }
        return null;
    }
    
    /**
     * Returns the image displayed next to the entry by the parent list control.
     */
    private static Image getValueImage(IOption option)
    {
        // Determine the image to display
        Image img = null;
        try
        {
            // The browse type picks a folder or file icon first, then the value type overrides it
            // for include paths, library paths, libraries and preprocessor symbols. Any other
            // option gets null, and a BuildException leaves whatever image was chosen before it.
            if (option.getBrowseType() == IOption.BROWSE_DIR)
                img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
            else if (option.getBrowseType() == IOption.BROWSE_FILE)
                img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
            if (option.getValueType() == IOption.INCLUDE_PATH)
                img = ProjectUIImages.getImage("icons/obj16/hfolder_obj.gif"); //$NON-NLS-1$
            else if (option.getValueType() == IOption.LIBRARY_PATHS)
                img = ProjectUIImages.getImage("icons/obj16/libfolder_obj.gif"); //$NON-NLS-1$
            else if (option.getValueType() == IOption.LIBRARIES || option.getValueType() == IOption.LIBRARY_FILES)
                img = CommonProjectUIImages.getImage("icons/obj16/library.gif"); //$NON-NLS-1$
            else if (option.getValueType() == IOption.PREPROCESSOR_SYMBOLS)
                img = ProjectUIImages.getImage("icons/obj16/define_obj.gif"); //$NON-NLS-1$
        }
        catch (BuildException e)
        {
        }
        return img;
    }
    
}
