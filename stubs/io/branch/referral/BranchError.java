// Stand-in for the Branch SDK's BranchError (io.branch.sdk.android:library): the failure the
// Branch stand-in hands its listeners. Called members only.
package io.branch.referral;

public class BranchError {
    private final String message;

    /**
     * This stub carries no error code, unlike Branch's BranchError.
     */
    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
