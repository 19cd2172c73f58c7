package com.cyririo.fgo.fgowiki;

import android.view.View;

/**
 * Lets a screen wire up the retry view that LnrManager shows after a failed load.
 */
public interface LnrListener {
    void setRetryEvent(View retryLayout);
}
