/*
 * Implemented by the application context to expose its shared PresentersHolder.
 */
package com.bratero.crunch.crunch.mvp;

public interface PresentersHolderProvider {
    PresentersHolder getPresentersHolder();
}
