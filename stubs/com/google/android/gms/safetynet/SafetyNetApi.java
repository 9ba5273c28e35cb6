/*
 * Stand-in for play-services-safetynet (not available here): holds the attestation response type.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {
        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        /** The signed attestation (a JWS). */
        public String getJwsResult() {
            return jwsResult;
        }
    }
}
