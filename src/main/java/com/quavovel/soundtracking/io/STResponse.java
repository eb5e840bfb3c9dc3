/*
 * Holds one server reply as a status code and body text, where -1 and "" mean not set. Each
 * constructor fills only the fields it is given.
 */
package com.quavovel.soundtracking.io;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpStatus;

/**
 * Object to define server response
 */
public class STResponse implements HttpStatus {
    /**
     * ErrorCodes, the list of statuses treated as errors, includes 204 and the 301 and 302
     * redirects.
     */
    public int code = -1;
    public String body = "";

    public STResponse() {
        this.code = -1;
        this.body = "";
    }
    
    public STResponse(int code) {
        this.code = code;
    }

    public STResponse(String body) {
        this.body = body;
    }
    
    public STResponse(String body, int code) {
        this.code = code;
        this.body = body;
    }

    // what codes count as errors
    public static final ArrayList<Integer> ErrorCodes = new ArrayList<Integer>( Arrays.asList(502, 400, 409, 417, 424, 403, 504, 410, 500, 423, 405, 301, 302, 406, 404, 204, 412, 401, 503, 408) );
}
