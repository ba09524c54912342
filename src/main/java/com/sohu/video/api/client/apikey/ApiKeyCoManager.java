/*
 * Key manager for key type 2. Every public query delegates to the KeyManager helpers with type 2,
 * which read the cache that the type-2 sync job fills. The constructor is private and schedules
 * that job, so getInstance is the only way to get a manager and it creates one at most once.
 */
package com.sohu.video.api.client.apikey;

import com.sohu.video.api.client.pojo.ApiKey;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.SchedulerException;

public class ApiKeyCoManager extends KeyManager {
	
	private static final Log log = LogFactory.getLog(ApiKeyCoManager.class);
	private static final Integer API_KEY_TYPE = 2;
	
	@Override
	public boolean check(String api_key) {
		return check(api_key, API_KEY_TYPE);
	}

	@Override
	public int getStatus(String api_key) {
		return getStatus(api_key, API_KEY_TYPE);
	}

	@Override
	public Set<ApiKey> getAllKeys() {
		return getAllKeys(API_KEY_TYPE);
	}

	private ApiKeyCoManager() throws SchedulerException {
		initTimerJob(API_KEY_TYPE);
	}
	
	/**
	 * If scheduling fails, the error is logged, no entry is stored and null is returned, so the
	 * next call tries again.
	 */
	public static synchronized KeyManager getInstance() {
		if (null == keyManagerMap.get(API_KEY_TYPE)) {
			try {
				keyManagerMap.put(API_KEY_TYPE, new ApiKeyCoManager());
			} catch (SchedulerException e) {
				log.error(e.getMessage(), e);
			}
		}
		return keyManagerMap.get(API_KEY_TYPE);
	}
	
}
