/*
 * Callback that LOG.write calls for each new entry after storing it, outside its lock.
 */
package com.melviza.common.logging;

public interface LogWatcher {
    void logEntryAdded(LogEntry le);
}
