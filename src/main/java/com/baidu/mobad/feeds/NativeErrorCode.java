package com.baidu.mobad.feeds;

/**
 * Why an ad request failed. The remote side sends the ordinal, so the order is fixed.
 */
public enum NativeErrorCode {
	LOAD_AD_FAILED,
	CONFIG_ERROR,
	INTERNAL_ERROR,
	UNKNOWN
}
