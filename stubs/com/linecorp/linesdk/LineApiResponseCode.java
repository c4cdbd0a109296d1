// Stand-in for the LINE SDK (a sign-in service, not rebuilt): the response codes of a login.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, INTERNAL_ERROR
}
