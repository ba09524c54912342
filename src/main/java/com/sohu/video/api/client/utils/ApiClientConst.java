/*
 * String constants shared by the key managers and the sync job: job data map keys, Quartz group
 * names and the per-type sync URL template.
 */
package com.sohu.video.api.client.utils;

public class ApiClientConst {

    public static final String TYPE = "type";
    public static final String API_KEY_MAPS = "apiKeyMaps";

    public static final String API_CLIENT_JOB_GROUP = "apiClientJobGroup";
    public static final String API_CLIENT_TRIGGER_GROUP = "apiClientTriggerGroup";

    public static final String SYNC_API_KEY_URL = "http://tvapi.example/auth_key/apikey/%s.json";

}
