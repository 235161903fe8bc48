/*
 * Seek modes a caller chooses between; ordinals follow declaration order.
 */
package com.velrevo.platinum;

public enum SeekModeEnum {
	TRACK_NR,
	ABS_TIME,
	REL_TIME,
	ABS_COUNT,
	REL_COUNT,
	TAPE_INDEX,
	FRAME;
}
