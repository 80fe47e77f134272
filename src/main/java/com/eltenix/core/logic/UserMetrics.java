/*
 * Collects one user's metrics: a LevelData record with balance and earned, spent and bought
 * counters, a list of simple metrics, and aggregated metrics keyed by metric code. addMetric
 * routes each metric by type. An aggregated metric whose code is already present is folded into
 * the stored one through addEntry; any other metric is appended to the list, and a "pt" metric
 * replaces earlier ones. The merge and add-collection methods fold in another set's contents, and
 * getTotalSize counts entries across both collections.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class UserMetrics implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5L;

    private LevelData              levelData;
    private ArrayList<Metric>      simpleMetrics;
    /**
     * Keys are the exact codes from getMetricCode. addMetric compares them case-sensitively, while
     * hasMetric ignores case.
     */
    private HashMap<String, AggregatedMetric> aggregatedMetrics;

    public UserMetrics(int level, boolean isNew, HashMap<String, Integer> balance) {
        levelData = new LevelData(level, isNew);
        levelData.setBalance(balance);
        simpleMetrics = new ArrayList<Metric>();
        aggregatedMetrics = new HashMap<String, AggregatedMetric>();
    }

    public final LevelData getLevelData() {
        return levelData;
    }

    /**
     * These getters return the live collections, so a caller's changes alter this object directly.
     */
    public final ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    public final HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    /**
     * Scans both collections linearly and matches codes case-insensitively.
     */
    public final boolean hasMetric(String metricCode) {
        for (Metric metric : simpleMetrics)
            if (metric.getMetricCode().equalsIgnoreCase(metricCode))
                return true;
        for (String key : aggregatedMetrics.keySet())
            if (key.equalsIgnoreCase(metricCode))
                return true;
        return false;
    }

    public final boolean addMetric(Metric metric) {
        if (metric instanceof AggregatedMetric) {
            String metricCode = metric.getMetricCode();
            AggregatedMetric eventMetric = (AggregatedMetric)metric;
            if (aggregatedMetrics.containsKey(metricCode)) {
                // The existing aggregated entry absorbs the new metric, and addEntry's result is
                // returned. The passed object itself is not stored.
                return aggregatedMetrics.get(metricCode).addEntry(eventMetric);
            } else {
                aggregatedMetrics.put(metricCode, eventMetric);
                return true;
            }
        } else {
            if (simpleMetrics == null)
                simpleMetrics = new ArrayList<Metric>();
            // Only one "pt" metric is kept: every earlier one with exactly that code is removed
            // before the new one is appended.
            if (metric.getMetricCode().equals("pt"))
                if (hasMetric("pt"))
                    removeMetricsByCode("pt");
            return simpleMetrics.add(metric);
        }
    }

    private void removeMetricsByCode(String code) {
        Iterator<Metric> iterator = simpleMetrics.iterator();
        while (iterator.hasNext()) {
            Metric metric = iterator.next();
            if (metric.getMetricCode().equals(code))
                iterator.remove();
        }
    }

    /**
     * Only the metric collections are emptied; levelData with its balance and counters is kept.
     */
    public final void clear() {
        simpleMetrics.clear();
        aggregatedMetrics.clear();
    }

    /**
     * For example, 2 simple metrics plus aggregated metrics of size 3 and 1 give 6.
     */
    public final int getTotalSize() {
        int size = simpleMetrics.size();
        Collection<AggregatedMetric> metrics = aggregatedMetrics.values();
        for (AggregatedMetric metric : metrics)
            size += metric.size();
        return size;
    }

    public final void addEarned(String currencyName, int value) {
        levelData.upEarned(currencyName, value);
    }

    public final void addSpent(String currency, int amount) {
        levelData.upSpend(currency, amount);
    }

    public final void addBought(String currency, int amount) {
        levelData.upBought(currency, amount);
    }

    /**
     * Appends all entries as they are, without the "pt" replacement that addMetric applies.
     */
    public final void addSimpleMetrics(ArrayList<Metric> simpleMetrics) {
        this.simpleMetrics.addAll(simpleMetrics);
    }

    /**
     * Follows the same rule as addMetric for each code, but ignores addEntry's result.
     */
    public final void addAggregatedMetrics(HashMap<String, AggregatedMetric> aggregatedMetrics) {
        for (Map.Entry<String, AggregatedMetric> metric : aggregatedMetrics.entrySet()) {
            if (this.aggregatedMetrics.get(metric.getKey()) == null)
                this.aggregatedMetrics.put(metric.getKey(), metric.getValue());
            else
                this.aggregatedMetrics.get(metric.getKey()).addEntry(metric.getValue());
        }
    }

    /**
     * The new flag, timestamp and balance are replaced with the other record's values. Bought,
     * earned and spent amounts are instead added per currency through the up methods.
     */
    public final void merge(LevelData other) {
        levelData.setNew(other.isNew());
        levelData.setTimestamp(other.getTimestamp());
        levelData.setBalance(other.getBalance());
        for (Map.Entry<String, Integer> amount : other.getBought().entrySet())
            levelData.upBought(amount.getKey(), amount.getValue());
        for (Map.Entry<String, Integer> amount : other.getEarned().entrySet())
            levelData.upEarned(amount.getKey(), amount.getValue());
        for (Map.Entry<String, Integer> amount : other.getSpent().entrySet())
            levelData.upSpend(amount.getKey(), amount.getValue());
    }

    @Override
    public final String toString() {
        return "UserMetrics{" +
            "levelData=" + levelData +
            ", simpleMetrics=" + simpleMetrics +
            ", aggregatedMetrics=" + aggregatedMetrics +
            '}';
    }
}
