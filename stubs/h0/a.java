// Stand-in for the Alipay security SDK's data-report RPC, which is not served here.
// The reporter: stamps its isvCode on each request and hands it to a local transport.
package h0;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportAnswer;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class a {
    final Context context;
    final String isvCode;

    a(Context context, String isvCode) {
        this.context = context;
        this.isvCode = isvCode;
    }

    public DataReportAnswer a(DataReportRequest request) {
        request.isvCode = isvCode;
        return Transport.call(request);
    }

    public boolean logCollect(String isvCode) throws JSONException {
        DataReportRequest request = new DataReportRequest();
        request.isvCode = isvCode;
        request.type = "logCollect";
        request.data.put("collect", new JSONObject().put("isvCode", isvCode)
                .put("packageName", context.getPackageName()).toString());
        return Transport.call(request).success;
    }

    // Local stand-in for the remote side: accepts a request that names an isvCode and echoes
    // back what it received.
    static class Transport {
        static DataReportAnswer call(DataReportRequest request) {
            DataReportAnswer answer = new DataReportAnswer();
            answer.success = request.isvCode != null && !request.isvCode.isEmpty();
            answer.isvCode = request.isvCode;
            answer.type = request.type;
            answer.data = new HashMap<>(request.data);
            return answer;
        }
    }
}
