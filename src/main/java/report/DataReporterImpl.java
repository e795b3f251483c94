/*
 * Implements DataReporter as a lazily created shared instance that delegates to one static
 * reporter field. send converts the report with j0.b before passing it on, and logCollect forwards
 * the isvCode directly.
 */
package report;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import h0.d;

import j0.c;

import org.json.JSONException;

public class DataReporterImpl implements DataReporter {

    public static DataReporter instance;

    public static h0.a reporter;

    public static DataReporter getInstance(Context context, String isvCode) {
        // A null context returns null, even when an instance already exists.
        if (context == null) {
            return null;
        }

        // Only the first call with a non-null context builds the reporter; later calls return the
        // same instance and ignore their context and isvCode.
        if (instance == null) {
            reporter = d.a(context, isvCode);
            instance = new DataReporterImpl();
        }
        return instance;
    }

    @Override
    public c send(j0.d reportData) throws InterruptedException {
        DataReportRequest request = j0.b.b(reportData);
        return j0.b.a(reporter.a(request));
    }

    @Override
    public boolean logCollect(String isvCode) throws JSONException {
        return reporter.logCollect(isvCode);
    }

}
