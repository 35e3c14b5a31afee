package com.ti.ccstudio.project.ui.internal;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Static access to the plug-in's own preferences (instance scope of the plug-in's preference
 * store), for UI state that is remembered across sessions.
 */
public final class ProjectUIPreferences
{
    private ProjectUIPreferences()
    {
        // Static access only
    }

    /**
     * @return the stored value, or null if the preference is not set.
     */
    public static String get(String key)
    {
        IPreferenceStore store = ProjectUIPlugin.getDefault().getPreferenceStore();
        if (!store.contains(key) || store.isDefault(key))
        {
            return null;
        }
        return store.getString(key);
    }

    /**
     * Stores the value; null removes the preference.
     */
    public static void set(String key, String value)
    {
        IPreferenceStore store = ProjectUIPlugin.getDefault().getPreferenceStore();
        if (value == null)
        {
            store.setToDefault(key);
        }
        else
        {
            store.setValue(key, value);
        }

        if (store.needsSaving() && (store instanceof IPersistentPreferenceStore))
        {
            try
            {
                ((IPersistentPreferenceStore) store).save();
            }
            catch (IOException e)
            {
                ProjectUIPlugin.log(e);
            }
        }
    }
}
