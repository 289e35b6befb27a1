/*
 * Scans the given keys of a shared score map on its own thread, drops entries at or below a
 * running-average threshold and publishes the sum of the scanned values through a one-element
 * array.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This thread is used to swap cache, i.e. remove low-frequency items from the
 * given cache map.
 */
public class CacheSwapMapper extends Thread {
    private Set<String> keys;
    private Map<String, Double> swapCache;
    private int count;
    private Double sum;
    private Double[] cacheSum;

    public CacheSwapMapper(Set<String> keys, Map<String, Double> swapCache, Double[] cacheSum) {
        this.keys = keys;
        this.swapCache = swapCache;
        this.count = 0;
        this.sum = 0.0;
        this.cacheSum = cacheSum;
    }

    @Override
    public void run() {
        swap();
        // The one-element array lets the thread hand its total back to the code that created it.
        cacheSum[0] = sum;

    }

    public int swap() {
        int result = 0;
        Set<String> tmp = new HashSet<>();
        for (String k : keys) {
            Double value = swapCache.get(k);
            count++;
            sum = sum + value;
            // The average covers only the values seen so far. With factor 0.5, values 4 then 1
            // give averages 4 and 2.5, so only the key holding 1 (at most 1.25) is removed.
            if (lowFrequency(value, sum, count, AiGlobalCore.THRESHOLD_SWAP_MINI)) {
                tmp.add(k);
                result++;
            }
        }
        swapCache.keySet().removeAll(tmp);
        return result;
    }

    protected boolean lowFrequency(Double value, Double sum, int count, double factor) {
        boolean result = false;
        double average = sum / count;
        if (value <= average * factor) {
            result = true;
        }
        return result;
    }

}
