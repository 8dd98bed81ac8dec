/*
 * Holds one reader id string through a plain setter and getter.
 */
package com.lorrirex.service;

public class Reader {
    String readerid;

    public void setReaderID(String readerid) {
        this.readerid = readerid;
    }

    public String getReaderID() {
        return readerid;
    }
}
