// Stand-in for the Alipay security SDK's data-report RPC, which is not served here.
// The request the reporter sends.
package com.alipay.tscenter.biz.rpc.report.general.model;

import java.util.HashMap;
import java.util.Map;

public class DataReportRequest {
    public String isvCode;
    public String type;
    public Map<String, String> data = new HashMap<>();
}
