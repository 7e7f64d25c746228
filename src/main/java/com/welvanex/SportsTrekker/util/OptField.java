package com.welvanex.SportsTrekker.util;

/**
 * Utility class for working with optional fields. The object will return the default value for
 * the field when no value has been set.
 * 
 * @param <T> The object type to wrap.
 */
public class OptField<T> {
    /**
     * mWasSet separates an explicit set(null) from a field that was never set.
     */
    private T mValue;
    private boolean mWasSet;
    private T mDefValue;
    
    /**
     * With no default given, an unset field returns null.
     */
    public OptField() {
    }
    
    /**
     * Initializes the field with a default value, which is returned when the field has not been
     * set.
     * 
     * @param defaultValue The default value for the field when not set.
     */
    public OptField(T defaultValue) {
        mDefValue = defaultValue;
    }
    
    /**
     * Sets the value of the field.
     * 
     * @param value The value of the field.
     */
    public void set(T value) {
        mValue = value;
        // There is no way to unset the field; once set, it stays set.
        mWasSet = true;
    }
    
    /**
     * Gets the value of the field. If it has not been set, this method will return the default
     * value.
     * 
     * @return Returns the value of the field.
     */
    public T get() {
        // After set(null), this returns null rather than the default value.
        return !mWasSet ? mDefValue : mValue;
    }
    
    /**
     * Checks if the value of the field was set.
     * 
     * @return {@code true} if the value of the field was set, or {@code false} if the value was
     *         not set and will return the default value.
     */
    public boolean wasSet() {
        return mWasSet;
    }
}
