/*
 * Pass-through IHook: encode and decode return their input unchanged, literal wraps it in double
 * quotes, likely wraps it in percent signs, and regular and lenPlainly delegate to StringUtils.
 */
package ai.core.hook;

import ai.utils.StringUtils;

public class DummyHook implements IHook{

	@Override
	public String encode(String outside) {
		return outside;
	}

	@Override
	public String decode(String inside) {
		return inside;
	}

	@Override
	public String literal(final String org) {
		return "\"" + org + "\"";
	}

	@Override
	public String regular(final String org) {
		return StringUtils.parenthese2Plus(org, false);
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
