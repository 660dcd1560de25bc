/*
 * Plain data holder, filled by ModuleManager.getModule with no checks.
 */
package com.appyet.data;

/**
 * A section of the app; here the forum module with its site URL.
 */
public class Module {
    public long id;
    public String name;
    public String url;
}
