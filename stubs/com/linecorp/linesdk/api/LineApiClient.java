// Stand-in for the LINE SDK (a sign-in service, not rebuilt): the API client, of which nothing is called here.
package com.linecorp.linesdk.api;

public interface LineApiClient {
}
