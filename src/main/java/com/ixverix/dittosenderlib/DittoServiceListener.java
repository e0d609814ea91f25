/*
 * Declares the callbacks DittoService fires when clients bind to or unbind from it.
 */
package com.ixverix.dittosenderlib;

public interface DittoServiceListener
{
	void onServiceBound();
	
	void onServiceUnbound();
}
