/*
 * Identifies a component by name, package and class name, with an optional IntentFilter, and tests
 * whether another entry refers to the same component.
 */
package app.apk;

import android.content.IntentFilter;
import android.text.TextUtils;

public final class ComponentFilter
{
    public String name;

    public IntentFilter filter; // 过滤filter

    public String packageName;
    public String className;

    public ComponentFilter(String name, IntentFilter filter, String packageName, String className)
    {
        this.name = name;
        this.filter = filter;
        this.packageName = packageName;
        this.className = className;
    }

    public final boolean matches(ComponentFilter actionFilter)
    {
        // The argument must carry all three strings non-empty. This object's own fields may be
        // null, in which case the equals checks below return false.
        if (actionFilter == null || TextUtils.isEmpty(actionFilter.name) || TextUtils.isEmpty(actionFilter.packageName) || TextUtils.isEmpty(actionFilter.className)) {
            return false;
        }

        if(!actionFilter.name.equals(this.name) || !actionFilter.packageName.equals(this.packageName) || !actionFilter.className.equals(this.className)) {
            return false;
        }

        // a filter is only compared when the other side has one
        boolean result = true;
        if(actionFilter.filter != null) {
            // Filters are compared by reference, not by contents: two distinct IntentFilter
            // objects with identical actions do not match.
            if(this.filter != actionFilter.filter) {
                result = false;
            }
        }

        return result;

    }
}
