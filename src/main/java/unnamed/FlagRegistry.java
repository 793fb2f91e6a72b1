package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 游戏全局标志注册表 —— 键值对存储已设置的标志位。
 * <p>
 * 内部使用 Hashtable 存储：键为标志名称，值固定为 "1"（表示已设置）。
 * 支持设置、查询、清除全部和重置（销毁整个表）操作。
 * </p>
 */
public final class FlagRegistry  {
	/**
	 * 全局标志存储表：键为标志名称（String），值为 "1"（String）
	 */
	private static Hashtable flags;

	/**
	 * 设置指定名称的标志位为已设置状态。
	 *
	 * @param name 标志名称
	 * @param value 未使用，存入的值固定为 "1"
	 */
	public static void setFlag(String name,int value) {
		// Every accessor creates the table lazily, so calls made after resetFlags see a fresh
		// empty table.
		if (flags == null) {
			flags = new Hashtable();
		}
		// Only key presence counts, so hasFlag returns true whatever value was passed.
		value = 1;
		flags.put(name, String.valueOf(value));
	}

	/**
	 * 检查指定名称的标志位是否已设置。
	 *
	 * @param name 标志名称
	 * @return 若该标志已设置则返回 true
	 */

	public static boolean hasFlag(String name) {
		if (flags == null) {
			flags = new Hashtable();
		}
		// Hashtable rejects null keys, so a null name throws NullPointerException here and in
		// setFlag.
		return flags.containsKey(name);
	}

	/**
	 * 清除所有标志位 —— 遍历并移除 Hashtable 中的全部条目。
	 * 注意：与 resetFlags() 不同，此方法只移除条目，不销毁 Hashtable 对象本身。
	 */
	public static void clearFlags() {
		if (flags != null) {
			Enumeration keys = flags.keys();

			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				flags.remove(key);
			}

			flags.clear();
		}
	}

	/**
	 * 获取标志注册表的 Hashtable 引用（供外部直接操作）
	 *
	 * @return 标志 Hashtable（键值对）
	 */
	public static Hashtable getFlags() {
		if (flags == null) {
			flags = new Hashtable();
		}

		return flags;
	}

	/**
	 * 销毁并重置标志注册表 —— 将 Hashtable 引用设为 null。
	 */
	public static void resetFlags() {
		flags = null;
	}
}
