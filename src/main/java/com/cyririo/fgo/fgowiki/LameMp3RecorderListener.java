/*
 * Callback through which a recorder reports its finish, time and file.
 */
package com.cyririo.fgo.fgowiki;

public interface LameMp3RecorderListener{
    public void onRecorderFinish(int time,String file);
}
