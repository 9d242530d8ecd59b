// Stand-in for the maker's framework enum of the same name (not shipped): written from the
// program's calls.
package com.velsaro.util.datawrap;

public enum ResultCode {
    c_100(100),
    c_200(200),
    c_505(505);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
