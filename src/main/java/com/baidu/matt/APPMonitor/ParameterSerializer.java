/*
 * Default IParameterSerializer for hook arguments. null becomes "null", a view becomes its class
 * name with its id entry, an intent becomes a bracketed summary of its action, component and
 * extras, and anything else becomes its toString.
 */
package com.baidu.matt.APPMonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ParameterSerializer implements IParameterSerializer {
    @Override
    public String serialize(Object param) {
        if (param == null) {
            return "null";
        } else if (param instanceof View) {
            return describeView((View) param);
        } else if (param instanceof Intent) {
            return describeIntent((Intent) param);
        }

        return param.toString();
    }

    public static String describeIntent(Intent intent) {
        StringBuilder intentSb = new StringBuilder();
        intentSb.append("[Intent: ");

        intentSb.append("action = ").append(intent.getAction());
        if (intent.getComponent() != null) {
            intentSb.append(", ").append(intent.getComponent().toString());
        }

        Bundle extras = intent.getExtras();
        // Empty extras print nothing, so a bare intent with no action reads "[Intent: action =
        // null]"; extras a=1 and b=x would add ", extras = {a = 1; b = x }".
        if (extras != null && !extras.isEmpty()) {
            intentSb.append(", extras = {");

            // Use a bool as a flag to indicate whether or not
            // we're describing the first extra. This simplifies
            // formatting.
            boolean first = true;
            for (String key : extras.keySet()) {
                if (first) first = false;
                else intentSb.append("; ");

                intentSb.append(key);
                intentSb.append(" = ");
                intentSb.append(extras.get(key));
            }
            intentSb.append(" }");
        }

        intentSb.append("]");

        return intentSb.toString();
    }

    public static String describeView(View view) {
        StringBuilder sb = new StringBuilder(256);

        sb.append(view.getClass().getName());
        sb.append("(");

        int vid = view.getId();
        try {
            // A view with no id, or with an id the resources lack, throws here, so the numeric id
            // is printed instead, for example android.widget.Button(-1).
            sb.append(view.getResources().getResourceEntryName(vid));
        } catch (Exception e) {
            sb.append(vid);
        }

        sb.append(")");

        return sb.toString();
    }
}
