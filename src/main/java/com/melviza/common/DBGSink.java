package com.melviza.common;

/**
 * DBG still records history in its ring buffer when busted() is true.
 */
public interface DBGSink {
    public boolean busted(); // Short-circuit DBG write if true.
    public void write(String where, String what);
}
