/*
 * Empty marker interface with no methods to implement.
 */
package com.bratero.crunch.crunch.mvp;

public interface Interactor {

}
