// Stand-in for org.linphone.core.Reason (linphone SDK; not served).
package org.linphone.core;

public enum Reason {
    None, NoResponse, Forbidden, Declined, NotFound, NotAnswered, Busy, IOError, Unknown
}
