// Stand-in for the maker's framework class of the same name (not shipped): written from the
// program's calls.
package com.velsaro.util.uuid;

import java.util.UUID;

public class JUUID {

    /** 32 hex characters, within WeChat's nonce_str limit. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
