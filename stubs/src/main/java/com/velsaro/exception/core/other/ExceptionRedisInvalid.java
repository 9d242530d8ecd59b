// Stand-in for the maker's framework exception of the same name (not shipped): written from the
// program's calls.
package com.velsaro.exception.core.other;

public class ExceptionRedisInvalid extends Exception {

    public ExceptionRedisInvalid(String message) {
        super(message);
    }
}
