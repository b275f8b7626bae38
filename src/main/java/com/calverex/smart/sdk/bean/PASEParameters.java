/*
 * Gathers the inputs for PASE into an object whose fields cannot be reassigned. Callers chain the
 * builder's setters in any order and then call build, which copies the builder's current values.
 * Anything not set keeps its Java default: 0 for the pin code, null for the others.
 */
package com.calverex.smart.sdk.bean;

/**
 * What PASE needs: the setup pin code, the discovered device and, for Thread, the gateway.
 */
public class PASEParameters {
    public final long setupPinCode;
    public final DiscoveryResult discoveryResult;
    public final String gwId;

    /**
     * Package-private, so code outside this package gets an instance only through the builder.
     */
    PASEParameters(PASEParametersBuilder builder) {
        this.setupPinCode = builder.setupPinCode;
        this.discoveryResult = builder.discoveryResult;
        this.gwId = builder.gwId;
    }

    public static class PASEParametersBuilder {
        private long setupPinCode;
        private DiscoveryResult discoveryResult;
        private String gwId;

        public PASEParametersBuilder setupPinCode(long setupPinCode) {
            this.setupPinCode = setupPinCode;
            return this;
        }

        public PASEParametersBuilder discoveryResult(DiscoveryResult discoveryResult) {
            this.discoveryResult = discoveryResult;
            return this;
        }

        public PASEParametersBuilder gwId(String gwId) {
            this.gwId = gwId;
            return this;
        }

        public PASEParameters build() {
            return new PASEParameters(this);
        }
    }
}
