package com.ti.ccstudio.project.ui.internal.properties.temp;

import com.ti.ccstudio.project.ui.internal.options.IXCustomBuildOptionEditor;
import com.ti.ccstudio.project.ui.internal.options.ProductVariableListDecorator;
import com.ti.ccstudio.project.ui.internal.properties.XBuildOptionComboFieldEditor;
import com.ti.ccstudio.project.ui.internal.properties.XToolSettingsPrefStore;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractToolSettingUI;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The options of one option category of a build tool, one field editor per option: the custom
 * editors the build definitions name (the plug-in's choice-list, value and scale editors), a combo
 * with the option's tooltip for enumerated options, a path/value list with build variables for
 * list options, and the standard editors otherwise. Each editor's label is decorated with the
 * option's diagnostic (a deprecated value, or a value set implicitly by a command file or the
 * compiler's default).
 */
public class BuildOptionSettingsUI extends AbstractToolSettingUI {

    protected final IConfiguration configuration;

    protected final ITool tool;

    protected final IOptionCategory category;

    /** The property page the options are shown on (for the product decorations of lists). */
    private PropertyPage propertyPage;

    /** The editors with their store names, in the order shown. */
    private final Map<FieldEditor, String> editorNames = new LinkedHashMap<FieldEditor, String>();

    /** The control carrying each editor's diagnostic. */
    private final Map<FieldEditor, ControlDecoration> decorations = new LinkedHashMap<FieldEditor, ControlDecoration>();

    public BuildOptionSettingsUI(IConfiguration configuration, IResourceInfo info, ITool tool,
            IOptionCategory category) {
        super(info, tool, category);
        this.configuration = configuration;
        this.tool = tool;
        this.category = category;
    }

    /**
     * Sets the property page the options are shown on.
     */
    public void setPropertyPage(PropertyPage propertyPage) {
        this.propertyPage = propertyPage;
    }

    /**
     * The plug-in's store: it also knows the values that command files and the compiler's
     * defaults set implicitly.
     */
    @Override
    public ToolSettingsPrefStore getToolSettingsPrefStore() {
        return XToolSettingsPrefStore.getDefault();
    }

    @Override
    protected FieldEditor createFieldEditor(IOption option, String name, Composite parent) {
        FieldEditor editor = null;

        String editorId = option.getFieldEditorId();
        boolean hasCustomEditor = (editorId != null) && !editorId.isEmpty();
        int type = -1;
        try {
            type = option.getValueType();
        } catch (BuildException e) {
            // left to the standard editors
        }

        if (!hasCustomEditor && type == IOption.ENUMERATED) {
            String selected = null;
            try {
                selected = option.getEnumName(option.getStringValue());
            } catch (BuildException e) {
                // none selected: the first name is shown
            }
            XBuildOptionComboFieldEditor combo = new XBuildOptionComboFieldEditor(name, option.getName(),
                option.getApplicableValues(), selected, parent);
            combo.setToolTip(option.getToolTip());
            editor = combo;
        } else if (!hasCustomEditor && isListType(type)) {
            PathListFieldEditor list = new PathListFieldEditor(name, option.getName(), parent,
                option.getBrowseType(), configuration);
            if (option.getToolTip() != null) {
                list.getLabelControl(parent).setToolTipText(option.getToolTip());
            }
            if (propertyPage != null) {
                ProductVariableListDecorator.decorate(list.getListControl(parent), option, getHolder(name, option),
                    propertyPage);
            }
            editor = list;
        } else {
            editor = super.createFieldEditor(option, name, parent);
        }

        if (editor != null) {
            editorNames.put(editor, name);
            Control labelControl = getDecoratedControl(editor, parent);
            if (labelControl != null) {
                ControlDecoration decoration = new ControlDecoration(labelControl, SWT.LEFT | SWT.TOP);
                decoration.setShowHover(true);
                decoration.hide();
                decorations.put(editor, decoration);
            }
        }
        return editor;
    }

    private static boolean isListType(int type) {
        switch (type) {
            case IOption.STRING_LIST:
            case IOption.INCLUDE_PATH:
            case IOption.PREPROCESSOR_SYMBOLS:
            case IOption.LIBRARIES:
            case IOption.OBJECTS:
            case IOption.INCLUDE_FILES:
            case IOption.LIBRARY_PATHS:
            case IOption.LIBRARY_FILES:
            case IOption.MACRO_FILES:
                return true;
            default:
                return false;
        }
    }

    private IHoldsOptions getHolder(String name, IOption option) {
        Object[] holderAndOption = getToolSettingsPrefStore().getOption(name);
        if (holderAndOption != null) {
            return (IHoldsOptions) holderAndOption[0];
        }
        return option.getOptionHolder();
    }

    /**
     * @return the control that names the editor's option (a label, or the check box of a boolean
     *         or flag-mode editor)
     */
    private static Control getDecoratedControl(FieldEditor editor, Composite parent) {
        if (editor instanceof IXCustomBuildOptionEditor) {
            return ((IXCustomBuildOptionEditor) editor).getAdjustedLabelControl();
        }
        if (editor instanceof BooleanFieldEditor) {
            return ((BooleanFieldEditor) editor).getDescriptionControl(parent);
        }
        return editor.getLabelControl(parent);
    }

    @Override
    protected void createFieldEditors() {
        super.createFieldEditors();
        updateDiagnostics();
    }

    @Override
    protected void adjustGridLayout() {
        super.adjustGridLayout();
        GridLayout layout = (GridLayout) getFieldEditorParent().getLayout();
        // A page without options still lays out its other rows.
        if (layout.numColumns < 1) {
            layout.numColumns = 1;
        }
        // Room for the diagnostics left of the labels
        layout.marginLeft = FieldDecorationRegistry.getDefault().getMaximumDecorationWidth();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        if (FieldEditor.VALUE.equals(event.getProperty())) {
            // The value went into the option: the page's message and the editors' diagnostics
            // follow it.
            XToolSettingsPrefStore.getDefault().validateOptionSettings();
            updateDiagnostics();
        }
    }

    @Override
    public void setValues() {
        super.setValues();
        updateDiagnostics();
    }

    /**
     * Gives every option of the page its default value back and shows it.
     */
    public void restoreDefaults() {
        performDefaults();
        // Reloaded from the options: an editor showing its value twice (the scale) follows a load only.
        setValues();
    }

    /**
     * Decorates each editor with the most relevant diagnostic of its option: a deprecated value
     * (warning or error), else a value set implicitly (information).
     */
    protected void updateDiagnostics() {
        XToolSettingsPrefStore store = XToolSettingsPrefStore.getDefault();
        for (Map.Entry<FieldEditor, ControlDecoration> entry : decorations.entrySet()) {
            ControlDecoration decoration = entry.getValue();
            if (decoration.getControl() == null || decoration.getControl().isDisposed()) {
                continue;
            }

            IStatus status = null;
            Object[] holderAndOption = store.getOption(editorNames.get(entry.getKey()));
            if (holderAndOption != null) {
                IOption option = (IOption) holderAndOption[1];
                status = store.checkOptionDeprecation(option);
                if (status == null) {
                    status = store.checkOptionImplicitSetting(option);
                }
            }

            if (status == null || status.isOK()) {
                decoration.hide();
                continue;
            }

            String decorationId;
            switch (status.getSeverity()) {
                case IStatus.ERROR:
                    decorationId = FieldDecorationRegistry.DEC_ERROR;
                    break;
                case IStatus.WARNING:
                    decorationId = FieldDecorationRegistry.DEC_WARNING;
                    break;
                default:
                    decorationId = FieldDecorationRegistry.DEC_INFORMATION;
                    break;
            }
            FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
            decoration.setImage(fieldDecoration.getImage());
            decoration.setDescriptionText(status.getMessage());
            decoration.show();
        }
    }

    @Override
    public void dispose() {
        for (ControlDecoration decoration : decorations.values()) {
            decoration.dispose();
        }
        decorations.clear();
        editorNames.clear();
        super.dispose();
    }
}
