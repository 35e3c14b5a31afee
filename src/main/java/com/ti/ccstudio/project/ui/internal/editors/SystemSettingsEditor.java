package com.ti.ccstudio.project.ui.internal.editors;

import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettingsWriter;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.ui.forms.editors.AbstractFormEditor;
import com.ti.ccstudio.ui.forms.editors.XMLSourcePage;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Editor controller for editing the system project settings of a project.
 */
@SuppressWarnings("restriction")
public class SystemSettingsEditor extends AbstractFormEditor {
    /** The project associated with this editor */
    private IProject project;
    /** The system project settings in XML format */
    private IDocument document;
    /** The system project settings in DOM format */
    private Document xmlDocument;
    /** Editor for the XML of the system project settings */
    private XMLSourcePage editor;
    /** Index of the XML editor page in the page list */
    private int editorPageIndex;
    /** The current model */
    private SystemProjectSettings model;
    /** Build settings page */
    private SystemBuildSettingsPage buildSettingsPage;
    /** Project settings page */
    private SystemProjectSettingsPage projectSettingsPage;
    /** Refreshes the pages when the project's active configuration changes; removed on dispose */
    private AProjectStateAdapter stateListener;

    @Override
    public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
        super.init(site, editorInput);
        // The input must be a file editor input, or this cast fails.
        project = ((IFileEditorInput)editorInput).getFile().getProject();
        setPartName(editorInput.getName());
    }

    @Override
    protected void addPages() {
        try {
            // Both form pages must exist before the document listener is added, because
            // refreshContent, showError and hideError use them.
            addPage(projectSettingsPage = new SystemProjectSettingsPage(this));
            addPage(buildSettingsPage = new SystemBuildSettingsPage(this));

            editor = new XMLSourcePage(this, "SourcePage");
            editorPageIndex = addPage(editor, getEditorInput());
            setPageText(editorPageIndex, ProjectUIMessages.systemEditor_sourcePage_title);
            document = editor.getDocumentProvider().getDocument(getEditorInput());
            document.addDocumentListener(new IDocumentListener() {
                public void documentChanged(DocumentEvent e) {
                    refreshContent();
                }
                public void documentAboutToBeChanged(DocumentEvent e) {}
            });

            ProjectStateMonitor.INSTANCE.addListener(stateListener = new AProjectStateAdapter() {
                @Override
                public void onActiveConfigurationChanged(ICProjectDescription project,
                    ICConfigurationDescription newActiveConfiguration,
                    ICConfigurationDescription previousActiveConfiguration) throws CoreException {

                    // The monitor reports changes for every project, and only this editor's
                    // project causes a refresh.
                    if (project.getProject().equals(SystemSettingsEditor.this.project)) {
                        refreshContent();
                    }
                };
            });
        } catch (PartInitException e) {
            ProjectUIPlugin.log(e);
        }
    }

    @Override
    public void dispose() {
        ProjectStateMonitor.INSTANCE.removeListener(stateListener);
        super.dispose();
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        // Every page switch reparses the text, so the form pages show edits made on the source
        // page.
        refreshContent();
    }

    /**
     * Parses the XML document and generates a model for consumption by the editor
     * pages.
     */
    private void refreshContent() {
        // Redraw stays off while both pages refresh, and the finally turns it back on even after
        // an error.
        getContainer().setRedraw(false);
        hideError();
        try {
            // this will force the Document object to recreate
            xmlDocument = null;
            // If loading throws, the catch shows the error in both form pages, and model keeps its
            // previous value.
            model = SystemProjectSettings.loadSystemProjectSettings(project, document.get());
            projectSettingsPage.refresh(model);
            buildSettingsPage.refresh(model);
         } catch (Exception x) {
            showError(x);
        } finally {
            getContainer().setRedraw(true);
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Only the source page is saved. The form pages write their changes into its document, so
        // that document holds all edits.
        getEditor(editorPageIndex).doSave(monitor);
        hideError();
    }

    @Override
    public void doSaveAs() {}

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Returns the project associated with this editor.
     */
    public IProject getProject() {
        return project;
    }

    /**
     * Returns the model of the editor.
     */
    public SystemProjectSettings getModel() {
        return model;
    }

    /**
     * Returns the current XML document as a {@link org.w3c.dom.Document} object.
     */
    private Document getXMLDocument() throws Exception {
        if (xmlDocument == null) {
            String documentText = document.get();
            if (documentText.isEmpty()) {
                // An empty file gets a bare system root so the writer has an element to edit.
                // Setting the text fires the document listener, which clears xmlDocument before
                // the parse below fills it again.
                document.set(documentText = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                    + "<system/>");
            }

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // The parsed tree is cached until the next refreshContent, and every writer call edits
            // this cached tree.
            xmlDocument = docBuilder.parse(new InputSource(new StringReader(documentText)));
        }
        return xmlDocument;
    }

    /**
     * Wrapper method for 'mapCore' expected by the UI editor pages.
     */
    public void mapCore(boolean useContexts, String id, String projectName, String buildConfiguration) {
        try {
            // Each wrapper edits the cached tree, writes it back into the text with serialize, and
            // reports a failure in the pages instead of throwing.
            SystemProjectSettingsWriter.mapCore(
                useContexts, id, projectName, buildConfiguration, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /**
     * Wrapper method for 'unmapCore' expected by the UI editor pages.
     */
    public void unmapCore(boolean useContexts, String id) {
        try {
            SystemProjectSettingsWriter.unmapCore(useContexts, id, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /**
     * Wrapper method for 'addProjectConfiguration' expected by the UI editor pages.
     */
    public void addProjectConfiguration(String projectName, String buildConfiguration) {
        try {
            SystemProjectSettingsWriter.addProjectConfiguration(projectName, buildConfiguration, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /**
     * Wrapper method for 'modifyProjectConfiguration' expected by the UI editor pages.
     */
    public void modifyProjectConfiguration(String id, String projectName, String buildConfiguration) {
        try {
            SystemProjectSettingsWriter.modifyProjectConfiguration(id, projectName, buildConfiguration, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /**
     * Wrapper method for 'deleteProjectConfiguration' expected by the UI editor pages.
     */
    public void deleteProjectConfiguration(String id) {
        try {
            SystemProjectSettingsWriter.deleteProjectConfiguration(id, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /**
     * Wrapper method for 'bindVariable' expected by the UI editor pages.
     */
    public void bindVariable(String projectConfigurationId, String projectName, String buildConfiguration, String variableName, String variableValue) {
        try {
            SystemProjectSettingsWriter.bindVariable(projectConfigurationId, projectName, buildConfiguration, variableName, variableValue, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /** Wrapper method for 'setPreBuildSteps' expected by the UI editor pages. */
    public void setPreBuildSteps(List<String> steps) {
        try {
            SystemProjectSettingsWriter.setPreBuildSteps(steps, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /** Wrapper method for 'setPostBuildSteps' expected by the UI editor pages. */
    public void setPostBuildSteps(List<String> steps) {
        try {
            SystemProjectSettingsWriter.setPostBuildSteps(steps, getXMLDocument());
            serialize();
        } catch (Exception x) {
            showError(x);
        }
    }

    /**
     * Converts the XML {@link org.w3c.dom.Document} back into a form that can
     * be interpreted by the XML editor.
     */
    private void serialize() throws Exception {
        /* Incremental change */
        String currentContent_original = document.get();
        // We need to normalize the Windows \r\n result from the XML formatter to \n
        String newContent_original = SystemProjectSettingsWriter.serialize(getXMLDocument());
        // \R matches \r\n, \r and \n, so both texts are compared with \n line ends only.
        String currentContent = currentContent_original.replaceAll("\\R", "\n");
        String newContent = newContent_original.replaceAll("\\R", "\n");

        int startIndex, endIndexXml;
        int currentContentLength = currentContent.length();
        int newContentLength = newContent.length();

        // startIndex stops at the first differing character, or at the shorter length when one
        // text starts with the other.
        for (startIndex = 0; startIndex < Math.min(currentContentLength, newContentLength); ++startIndex) {
            if (currentContent.charAt(startIndex) != newContent.charAt(startIndex)) {
                break;
            }
        }

        // The texts are identical, so returning here avoids a document change and the refresh it
        // would trigger.
        if (startIndex == currentContentLength && startIndex == newContentLength) {
            // No change. Return!
            return;
        }

        // Check to see if the text was normalized. If it was, we have to do a full replace.
        if (!currentContent.equals(currentContent_original)) {
            // Offsets computed on the normalized text would not match a document that still holds
            // \r line ends, so the whole text is replaced instead.
            document.set(newContent);
        } else {
            int currentContentEndIndex = currentContentLength - 1;
            endIndexXml = newContentLength - 1;

            // Walks back from both ends to find the common suffix, never going below startIndex in
            // either text, so suffix and prefix never overlap. For current "<a>x</a>" and new
            // "<a>yz</a>", startIndex is 3. The loop stops with currentContentEndIndex 3 and
            // endIndexXml 4, and the replace swaps "x" for "yz".
            for (; currentContentEndIndex >= startIndex; --currentContentEndIndex) {
                // When the new text is shorter, this stops the suffix from reusing characters
                // already counted in the prefix. For current "abcbc" and new "abc", it breaks at
                // once and the replace removes "bc".
                if (endIndexXml < startIndex
                    || currentContent.charAt(currentContentEndIndex) != newContent.charAt(endIndexXml)) {
                    break;
                }
                --endIndexXml;
            }
            // Only the changed span is replaced, and the rest of the text stays as it was. The
            // change fires the document listener, so refreshContent drops the cached DOM and
            // rebuilds the model from the new text.
            document.replace(startIndex, currentContentEndIndex - startIndex + 1, newContent.substring(startIndex, endIndexXml + 1));
        }
    }

    /**
     * Shows an error in each of the page editors.
     */
    private void showError(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        projectSettingsPage.showError(stackTrace);
        buildSettingsPage.showError(stackTrace);
    }

    /**
     * Hides the current error message in all pages.
     */
    private void hideError() {
        projectSettingsPage.hideError();
        buildSettingsPage.hideError();
    }
}
