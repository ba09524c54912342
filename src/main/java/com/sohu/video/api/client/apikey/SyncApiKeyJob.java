/*
 * Quartz job that refreshes one key type's part of the shared cache. It reads the type and the
 * cache map from its job data, fetches that type's key list over HTTP, parses it with Jackson and
 * swaps in a newly built map. Every early return, and the caught IOException, leave the previous
 * map in place, so a failed sync keeps serving the last good list.
 */
package com.sohu.video.api.client.apikey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sohu.video.api.client.pojo.ApiKey;
import com.sohu.video.api.client.utils.ApiClientConst;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 同步api key
 */
public class SyncApiKeyJob implements Job {

    private static final Log log = LogFactory.getLog(SyncApiKeyJob.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        try {

            Integer type = (Integer) context.getJobDetail().getJobDataMap().get(ApiClientConst.TYPE);
            Map<Integer, Map<String, ApiKey>> apiKeyMaps = (Map<Integer, Map<String, ApiKey>>) context.getJobDetail().getJobDataMap().get(ApiClientConst.API_KEY_MAPS);

            if (type == null || apiKeyMaps == null) {
                return;
            }

            // The type fills the %s in SYNC_API_KEY_URL, so each type fetches its own resource.
            String response = HttpClientUtil.getInstance().getResponseAsString(String.format(ApiClientConst.SYNC_API_KEY_URL, type));
            log.info("sync api_key data with remote server;type=" + type);

            if (StringUtils.isBlank(response)) {
                return;
            }

            JsonNode respNode = null;
            JsonNode dataNode = null;
            ArrayNode apikeys = null;
            // The body must contain data.apikeys; if any level is missing, the run ends without
            // touching the cache.
            if ((respNode = objectMapper.readTree(response)) == null
                    || (dataNode = respNode.get("data")) == null
                    || (apikeys = (ArrayNode) dataNode.get("apikeys")) == null) {
                return;
            }

            List<ApiKey> apiKeyList = objectMapper.readValue(apikeys.toString(), new TypeReference<List<ApiKey>>() {
            });
            if (apiKeyList == null || apiKeyList.isEmpty()) {
                return;
            }

            // Entries that are null or have a blank key are dropped, and when two entries share a
            // key the later one wins.
            Map<String, ApiKey> tmpApiKeyMap = new HashMap<String, ApiKey>();
            for (ApiKey apiKey : apiKeyList) {
                if (apiKey == null || StringUtils.isBlank(apiKey.getKey())) {
                    continue;
                }
                tmpApiKeyMap.put(apiKey.getKey(), apiKey);
            }

            // A single put replaces the whole map, so readers see either the old map or the
            // complete new one, never a half-built map.
            apiKeyMaps.put(type, tmpApiKeyMap);

        } catch (IOException e) {
            log.error("sync api_key list fail;", e);
        }
    }

}
