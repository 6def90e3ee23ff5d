// Stand-in for the Facebook SDK's HttpMethod (sign-in service, not rebuilt): the verbs a Graph
// request can use.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
