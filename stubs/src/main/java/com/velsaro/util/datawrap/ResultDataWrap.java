// Stand-in for the maker's framework result holder of the same name (not shipped): written from
// the program's calls. The code's number stands under "code", the payload under "data".
package com.velsaro.util.datawrap;

import java.util.HashMap;

public class ResultDataWrap extends HashMap<String, Object> {

    public ResultDataWrap() {
        put("code", ResultCode.c_200.getCode());
    }

    public ResultDataWrap(ResultCode code, Object data) {
        put("code", code.getCode());
        put("data", data);
    }

    public ResultDataWrap putData(Object data) {
        put("data", data);
        return this;
    }
}
