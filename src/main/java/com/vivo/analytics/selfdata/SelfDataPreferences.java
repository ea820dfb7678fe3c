/*
 * Keeps the reporting state in SharedPreferences: the time of the last report, and the app ids
 * that have logged outcomes, each id stored under a prefixed key with itself as value. init must
 * run before any other method, because prefs stays null until then; later init calls change
 * nothing.
 */
package com.vivo.analytics.selfdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.analytics.util.ContextDbUtils;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据上报短期存储
 */
public final class SelfDataPreferences {
	private static final String PREFS_NAME = "SelfData";

	private static final String TAG = "SelfDataSharePreference";

	private static final String KEY_REPORT_TIME = "report_time";
	private static final String KEY_APP_ID_PREFIX = "appId_";

	/**
	 * 86,400,000 ms, one day; the product fits in an int.
	 */
	private static final long REPORT_INTERVAL_MS = 24 * 60 * 60 * 1000;

	private SharedPreferences prefs = null;

	private SelfDataPreferences() {
	}

	public static SelfDataPreferences getInstance() {
		return InstanceHolder.INSTANCE;
	}

	static final class InstanceHolder {
		static final SelfDataPreferences INSTANCE = new SelfDataPreferences();

		private InstanceHolder() {
		}
	}

    public void init(Context context) {
        if(prefs == null) {
            LogUtil.i(TAG, "init: create share_prefs:" + PREFS_NAME);
            ContextDbUtils.prepareSharedPreferences(context, PREFS_NAME);
            prefs = ContextDbUtils.getStorageContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

	/**
	 * 上报时间设定
	 */
    public void setReportTime(long time) {
		LogUtil.i(TAG, "setReportTime");
    	prefs.edit().putLong(KEY_REPORT_TIME, time).apply();
    }

	/**
	 * 保存app id，配合 worker中查询存入的数据
	 * @param appId 键的后缀字符串
	 */
	public void saveAppId(String appId) {
		// Saving the same id again rewrites the same key, so each id is kept once.
		prefs.edit().putString(KEY_APP_ID_PREFIX + appId, appId).apply();
	}

	/**
	 * 获取保存的app id，配合 worker中查询存入的数据
	 * @return app id列表，键的后缀字符串列表
	 */
	public List<String> getAppIds() {
		List<String> ids = new ArrayList<String>();
		Map<String, ?> map = prefs.getAll();
		for (String key: map.keySet()) {
			// Matches keys containing the prefix anywhere, and casts each matching value to
			// String.
			if (key.contains(KEY_APP_ID_PREFIX)) {
				ids.add((String) map.get(key));
			}
		}
		return ids;
	}

	/**
	 * check 数据是否可被上报
	 * @return 若达到上报条件返回true
	 */
	public boolean isReportAllowed() {
		long lastReportTime = prefs.getLong(KEY_REPORT_TIME, 0);
		long diff = System.currentTimeMillis() - lastReportTime;
		LogUtil.i(TAG, "isAllowReport: lastReportTime=" + lastReportTime + "-time:" + diff);
		// Strictly greater. With no stored time, the default 0 makes diff the current epoch time,
		// so the first check passes; a report 23 hours ago gives 82,800,000 and fails.
		return diff > REPORT_INTERVAL_MS;
	}
}
