/*
 * Resolves the resource ids of three slide animations by name at runtime through the lookup
 * helper, returning plain ints that callers pass wherever an animation id is expected.
 */
package com.solsalio.View.animation;

import com.solsalio.Public.ResourceLookup;

public class AnimationResources {

	/**
	 * @return 上滑出现
	 */
	static public int getPushUpInAnim() {
		return ResourceLookup.getAnimId("exchange_push_up_in");
	}

	/**
	 * @return 上滑消失
	 */
	static public int getPushUpOutAnim() {
		return ResourceLookup.getAnimId("exchange_push_up_out");
	}

	/**
	 * @return 下滑消失
	 */
	static public int getPushDownOutAnim() {
		return ResourceLookup.getAnimId("exchange_push_down_out");
	}
}
