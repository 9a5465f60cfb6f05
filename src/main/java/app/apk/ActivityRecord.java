package app.apk;

import java.io.Serializable;

/**
 * The serialisable part of an ActivityInfo of a plugin, as ActivityInfoList keeps it.
 */
public final class ActivityRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public int configChanges;
    public int flags;
    public int labelRes;
    public int launchMode;
    public String nonLocalizedLabel;
    public String name;
    public String packageName;
    public String permission;
    public int screenOrientation;
    public int softInputMode;
    public String targetActivity;
    public String taskAffinity;
    public int theme;
}
