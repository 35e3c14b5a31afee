package com.ti.ccstudio.project.ui.internal.properties.temp;

/**
 * A field editor of an enumerated build option whose tooltip (the option's description) can be
 * set after the editor was created.
 */
public interface IEnumeratedOption {

    /**
     * Shows the text as the tooltip of the editor's controls.
     */
    void setToolTip(String tooltip);

    /**
     * @return the tooltip set through {@link #setToolTip(String)}, or null
     */
    String getToolTipText();
}
