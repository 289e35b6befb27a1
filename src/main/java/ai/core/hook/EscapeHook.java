/*
 * IHook whose encode and decode delegate to a pair of StringUtils bracket conversions, while
 * regular returns its input unchanged. Literal, likely and lenPlainly behave as in DummyHook.
 */
package ai.core.hook;

import ai.utils.StringUtils;

public class EscapeHook implements IHook {

	@Override
	public String encode(final String outside) {
		return StringUtils.parenthese2SquareBrackets(outside);
	}

	@Override
	public String decode(final String inside) {
		return StringUtils.square2parentheseBrackets(inside);
	}

	@Override
	public String literal(final String org) {
		return "\"" + org + "\"";
	}

	@Override
	public String regular(final String org) {
		return org;
	}


	@Override
	public String likely(final String org) {
		return "%" + org + "%";
	}

	@Override
	public int lenPlainly(final String org) {
		return StringUtils.lengthAsPlain(org);
	}


}
