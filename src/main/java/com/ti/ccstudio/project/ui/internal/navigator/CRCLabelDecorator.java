/*
 * Adds a " [Checksum: 0x...]" suffix to a CCS project's executable in the navigator, using a CRC
 * value kept per build configuration as a persistent project property. scheduleUpdateJob runs a
 * background system job that calls update for each configuration and then asks the decorator
 * manager, on the UI thread, to redecorate. update streams the configuration's XML link info,
 * takes the crc_value text of the table whose name is CRC_TABLE_NAME, and stores it with the build
 * artifact's last-modified time, so later updates skip parsing while that time is unchanged.
 * decorate only reads the stored property and never parses anything.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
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

public class CRCLabelDecorator extends LabelProvider implements ILightweightLabelDecorator {
    public static final String ID = "com.ti.ccstudio.project.ui.CRCLabelDecorator";

    /**
     * The key embeds the configuration name, so each configuration of a project gets its own
     * property; two configurations with the same name would share one key.
     */
    private static QualifiedName PROP__CRC_VALUE(IConfiguration cfg) {
        return new QualifiedName("com.ti.ccstudio.project.ui", "CRC_VALUE:" + cfg.getName());
    }

    /**
     * Cached CRC text plus the artifact's lastModified value at the time it was read.
     */
    private static class CRCValueProperty {
        public final String value;
        public final long timestamp;

        public CRCValueProperty(String value, long timestamp) {
            // A missing CRC is kept as the string "null" so it survives serialize/deserialize, and
            // toDisplayString treats it as no value.
            this.value = value != null ? value : "null";
            this.timestamp = timestamp;
        }

        /**
         * Long.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x1a2b" gives 6699
         * and displays as "0x1A2B", while "255" displays as "0xFF"; text it cannot parse yields
         * null and no suffix.
         */
        public String toDisplayString() {
            if (value.equals("null")) {
                return null;
            }
            try {
                return "0x" + Long.toHexString(Long.decode(value)).toUpperCase();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * For example "0x1A2B@12345", or "null@12345" when no CRC was found.
         */
        public String serialize() {
            return value + '@' +  timestamp;
        }

        /**
         * Splits at the first '@'; a malformed timestamp makes parseLong throw, which
         * getCrcValueProperty turns into null.
         */
        public static CRCValueProperty deserialize(String s) {
            if (s == null) {
                return null;
            }

            int i_at = s.indexOf('@');
            if (i_at == -1) {
                return null;
            }

            return new CRCValueProperty(
                s.substring(0, i_at),
                Long.parseLong(s.substring(i_at + 1)));
        }
    }

    private static final String TAG__TABLE_LIST = "mem_crc_table_list";
    private static final String TAG__TABLE = "mem_crc_table";
    private static final String TAG__NAME = "name";
    private static final String TAG__CRC_VALUE = "crc_value";
    private static final String CRC_TABLE_NAME = "_ccs_flash_checksum";
    /**
     * Created lazily and shared through the synchronized getXmlFactory.
     */
    private static XMLInputFactory xmlFactory;

    @Override
    public void decorate(Object element, IDecoration decoration) {
        if (!(element instanceof IFile)) {
            return;
        }

        IFile file = (IFile)element;
        // Only files of the executable content type can be build artifacts worth decorating.
        if (!CommonCorePlugin.isFileOfContentType(file.getName(), "org.eclipse.cdt.managedbuilder.core.executableFile")) {
            return;
        }

        IProject project = file.getProject();

        // Let's only do this on CCS projects
        if (!ProjectCoreUtils.isCCSProject(project)) {
            return;
        }

        IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
        if (mProject == null) {
            return;
        }

        // Each configuration whose artifact location equals this file adds one suffix, so several
        // configurations sharing an artifact give several suffixes.
        for (IConfiguration configuration : mProject.getConfigurations()) {
            // Only the file that is a configuration's build artifact gets a suffix; a configuration
            // without an artifact location has none. decorate reads only the stored property and
            // never parses the link info.
            if (file.getLocation().equals(CTIProjectCoreUtils.getBuildArtifactLocation(configuration))) {
                CRCValueProperty property = getCrcValueProperty(project, configuration);
                if (property != null) {
                    String displayString = property.toDisplayString();
                    if (displayString != null) {
                        decoration.addSuffix(MessageFormat.format(" [Checksum: {0}]", displayString));
                    }
                }
            }
        }
    }

    public static void scheduleUpdateJob(final IProject project) {
        // The job runs off the UI thread; the decorator refresh is posted with asyncExec so it
        // runs on the display thread after every configuration has been updated.
        Job j = new Job(ProjectUIMessages.task_extractingCrcValue){
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
                if (mProject == null) {
                    return Status.OK_STATUS;
                }
                for (IConfiguration configuration : mProject.getConfigurations()) {
                    update(project, configuration);
                }
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        PlatformUI.getWorkbench().getDecoratorManager().update(ID);
                    }});
                return Status.OK_STATUS;
            }};
        // A system job is not shown in the progress views.
        j.setSystem(true);
        j.schedule();
    }

    /**
     * Recomputes and stores the CRC for one configuration; callers must expect file I/O, so it is
     * meant for the background job rather than the UI thread.
     */
    static void update(IProject project, IConfiguration configuration) {

        // make sure we're operating on a proper project
        if (project == null || !ProjectCoreUtils.isCCSProject(project)) {
            return;
        }

        // make sure build artifact exists
        IPath buildArtifactLocation = CTIProjectCoreUtils.getBuildArtifactLocation(configuration);
        // With no artifact to decorate, the stored value is removed so no stale checksum is shown.
        if (buildArtifactLocation == null || buildArtifactLocation.isEmpty()) {
            setCrcValueProperty(project, configuration, null);
            return;
        }
        File buildArtifactFile = buildArtifactLocation.toFile();
        if (!buildArtifactFile.isFile()) {
            setCrcValueProperty(project, configuration, null);
            return;
        }

        // if the build artifact timestamp hasn't changed...
        CRCValueProperty currentProperty = getCrcValueProperty(project, configuration);
        // A cached entry whose timestamp matches the artifact is reused, including a "null" entry,
        // so a link info without a CRC is not parsed again until the artifact is rebuilt.
        if (currentProperty != null &&
            currentProperty.timestamp == buildArtifactFile.lastModified()) {
            return;
        }

        // clear any old data before reading the link info again
        setCrcValueProperty(project, configuration, null);

        // retrieve xml link info
        IPath xmlLinkInfoPath = ProjectCoreUtils.getXMLLinkInfoPath(configuration);
        if (xmlLinkInfoPath == null || xmlLinkInfoPath.isEmpty()) {
            return;
        }
        File xmlLinkInfoFile = xmlLinkInfoPath.toFile();
        if (!xmlLinkInfoFile.isFile()) {
            return;
        }

        // extract CRC value
        String crcValue = null;
        BufferedInputStream in = null;
        XMLEventReader xmlReader = null;
        try {
            xmlReader = getXmlFactory().createXMLEventReader(
                in = new BufferedInputStream(new FileInputStream(xmlLinkInfoFile)));

            // The flags track the path mem_crc_table_list > mem_crc_table > name / crc_value; a
            // crc_value's text is taken only after a name whose text equals CRC_TABLE_NAME has
            // been seen.
            boolean inTableList = false;
            boolean inTable = false;
            boolean inTableName = false;
            boolean isTableNameValid = false;
            boolean inCrcValue = false;

            while (xmlReader.hasNext()) {
                XMLEvent e = xmlReader.nextEvent();
                if (e.isStartElement()) {
                    StartElement se = e.asStartElement();
                    if (!inTableList && TAG__TABLE_LIST.equals(se.getName().getLocalPart())) {
                        inTableList = true;
                    } else if (inTableList && !inTable && TAG__TABLE.equals(se.getName().getLocalPart())) {
                        inTable = true;
                    } else if (inTable && !inTableName && TAG__NAME.equals(se.getName().getLocalPart())) {
                        inTableName = true;
                    } else if (inTable && !inCrcValue && TAG__CRC_VALUE.equals(se.getName().getLocalPart())) {
                        inCrcValue = true;
                    }
                } else if (inTableList && e.isEndElement()) {
                    EndElement ee = e.asEndElement();
                    if (inCrcValue && TAG__CRC_VALUE.equals(ee.getName().getLocalPart())) {
                        inCrcValue = false;
                    } else if (inTableName && TAG__NAME.equals(ee.getName().getLocalPart())) {
                        inTableName = false;
                    } else if (inTable && TAG__TABLE.equals(ee.getName().getLocalPart())) {
                        inTable = false;
                    } else if (inTableList && TAG__TABLE_LIST.equals(ee.getName().getLocalPart())) {
                        inTableList = false;
                    }
                } else if (inTableName && e.isCharacters()) {
                    // The name must arrive as a single character event equal to CRC_TABLE_NAME for
                    // the match to count.
                    isTableNameValid = CRC_TABLE_NAME.equals(e.asCharacters().getData());
                } else if (inCrcValue && e.isCharacters() && isTableNameValid) {
                    crcValue = e.asCharacters().getData();
                }
                // Parsing stops at the first CRC found; later tables are ignored.
                if (crcValue != null) {
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }

        // Reached even after a parse error, so crcValue may be null and is then stored as "null"
        // with the current timestamp, which suppresses reparsing until the artifact changes.
        setCrcValueProperty(project, configuration, new CRCValueProperty(crcValue, buildArtifactFile.lastModified()));
    }

    /**
     * Synchronized because update can run on several job threads at once.
     */
    private static synchronized XMLInputFactory getXmlFactory() {
        if (xmlFactory == null) {
            xmlFactory = XMLInputFactory.newInstance();
            // do not resolve external entities
            xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        }
        return xmlFactory;
    }

    /**
     * A null property removes the stored value; write failures are ignored, so the decoration
     * simply keeps whatever was there.
     */
    private static void setCrcValueProperty(IProject project, IConfiguration configuration, CRCValueProperty property) {
        try {
            project.setPersistentProperty(PROP__CRC_VALUE(configuration),
                property != null ? property.serialize() : null);
        } catch (Exception e) {}
    }

    /**
     * Returns null when the property is unset, malformed or cannot be read.
     */
    private static CRCValueProperty getCrcValueProperty(IProject project, IConfiguration configuration) {
        try {
            return CRCValueProperty.deserialize(project.getPersistentProperty(PROP__CRC_VALUE(configuration)));
        } catch (Exception e) {}
        return null;
    }
}
