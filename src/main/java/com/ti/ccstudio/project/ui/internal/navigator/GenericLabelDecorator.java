/*
 * Adds a text suffix to workspace resources from a decorations.xml file in a project's build
 * directory. scheduleUpdateJob runs collectDecorations in a background job, which parses the file
 * into a map from project-relative path to label, stores it in a shared per-project index, then
 * asks the decorator manager on the UI thread to redraw. decorate only reads that index. A session
 * property on the project holds the file's last-modified time so an unchanged file is not parsed
 * again. While collection is under way, or after it fails, the project's resources get no suffix.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.PlatformUI;

public class GenericLabelDecorator extends LabelProvider implements ILightweightLabelDecorator {

    /**
     * The update call in scheduleUpdateJob uses this id to reach this decorator.
     */
    public static final String ID = "com.ti.ccstudio.project.ui.GenericLabelDecorator";

    /**
     * A session property is not saved across workbench restarts, so the first collection after a
     * restart always parses the file.
     */
    private static final QualifiedName PROP__DECORATIONS_FILE_TIMESTAMP = new QualifiedName(
            "com.ti.ccstudio.project.ui", "DECORATIONS_FILE_TIMESTAMP");

    private static final String DECORATIONS_FILE_NAME = "decorations.xml";

    private static final String ELEM__DECORATION = "decoration";
    private static final String ATTR__RESOURCE = "resource";
    private static final String ATTR__LABEL = "label";

    /**
     * Created lazily, and under the class lock, by getXmlFactory.
     */
    private static XMLInputFactory xmlFactory;

    /** Filled by the update jobs of several projects at once and read by the UI thread. */
    private static final Map<IProject, Map<IPath, String>> decorationIndex =
            Collections.synchronizedMap(new HashMap<IProject, Map<IPath, String>>());

    @Override
    public void decorate(Object element, IDecoration decoration) {
        // Only IResource elements can be decorated; others are left unchanged.
        if (!(element instanceof IResource)) {
            return;
        }

        IResource resource = (IResource) element;
        IProject project = resource.getProject();

        Map<IPath, String> projectDecorations = decorationIndex.get(project);
        if (projectDecorations == null) {
            // Decorations not collected yet.
            return;
        }

        // Keys include the build folder: with build folder Debug and a resource attribute gen/a.c,
        // the file at Debug/gen/a.c in the project gets the suffix.
        String decorationString = projectDecorations.get(resource.getProjectRelativePath());
        if (decorationString != null) {
            decoration.addSuffix(MessageFormat.format(" {0}", decorationString));
        }
    }

    /**
     * Any caller may schedule this; jobs for different projects can run at once, which is why the
     * index is synchronized.
     */
    public static void scheduleUpdateJob(final IProject project) {
        Job j = new Job(ProjectUIMessages.task_collectingDecorations) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Runs on the job's worker thread, so reading and parsing the file stay off the UI
                // thread.
                collectDecorations(project);
                // Refresh the decorations on the UI thread.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        PlatformUI.getWorkbench().getDecoratorManager().update(ID);
                    }
                });
                return Status.OK_STATUS;
            }
        };
        // As a system job it does not show in the progress views.
        j.setSystem(true);
        j.schedule();
    }

    static void collectDecorations(IProject project) {
        // Null and non-CCS projects never get an index entry.
        if (project == null || !ProjectCoreUtils.isCCSProject(project)) {
            return;
        }

        File decorationsFile = getDecorationsFile(project);

        // A missing file clears both the index and the timestamp, so a file created later is
        // parsed.
        if (decorationsFile == null) {
            decorationIndex.remove(project);
            setDecorationsFileTimestampProperty(project, null);
            return;
        }

        Long newTimestamp = decorationsFile.lastModified();
        Long lastTimestamp = getDecorationsFileTimestampProperty(project);

        // With a stored time of 1000 and a file still at 1000 nothing is done; once the file is
        // rewritten at 2000 it is parsed again.
        if (lastTimestamp != null && lastTimestamp.equals(newTimestamp)) {
            // Already collected the decorations.
            return;
        }

        // Clear the current decorations for this project until the new ones are collected.
        decorationIndex.remove(project);
        // Clearing the timestamp first means that if parsing fails, the next call tries again
        // instead of treating the file as done.
        setDecorationsFileTimestampProperty(project, null);

        BufferedInputStream in = null;
        XMLEventReader xmlReader = null;
        try {
            in = new BufferedInputStream(new FileInputStream(decorationsFile));
            xmlReader = getXmlFactory().createXMLEventReader(in);
            // The new map is filled privately and stored whole, so decorate never sees a
            // half-built map.
            Map<IPath, String> projectDecorations = new HashMap<IPath, String>();
            IPath buildFolderPath =
                    CTIProjectCoreUtils.getBuildFolder(project).getProjectRelativePath();
            while (xmlReader.hasNext()) {
                XMLEvent e = xmlReader.nextEvent();
                if (e.isStartElement()) {
                    StartElement se = e.asStartElement();
                    // Only the local name is checked, so decoration elements match in any
                    // namespace and at any depth.
                    if (ELEM__DECORATION.equals(se.getName().getLocalPart())) {
                        IPath resourcePath =
                                buildFolderPath.append(se.getAttributeByName(QName.valueOf(ATTR__RESOURCE)).getValue());
                        String decorationString =
                                se.getAttributeByName(QName.valueOf(ATTR__LABEL)).getValue();
                        // If a resource is listed twice, the later label replaces the earlier one.
                        projectDecorations.put(resourcePath, decorationString);
                    }
                }
            }
            decorationIndex.put(project, projectDecorations);
            // The timestamp is stored only after a full parse, paired with the index entry just
            // put.
            setDecorationsFileTimestampProperty(project, newTimestamp);
        } catch (Exception e) {
            // If we fail here, then we simply won't have any decorations for the project.
        } finally {
            // Closing an XMLEventReader does not close its input stream, so the reader and the
            // stream are closed one after the other.
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {
                    // Nothing more to do here.
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more to do here.
                }
            }
        }
    }

    /**
     * Synchronized so that jobs running at once build only one factory.
     */
    private synchronized static XMLInputFactory getXmlFactory() {
        if (xmlFactory == null) {
            xmlFactory = XMLInputFactory.newInstance();
            // Do not resolve DTDs or external entities
            xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        }
        return xmlFactory;
    }

    /**
     * Null when the project has no build directory or decorations.xml there is not a regular file.
     */
    private static File getDecorationsFile(IProject project) {
        IPath buildLocation = CTIProjectCoreUtils.getBuildDirectory(project);
        if (buildLocation == null) {
            return null;
        }
        File decorationsFile = buildLocation.append(DECORATIONS_FILE_NAME).toFile();
        if (!decorationsFile.isFile()) {
            return null;
        }
        return decorationsFile;
    }

    /**
     * A null timestamp removes the property; errors such as a closed project are ignored, and the
     * file is parsed again later.
     */
    private static void setDecorationsFileTimestampProperty(IProject project, Long timestamp) {
        try {
            project.setSessionProperty(PROP__DECORATIONS_FILE_TIMESTAMP, timestamp);
        } catch(Exception e) {
            // Nothing to do here. Will just have to redo the decorations at some point.
        }
    }

    private static Long getDecorationsFileTimestampProperty(IProject project) {
        try {
            // Any failure gives null, which collectDecorations treats as never parsed.
            return (Long) project.getSessionProperty(PROP__DECORATIONS_FILE_TIMESTAMP);
        } catch (Exception e) {
            // Nothing we can do. Return null.
        }
        return null;
    }
}
