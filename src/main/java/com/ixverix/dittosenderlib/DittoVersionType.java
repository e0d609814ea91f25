/*
 * Lists the version types in the order DittoVersion's comparator ranks them, UNKNOWN lowest.
 */
package com.ixverix.dittosenderlib;

public enum DittoVersionType
{
	UNKNOWN,
	SSP,
	DT_SSP;
}
