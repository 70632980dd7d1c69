package com.quabelix.android.data.visual;

/**
 * Объект, имеющий флаг размещения и хранящий строковый заголовок(имя категории) и соответсвующий ему объект.
 *
 * В случае, когда содержимое проинициализировано именем, считаем, что это мета-объект, сообщающий о смене контекста.
 * В противном случае, если в нем хранится объект, его и логика должны обрабататься как его.
 */
public class CategorizedItem<T> {

    /**
     * Exactly one of the two fields is set by each constructor; the other stays null.
     */
    private final T mItem;
    private final String mCategoryName;

    public CategorizedItem(T item) {
        mItem = item;
        mCategoryName = null;
    }

    public CategorizedItem(String name) {
        mCategoryName = name;
        mItem = null;
    }

    /**
     * A null name passed to the name constructor therefore yields a non-category entry with a null
     * item.
     */
    public boolean isCategory() {
        return mCategoryName != null;
    }
    public T getItem() {
        return mItem;
    }
    public String getCategoryName() {
        return mCategoryName;
    }
}
