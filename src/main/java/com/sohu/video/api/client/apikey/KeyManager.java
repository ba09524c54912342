/*
 * Shared base for the per-type key managers. A static cache maps each key type to a map from key
 * string to ApiKey, and only SyncApiKeyJob fills it. initTimerJob must run first, which the
 * subclass constructors do, to register a job that refreshes one type's entry every ten minutes.
 * The check, getStatus and getAllKeys helpers then read that entry. Until the first sync succeeds
 * the type has no entry, so lookups give their empty-cache results.
 */
package com.sohu.video.api.client.apikey;

import com.sohu.video.api.client.pojo.ApiKey;
import com.sohu.video.api.client.utils.ApiClientConst;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

public abstract class KeyManager {

    //同步api_key list频率为10分钟
    private static final int SYNC_API_KEY_REPEAT_INTERVAL = 1000 * 60 * 10;
    private static final String SYNC_API_KEY_TRIGGER_PRE = "syncApiKeyTrigger-";
    private static final String SYNC_API_KEY_JOB_PRE = "syncApiKeyJob-";

    private static final Log log = LogFactory.getLog(KeyManager.class);
    public static final int API_KEY_STATUS_UNKNOWN = -1;

    /**
     * 每种key类型对应的单例manager
     */
    protected static Map<Integer, KeyManager> keyManagerMap = new ConcurrentHashMap<Integer, KeyManager>();

    /**
     * This same map object is put into each job's data map, so when the job puts a new per-type
     * map, the readers here see it.
     */
    protected static Map<Integer, Map<String, ApiKey>> apiKeyMaps = new ConcurrentHashMap<Integer, Map<String, ApiKey>>();

    public abstract boolean check(String api_key);

    public abstract int getStatus(String api_key);

    public abstract Set<ApiKey> getAllKeys();

    /**
     * 验证api_key合法性
     */
    protected boolean check(String api_key, Integer type) {

        // A missing or empty cache is treated as an unknown key, so every check fails until a sync
        // succeeds.
        if (apiKeyMaps.get(type) == null || apiKeyMaps.get(type).isEmpty()) {
            log.warn("api_key set is empty!! type=" + type);
            return false;
        }

        return apiKeyMaps.get(type).keySet().contains(api_key);
    }

    protected Set<ApiKey> getAllKeys(Integer type) {

        if (apiKeyMaps.get(type) == null || apiKeyMaps.get(type).isEmpty()) {
            log.warn("api key set is empty!! type=" + type);
            // Callers get null rather than an empty set when nothing is cached; otherwise they get
            // a new set copied from the map values.
            return null;
        }

        return new HashSet<ApiKey>(apiKeyMaps.get(type).values());
    }


    /**
     * Result codes: -1 for an empty key, a null type or no cache; 0 for a key that is not in the
     * cache; 1 when the cached key has no status; otherwise the cached status. For example, a
     * cached key with status 3 returns 3.
     */
    protected int getStatus(String api_key, Integer type) {

        if (StringUtils.isEmpty(api_key) || type == null) {
            log.error("Get api key status error;api_key=" + api_key);
            return API_KEY_STATUS_UNKNOWN;
        }

        Map<String, ApiKey> apiKeyMap = apiKeyMaps.get(type);
        if (apiKeyMap == null || apiKeyMap.isEmpty()) {
            log.warn("api_key set is empty!! type=" + type);
            return API_KEY_STATUS_UNKNOWN;
        }

        ApiKey apiKeyObj = apiKeyMap.get(api_key);
        if (apiKeyObj == null) {
            //return status 0 back to the caller when the given key could not be found in cached key map
            return 0;
        }

        if (apiKeyObj.getStatus() == null) {
            return 1;
        }

        return apiKeyObj.getStatus();
    }


    /**
     * 定时调度， 从服务器同步 api key list
     *
     * @throws SchedulerException
     */
    protected void initTimerJob(Integer type) throws SchedulerException {
        if (type == null) {
            log.error("args error when init timer job;type=" + type);
            return;
        }

        //SchedulerFactory
        SchedulerFactory schedulerFactory = new StdSchedulerFactory();
        Scheduler scheduler = schedulerFactory.getScheduler();

        // 同步api key
        JobDetail syncApiKeyJob = new JobDetail(SYNC_API_KEY_JOB_PRE + type, ApiClientConst.API_CLIENT_JOB_GROUP, SyncApiKeyJob.class);
        syncApiKeyJob.getJobDataMap().put(ApiClientConst.TYPE, type);
        syncApiKeyJob.getJobDataMap().put(ApiClientConst.API_KEY_MAPS, apiKeyMaps);

        SimpleTrigger syncApiKeyTrigger = new SimpleTrigger(SYNC_API_KEY_TRIGGER_PRE + type, ApiClientConst.API_CLIENT_TRIGGER_GROUP);
        // Starting now makes the first sync fire at once, then again every interval with no end.
        syncApiKeyTrigger.setStartTime(new Date());
        syncApiKeyTrigger.setRepeatInterval(SYNC_API_KEY_REPEAT_INTERVAL);
        syncApiKeyTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);


        scheduler.scheduleJob(syncApiKeyJob, syncApiKeyTrigger);
        scheduler.start();

    }

}
