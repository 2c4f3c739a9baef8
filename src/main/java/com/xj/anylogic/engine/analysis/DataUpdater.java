package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;

/**
 * Receives update callbacks for data items. A shared instance is available as {@link DataUpdater#INSTANCE}.
 */
public class DataUpdater implements Serializable {
    private static final long serialVersionUID = 2877190654801130229L;

    /**
     * Shared default instance.
     */
    final static DataUpdater INSTANCE = new DataUpdater();

    /**
     * Always throws UnsupportedOperationException here; only an override can supply an x value.
     */
    public double getDataXValue() {
        throw new UnsupportedOperationException(Messages.DATA_X_VALUE_NOT_SUPPORTED);
    }

    /**
     * The update overloads do nothing here, so this shared instance acts as a no-op updater.
     */
    public void update(DataSet data) {
    }

    public void update(HistogramData data) {
    }

    public void update(Histogram2DData data) {
    }

    public void update(StatisticsContinuous data) {
    }

    public void update(StatisticsDiscrete data) {
    }
}
