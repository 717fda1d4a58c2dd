/*
 * Declares the reload hook shared by chanels and the expanded stream panel.
 */
package com.bratero.crunch.crunch.categorypanel;

public interface StreamPanel {

    /**
     * Relloading;
     */
    public void reload();
}
