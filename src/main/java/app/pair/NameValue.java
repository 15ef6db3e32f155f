/*
 * Read-only pair of strings, such as the form fields IntroActivity posts.
 */
package app.pair;

public interface NameValue {
	String getName();
	String getValue();
}
