// Stand-in for the Facebook SDK: not rebuilt; an empty Graph API response.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
