/*
 * Defines a DittoContext handler of the Touchback type whose begin and end hooks only log, and
 * which reports its own class, handler type and tag.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.support.annotation.NonNull;

public class DittoTouchback extends DittoContext
{
	private static final String TAG = "DT-Touchback";
	
	public DittoTouchback(@NonNull Context context)
	{
		super(context);
	}
	
	@Override
	public void onBegin()
	{
		Logger.i(DittoTouchback.TAG, "!!! TOUCHBACK BEGIN !!!");
	}
	
	@Override
	public void onEnd()
	{
		Logger.i(DittoTouchback.TAG, "!!! TOUCHBACK END !!!");
	}
	
	@Override
	public Class<?> getDittoHandlerClass()
	{
		return DittoTouchback.class;
	}
	
	@Override
	public DittoHandlerType getType()
	{
		return DittoHandlerType.DittoTouchback;
	}
	
	@Override
	public String toString()
	{
		// Returns the tag, so logs show this handler as DT-Touchback.
		return DittoTouchback.TAG;
	}
}
