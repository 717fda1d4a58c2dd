/*
 * Empty marker type for views handed to presenters and modules.
 */
package com.bratero.crunch.crunch.mvp;

public interface PresenterView {

}
