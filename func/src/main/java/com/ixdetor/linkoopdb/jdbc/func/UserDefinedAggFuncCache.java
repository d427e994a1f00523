/*
 * Declares a serializable abstract base pairing a value of type T with a cache of type C;
 * subclasses implement all storage.
 */
package com.ixdetor.linkoopdb.jdbc.func;

import java.io.Serializable;

public abstract class UserDefinedAggFuncCache<T, C> implements Serializable {

    public abstract void setValue(T value);

    public abstract C getCache();

    public abstract T getValue();

    public abstract void clearCache();

}
