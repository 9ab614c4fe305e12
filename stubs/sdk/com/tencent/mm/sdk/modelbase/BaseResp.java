// Stands in for the WeChat SDK: an answer of the WeChat app (errCode 0 = done).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String transaction;
}
