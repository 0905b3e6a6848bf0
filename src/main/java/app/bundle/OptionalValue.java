/*
 * Holds a value together with a set flag, so a null passed to setValue counts as set and differs
 * from never set. getValue throws IllegalStateException until setValue has been called.
 */
package app.bundle;

public class OptionalValue<T> {
    private T value;
    private boolean hasValue = false;

    public T getValue() {
        if(this.hasValue) {
            return this.value;
        } else {
            throw new IllegalStateException("Required Parameter not set");
        }
    }

    public boolean isValueSet() {
        return this.hasValue;
    }

    public void setValue(T value) {
        this.hasValue = true;
        this.value = value;
    }
}
