/*
 * Defines the collector contract: a constructor taking a Context, a method mapping raw tracking
 * data to a result map, and exit.
 */
package com.alvilin.plugincenter.misc.statistic;

import android.content.Context;

import java.util.Map;

/**
 * Collector
 * 统计数据采集器
 */
public abstract class Collector {

    public Collector(Context context) {
    }

    /**
     * 采集原始埋点数据
     */
    public abstract Map<String, Object> collectOriginalData(Map<String, Object> map);

    /**
     * 退出
     */
    public abstract void exit();
}
