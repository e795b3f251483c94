// Stand-in for the Alipay security SDK's data-report RPC, which is not served here.
// Converts report data to a request and an RPC answer back to a result.
package j0;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportAnswer;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import java.util.HashMap;

public class b {
    public static DataReportRequest b(d reportData) {
        DataReportRequest request = new DataReportRequest();
        request.type = reportData.type;
        request.data = new HashMap<>(reportData.data);
        return request;
    }

    public static c a(DataReportAnswer answer) {
        c result = new c();
        result.success = answer.success;
        result.isvCode = answer.isvCode;
        result.type = answer.type;
        result.data = new HashMap<>(answer.data);
        return result;
    }
}
