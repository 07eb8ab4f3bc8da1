// Stand-in for the Facebook SDK's HttpMethod (facebook-core, a sign-in service that can't be had
// here). The program passes null, which means GET.
package com.facebook;

public enum HttpMethod {
    /**
     * The SDK also has POST and DELETE.
     */
    GET
}
