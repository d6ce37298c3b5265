/*
 * Counter where enter returns a token that still accepts only until the next enter or bump.
 */
package cn.selvilin.tv;

final class ConfigEpoch {
    private long version;

    synchronized long enter() {
        version++;
        return version;
    }

    synchronized boolean still(long epoch) {
        return epoch == version;
    }

    synchronized void bump() {
        version++;
    }
}
