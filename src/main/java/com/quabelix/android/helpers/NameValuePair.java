/*
 * Read-only pair of a string name and a string value.
 */
package com.quabelix.android.helpers;

public interface NameValuePair {
    
    public String getName();

    public String getValue();

}
