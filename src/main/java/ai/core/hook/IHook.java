/*
 * Contract for the string encoding, quoting, pattern-wrapping and length operations that Hookable
 * delegates to.
 */
package ai.core.hook;

public interface IHook {

	String encode(final String outside);

	String decode(final String inside);

	String regular(final String org);

	String literal(final String org);

	String likely(final String org);

	int lenPlainly(final String org);

}
