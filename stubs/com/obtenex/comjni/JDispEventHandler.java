// Stand-in for the Windows COM bridge (com.obtenex.comjni): base of the event sinks that a COM source calls back
// through IDispatch.invoke. Here no COM source fires events; advise/unAdvise only keep track of the connected source.
package com.obtenex.comjni;

import com.obtenex.util.Guid;

public abstract class JDispEventHandler {

    private IUnknown mSource;

    protected JDispEventHandler() {
    }

    public void advise(IUnknown source, Guid diid) throws ComJniException {
        if (source == null) {
            throw new ComJniException("no event source", "JDispEventHandler.advise", 0x80004003, 0);
        }
        if (mSource != null) {
            throw new ComJniException("already connected", "JDispEventHandler.advise", 0x80040202, 0);
        }
        mSource = source;
    }

    public void unAdvise(IUnknown source) {
        if (mSource == source) {
            mSource = null;
        }
    }
}
