package com.ti.ccstudio.project.ui.internal;

import com.ti.common.project.ui.internal.CommonProjectUIConstants;

/**
 * Contains the constants for both the Common Project UI, and CCS specific additions.
 */
@SuppressWarnings("nls")
public abstract class ProjectUIConstants extends CommonProjectUIConstants {
    /** SysConfig Editor ID */
    public static final String EDITOR_ID__SYS_CONFIG = "com.ti.ccstudio.project.ui.webcontent.SysConfigEditor";


    /* - - - Property Page ID's - - - */
    /** Project properties page IDs */
    public static final String PROPERTY_PAGE_ID__CCS_GENERAL = "com.ti.ccstudio.project.ui.properties.general";

    /** Project properties page ID */
    public static final String PROPERTY_PAGE_ID__CCS_BUILD = "com.ti.ccstudio.project.ui.properties.build";

    /** Project properties page ID */
    public static final String PROPERTY_PAGE_ID__CCS_DEBUG = "com.ti.ccstudio.debug.ui.project.debug.property";

    // ----------------------------------------------------------------------------------------
    // These ordinals define the order that the pages show up in the combo box in the pref window
    public static final String PROPERTY_PAGE_ORDINAL__CCS_GENERAL = "01";
    /**
     * Ordinals are two-digit strings so that text order matches numeric order. As text, "9" would
     * sort after "10", so keep two digits when adding one.
     */
    public static final String PROPERTY_PAGE_ORDINAL__CCS_BUILD = "02";

    /**
     * The gap after "02" leaves room for general pages ahead of the tool pages starting here.
     */
    public static final String PROPERTY_PAGE_ORDINAL__SYSCONFIG = "10";
    public static final String PROPERTY_PAGE_ORDINAL__OPTISHARE = "11";
    public static final String PROPERTY_PAGE_ORDINAL__OTHER_TOOL = "12";
    public static final String PROPERTY_PAGE_ORDINAL__COMPILER = "13";
    public static final String PROPERTY_PAGE_ORDINAL__LINKER = "14";
    public static final String PROPERTY_PAGE_ORDINAL__ARCHIVER = "15";
    public static final String PROPERTY_PAGE_ORDINAL__HEX = "16";

    /**
     * "99" keeps custom post-build after every other ordinal listed here.
     */
    public static final String PROPERTY_PAGE_ORDINAL__CUSTOM_POST_BUILD = "99";
}
