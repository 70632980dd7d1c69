/*
 * Lifecycle hooks for pooled objects, plus a factory interface that creates new instances.
 */
package com.quabelix.android.helpers;

public interface IPoolable {
    void onInitialize();
    void onFinalize();

    interface Creator<T extends IPoolable>
    {
        T newPoolable();
    }
}
