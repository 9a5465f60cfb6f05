package com.baidu.matt.APPMonitor;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.matt.dexposed.XC_MethodHook;
import com.baidu.matt.util.ReflectUtils;

import java.util.List;

class ToastHook extends XC_MethodHook {

    /**
     * A toast is recorded when its text holds one of the config's include words (if it names
     * any) and none of its exclude words.
     */
    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        String text = textOf((Toast) param.thisObject);
        MonitorConfig config = ReportManager.config;
        if (text == null || config == null) {
            return;
        }
        if (config.includeWords != null && !containsAny(text, config.includeWords)) {
            return;
        }
        if (config.excludeWords != null && containsAny(text, config.excludeWords)) {
            return;
        }
        ReportManager.asyncExec(new ToastReportTask(System.currentTimeMillis(), text,
                ForegroundState.currentActivityName(), Reporter.behavior()));
    }

    private static boolean containsAny(String text, List<String> words) {
        for (String word : words) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A text toast keeps its text in mText; a toast with its own view shows it in the message view.
     */
    private static String textOf(Toast toast) {
        Object text = ReflectUtils.getFieldValue(toast, "mText");
        if (text != null) {
            return text.toString();
        }
        View view = toast.getView();
        View message = view == null ? null : view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            return ((TextView) message).getText().toString();
        }
        return null;
    }
}
