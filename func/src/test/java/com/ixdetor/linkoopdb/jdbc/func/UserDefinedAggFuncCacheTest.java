/*
 * Checks that a SumCache, after two values are set, comes back from Java serialization with the
 * same running sum and the same list of kept values.
 */
package com.ixdetor.linkoopdb.jdbc.func;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * a subclass's state survives serialization
 */
public class UserDefinedAggFuncCacheTest {

    /**
     * sum of the values set, which it keeps
     */
    static class SumCache extends UserDefinedAggFuncCache<Integer, List<Integer>> {

        private final List<Integer> cache = new ArrayList<>();

        /**
         * Running total kept beside the list; clearCache empties only the list, so getValue still
         * returns the sum of every value set since construction.
         */
        private int                 sum;

        @Override
        public void setValue(Integer value) {
            cache.add(value);
            sum += value;
        }

        @Override
        public List<Integer> getCache() {
            return cache;
        }

        @Override
        public Integer getValue() {
            return sum;
        }

        @Override
        public void clearCache() {
            cache.clear();
        }
    }

    @Test
    public void valueAndCacheSurviveSerialization() throws Exception {
        SumCache sumCache = new SumCache();
        sumCache.setValue(2);
        sumCache.setValue(3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sumCache);
        }
        // Reading the written bytes back gives a separate object, so the asserts check what was
        // serialized: 2 + 3 gives 5, and the list holds [2, 3] in the order set.
        SumCache copy = (SumCache) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(Integer.valueOf(5), copy.getValue());
        assertEquals(Arrays.asList(2, 3), copy.getCache());
    }
}
