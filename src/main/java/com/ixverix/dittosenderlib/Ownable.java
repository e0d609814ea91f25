/*
 * Exposes the owner of an object, typed as T.
 */
package com.ixverix.dittosenderlib;

public interface Ownable<T> {

    T getOwner();

}
