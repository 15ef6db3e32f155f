/*
 * Immutable name and value pair implementing NameValue, the parameter type the API classes post.
 * Equality, hashing and printing all use both fields, and the value may be null.
 */
package app.pair.impl;

import java.io.Serializable;

import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

import app.pair.NameValue;

public class NameValuePair implements NameValue, Cloneable, Serializable {

	/**
	 * Name is never null because the constructor checks it; value may be null.
	 */
	private final String name;
	private final String value;
	
	public NameValuePair(final String name, final String value) {
		// Args.notNull throws IllegalArgumentException for a null name, so later code can call
		// methods on name without checks.
		this.name = Args.notNull(name, "Name");
		this.value = value;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object's shallow copy; both fields are final strings, so the copy equals the original.
		return super.clone();
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		
		if(o instanceof NameValuePair) {
			NameValuePair that = (NameValuePair)o;
			// LangUtils.equals lets two null values match, so ("a", null) equals ("a", null) but
			// not ("a", "").
			return this.name.equals(that.name) && LangUtils.equals(this.value, that.value);
		} else {
			return false;
		}
	}

	@Override
	public String getValue() {
		return this.value;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, including a null value.
		int hash = 17;
		hash = LangUtils.hashCode(hash, this.name);
		hash = LangUtils.hashCode(hash, this.value);
		return hash;
	}
	
	@Override
	public String toString() {
		// A null value prints as the bare name, e.g. "log_type"; otherwise "name=value".
		if (this.value == null) {
			return this.name;
		}
		// Exact capacity for name, one '=' and value; for example, "page" and "2" give 6 for
		// "page=2".
		final int len = this.name.length() + 1 + this.value.length();
		final StringBuilder buffer = new StringBuilder(len);
		buffer.append(this.name);
		buffer.append("=");
		buffer.append(this.value);
		return buffer.toString();
	}

}
