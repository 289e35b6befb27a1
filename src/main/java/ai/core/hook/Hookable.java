/*
 * Static facade that routes every string call to one IHook in a private static field with no
 * setter, so all calls reach a DummyHook. It also converts integer ID collections to and from
 * space-separated text.
 */
package ai.core.hook;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Hookable {
	private static IHook hooker = null;

	static {
		// The field initializer has already run, so this check always sees null.
		if (Hookable.hooker == null) {
			Hookable.hooker = new DummyHook();
		}
	}

	public static String encode(final String outside) {
		return Hookable.hooker.encode(outside);
	}

	public static String decode(final String inside) {
		return Hookable.hooker.decode(inside);
	}

	public static String literally(final String value) {
		return Hookable.hooker.literal(value);
	}

	public static String regularly(final String value) {
		return Hookable.hooker.regular(value);
	}

	public static String likely(final String value) {
		return Hookable.hooker.likely(value);
	}

	public static int lenPlainly(final String value) {
		return Hookable.hooker.lenPlainly(value);
	}

	public static String idList2Encoding(final Collection<Integer> ids) {
		final StringBuilder sb = new StringBuilder();
		// [4, 7] builds "4 7 ", and the trailing space is then removed. Empty input gives "".
		for (final Integer id : ids) {
			sb.append(id).append(" ");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public static Collection<Integer> encoding2idList(final String encoding) {
		final Set<Integer> result = new LinkedHashSet<Integer>();
		// Empty tokens from doubled spaces or an empty string are skipped. The set drops repeats
		// and keeps first-seen order, so "3 1 3" yields [3, 1]. A non-numeric token throws
		// NumberFormatException.
		for (final String idText : encoding.split(" ")) {
			if (!idText.isEmpty())
				result.add(Integer.parseInt(idText));
		}
		return result;
	}

}
