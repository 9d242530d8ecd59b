// Stand-in for the maker's framework HTTP callback of the same name (not shipped): written from
// the program's calls.
package com.velsaro.http.service;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;

public interface HttpBack {

    void print(String request);

    void success(HttpEntity httpEntity, String result, Object index);

    void error(StatusLine statusLine, HttpEntity httpEntity, String error);

    void fail(Exception e);
}
