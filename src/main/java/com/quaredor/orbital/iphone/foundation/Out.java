package com.quaredor.orbital.iphone.foundation;

/**
 * An emulation of an objective-c "Out" parameter.<br>
 * <br>
 * The Out class can be used by a function caller to receive a value placed in an
 * Out instance by a function.<br>
 * <br>
 * <b>Example:</b>
 * <pre>
 * public void compute(int a, int b, Out<Integer> out) {
 *    int c = a + b;
 *    out.setValue(c); // must call "setValue()" in order for the value set inside
 *                     // "compute" to be accessed outside of "compute" -- simply
 *                     // directly storing the value in out will NOT work!
 * }
 * public void main() {
 *    Out<Integer> out = new Out<Integer>();
 *    this.compute(1, 2, out);
 *    int c = out.getValue(); // c should now be equal to 3!
 * }
 * </pre>
 *
 */
public class Out<T>
{
	/**
	 * This is tracked apart from value, so a null passed to setValue still counts as set and
	 * blocks later calls.
	 */
	private boolean hasValue = false;
	private T value = null;

	/**
	 * 
	 * @return true if the value has been set using <code>setValue()</code>.
	 */
	public boolean hasValue() {
		// Use this rather than a null check on getValue to tell a null that was set from no value
		// at all.
		return this.hasValue;
	}
	
	/**
	 * 
	 * @return The value of this Out parameter.  If <code>setValue</code> has not yet
	 * been called, this method will return null.  If multiple calls have been made to
	 * <code>setValue()</code>, only the first set value will be returned.
	 */
	public T getValue() {
		return (this.hasValue ? this.value : null);
	}
	
	/**
	 * Set the value of this Out parameter.  If multiple calls are made to this method,
	 * any values set after the first one will be ignored and _not_ overwrite the value
	 * set by the first call to the method.
	 * 
	 * @param value The value to store.
	 */
	public void setValue(T value) {
		// The first call wins. Later values are discarded, including non-null ones that follow a
		// null.
		if (!this.hasValue) {
			this.hasValue = true;
			this.value = value;
		}
	}
}
