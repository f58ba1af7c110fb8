package com.privalia.outputdesklib.model;

import org.json.JSONObject;

/**
 * Runs on the dispatch queue just before a queued request is sent, and may add fields to it.
 */
public interface PreExecute {
    void execute(JSONObject jsonObject);
}
