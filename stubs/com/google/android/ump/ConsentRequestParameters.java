// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), served only
// from Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.android.ump;

public class ConsentRequestParameters {
    final boolean tagForUnderAgeOfConsent;
    final ConsentDebugSettings debugSettings;

    ConsentRequestParameters(boolean tagForUnderAgeOfConsent, ConsentDebugSettings debugSettings) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
        this.debugSettings = debugSettings;
    }

    public static class Builder {
        private boolean m_tagForUnderAgeOfConsent;
        private ConsentDebugSettings m_debugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            m_tagForUnderAgeOfConsent = underAge;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            m_debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(m_tagForUnderAgeOfConsent, m_debugSettings);
        }
    }
}
