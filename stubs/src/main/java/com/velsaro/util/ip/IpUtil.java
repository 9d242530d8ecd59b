// Stand-in for the maker's framework class of the same name (not shipped): written from the
// program's calls.
package com.velsaro.util.ip;

import javax.servlet.http.HttpServletRequest;

public class IpUtil {

    /** The first X-Forwarded-For address, else the remote address; null for no request. */
    public static String getIpAddress(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty() && !"unknown".equalsIgnoreCase(forwarded.trim())) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
