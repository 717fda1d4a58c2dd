/*
 * Handle returned by each Jiffy async call; abbort cancels that call by its message id.
 */
package com.bratero.happ.jiffy;

public class Future {

    private final int mWhat;
    private final Jiffy mJiffy;

    Future(int what, Jiffy jify){
        mWhat = what;
        mJiffy = jify;
    }

    public void abbort(){
        mJiffy.abbort(mWhat);
    }
}
