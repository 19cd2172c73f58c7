package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the app's pages. It takes the host activity as its Callbacks and calls doInit once the
 * page's view and activity are ready.
 */
public abstract class BaseFragment extends Fragment {
    protected Callbacks mCallbacks;

    public interface Callbacks {
        void onItemSelected(String type, String id);
    }

    public abstract void doInit();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doInit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
