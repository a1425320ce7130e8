/*
 * Issues IDs as decimal strings from Hutool's shared snowflake generator.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一ID生成。
 */
public class UniqueIdUtil {

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
