/*
 * Host-activity callbacks that let a connection fragment toggle skip/done buttons and show a
 * no-network screen.
 */
package com.bratero.crunch.iceoptimization;

public interface BackUpActivityInterface {
    public void updateSkipDoneButtons(boolean connected);
    public void showNoNetworkFragment();
}
