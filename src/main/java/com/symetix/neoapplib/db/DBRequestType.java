/*
 * Two request sources: the local database (DB) or a REST service.
 */
package com.symetix.neoapplib.db;

public enum DBRequestType {
    DB,
    REST;
}
