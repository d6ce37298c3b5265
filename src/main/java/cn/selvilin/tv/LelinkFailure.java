package cn.selvilin.tv;

import java.io.IOException;

/**
 * A Lelink protocol failure: code names what was refused, and is the reason that the server
 * logs and reports when it ends a session.
 */
final class LelinkFailure extends IOException {
    final String code;

    LelinkFailure(String code) { super(code); this.code = code; }
}
