/*
 * Keeps released objects on a fixed-size stack for reuse by newObject, creating new ones through
 * the factory when the stack is empty.
 */
package com.quabelix.android.helpers;

public class ObjectPool<T extends IPoolable> {
    protected final   IPoolable.Creator<T> factory;
    protected final int                    MAX_FREE_OBJECT_INDEX;
    protected final Object[]               freeObjects;
    /**
     * Index of the top free object, or -1 when none are stored.
     */
    protected int                          freeObjectIndex = -1;

    public ObjectPool(IPoolable.Creator<T> creator, int maxPooledObjects) {
        factory = creator;
        freeObjects = new Object[maxPooledObjects];
        MAX_FREE_OBJECT_INDEX = maxPooledObjects - 1;
    }

    @SuppressWarnings("unchecked")
    public synchronized T newObject() {
        IPoolable object;

        if (freeObjectIndex == -1) {
            object = factory.newPoolable();
        } else {
            object = (T) freeObjects[freeObjectIndex];
            freeObjectIndex--;
        }

        // Runs on both new and reused objects, so every returned object starts reset.
        object.onInitialize();

        return (T) object;
    }

    public synchronized void freeObject(T object) {
        if (object != null) {
            object.onFinalize();

            // When full, for example at index 299 with 300 slots, the object is not stored and is
            // left to garbage collection.
            if (freeObjectIndex < MAX_FREE_OBJECT_INDEX) {
                freeObjectIndex++;
                freeObjects[freeObjectIndex] = object;
            }
        }
    }
}
