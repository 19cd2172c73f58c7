/*
 * A task that sleeps the running thread for a set time, 5 seconds unless setMillis changes it,
 * then returns itself as the result.
 */
package com.cyririo.fgo.fgowiki;

public class DelayTask extends ExecuteTask {

    private long millis = 5 * 1000L;

    @Override
    public ExecuteTask doTask() {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }
}
