package com.privalia.outputdesklib.model;

/**
 * Runs on the dispatch queue after a queued request was sent and its reply handled.
 */
public interface PostExecute {
    void execute();
}
