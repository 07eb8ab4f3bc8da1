// Stand-in for ironSource LevelPlay (com.unity3d.ads-mediation:mediation-sdk), served only from ironSource's
// own repository. Called members only, written from the callers in this tree.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final int m_errorCode;
    private final String m_errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        m_errorCode = errorCode;
        m_errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    @Override
    public String toString() {
        return m_errorCode + ": " + m_errorMessage;
    }
}
