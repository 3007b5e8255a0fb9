package com.ibm.jsse;

import java.util.Arrays;

import com.ibm.sslite.SessionState;

//
// Keeps the last session of one side, so that a resumed session gives the
// same SslSession.
//
final class SessionSlot
{
    private int index;
    private SslSession last;

    void setIndex(int index)
    {
        this.index = index;
    }

    synchronized SslSession getSession(SessionState state, SslContextImpl params)
    {
        if (last == null || !Arrays.equals(last.state.id, state.id))
            last = new SslSession(state, params);
        else
            last.state = state;
        return last;
    }
}
