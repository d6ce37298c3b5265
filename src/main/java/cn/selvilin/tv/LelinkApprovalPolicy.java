/*
 * Static-only holder for one automatic-approval rule; the private constructor blocks
 * instantiation.
 */
package cn.selvilin.tv;

final class LelinkApprovalPolicy {
    private LelinkApprovalPolicy() {}

    /** Approval is automatic only outside combined tunnel mode and when auto-connect is enabled. */
    static boolean automaticApproval(boolean combinedTunnelMode, boolean autoConnectEnabled) {
        return !combinedTunnelMode && autoConnectEnabled;
    }
}
