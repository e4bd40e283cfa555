// Stand-in for the Facebook SDK (a sign-in and social service not had here): a graph request's HTTP method.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
