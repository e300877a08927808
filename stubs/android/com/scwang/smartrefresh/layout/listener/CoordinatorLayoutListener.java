package com.scwang.smartrefresh.layout.b;

/**
 * Empty marker type used as the listener parameter in c.a; it declares no callbacks.
 */
public interface a {
}
