package com.daldato.superuser.util;

/**
 * Plain mutable holder; unset strings stay null, unset code stays 0.
 */
public class ErrorInfo {
    public int code;
    public String title;
    public String hint;
    public String message;
    public String detail;
}
