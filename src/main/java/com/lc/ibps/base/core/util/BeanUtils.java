/*
 * Emptiness and type checks on arbitrary objects.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象判空与类型判断工具。
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map、空数组均视为空。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other non-null, non-array object, such as 0 or Boolean.FALSE, counts as non-empty,
		// while an int[0] counts as empty.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * clazz 是否为 parent 本身或其子类（实现类）。
	 */
	public static boolean isInherit(Class<?> clazz, Class<?> parent) {
		// Argument order matters: isInherit(ArrayList.class, List.class) is true, and the reverse
		// is false.
		return parent.isAssignableFrom(clazz);
	}
}
