package com.quabelix.android.helpers;

/**
 * Immutable pair: the name is never null and the value may be null.
 */
public final class BasicNameValuePair
        implements Cloneable, NameValuePair
{

    /** The name. */
    private final String mName;

    /** The value. */
    private final String mValue;

    /**
     * Default Constructor taking a name and a value. The value may be null.
     *
     * @param name The name.
     * @param value The value.
     */
    public BasicNameValuePair(final String name, final String value) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        mName = name;
        mValue = value;
    }

    /**
     * Returns the name.
     *
     * @return String name The name
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Returns the value.
     *
     * @return String value The current value.
     */
    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    protected BasicNameValuePair clone() {
        // A shallow copy is enough because both fields are final strings.
        try {
            return (BasicNameValuePair) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (!(object instanceof BasicNameValuePair)) return false;
        final BasicNameValuePair that = (BasicNameValuePair) object;
        // mName is never null after construction, so only the value comparison needs its null
        // branch.
        return
                (this.mName != null ? this.mName.equals(that.mName) : that.mName == null) &&
                        (this.mValue != null ? this.mValue.equals(that.mValue) : that.mValue == null);
    }

    @Override
    public int hashCode() {
        // Name hash times 31 plus value hash. For example, name "a" (97) with a null value gives
        // 3007, and with value "b" (98) gives 3105.
        int hash = 0;
        if (mName != null) {
            hash = mName.hashCode();
        }
        hash *= 31;
        if (mValue != null) {
            hash += mValue.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        // A null value prints only the name, e.g. "key" rather than "key=null".
        if (mValue == null) {
            return mName;
        } else {
            return new StringBuilder(mName.length() + 1 + mValue.length())
                    .append(mName).append('=').append(mValue).toString();
        }
    }
}
