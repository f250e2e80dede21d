/*
 * Lists the two request methods, GET and POST.
 */
package com.symetix.neoapplib.utils;

public enum HttpReqType {
    GET, POST
}
