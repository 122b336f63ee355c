package com.sonyericsson.album.util.logging;

import java.util.Arrays;
import java.util.Vector;

/**
 * A statistical item class.
 * The class for counting Mean, Median, Variance and StdDeviation
 */
public class StatItem {
    private Vector<Long> mValues;
    private final String mId;

    /**
     * The constructor.
     *
     * @param id the item id
     */
    protected StatItem(String id) {
        init();
        mId = id;
    }

    /**
     * Inits all constants.
     */
    private void init() {
        mValues = new Vector<Long>();
    }

    /**
     * Add a value for StatItem.
     *
     * @param value the value
     */
    public void addValue(Long value) {
        mValues.add(value);
    }

    /**
     * Returns the StatItem vector size.
     *
     * @return the size
     */
    public int getSize() {
        return mValues.size();
    }

    /**
     * Returns the StatItem id.
     *
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the StatItem median value.
     *
     * @return the median
     */
    public long countMedian() {
        // -1 is the result for an empty list, so it cannot be told apart from a real median of -1.
        long res = -1;
        Object[] arr = mValues.toArray();
        // This sorts a snapshot copy, so the stored insertion order is unchanged. A null value
        // would make the sort throw.
        Arrays.sort(arr);
        int len = arr.length;
        if (len > 0) {
            if (len % 2 == 0) {
                // For an even count the two middle values are averaged with long division, which
                // truncates. For example, 3 and 6 give 4.
                res = ((Long) arr[len / 2 - 1] + (Long) arr[len / 2]) / 2;
            } else {
                res = (Long) arr[len / 2];
            }
        }
        return res;
    }

    /**
     * Returns the StatItem mean value.
     *
     * @return the mean
     */
    public long countMean() {
        long sum = 0;
        int len = mValues.size();
        for (int i = 0; i < len; i++) {
            sum += mValues.get(i);
        }
        // Long division truncates the mean. For example, 1, 2 and 2 give 1. An empty list gives
        // -1.
        return len > 0 ? sum / len : -1;
    }

    /**
     * Returns the StatItem variance value.
     *
     * @return the variance
     */
    public double countVariance() {
        // This is a running mean and sum of squared deviations, updated one value at a time. It
        // avoids summing large squares.
        double m_old = 0, m_new, s_old = 0, s_new;
        long n = 0;
        int len = mValues.size();
        for (int i = 0; i < len; i++) {
            n++;
            double x = mValues.get(i);
            m_new = m_old + (x - m_old) / n;
            s_new = s_old + (x - m_old) * (x - m_new);
            m_old = m_new;
            s_old = s_new;

        }

        // Dividing by n gives the population variance, not the sample variance. An empty list
        // gives 0/0, which is NaN.
        return s_old / n;
    }

    /**
     * Returns the StatItem StdDeviation value.
     *
     * @return the StdDeviation
     */
    public double countStdDeviation() {
        double var = countVariance();
        return Math.sqrt(var);
    }
}
