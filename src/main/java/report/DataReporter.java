/*
 * Declares two reporting calls: send one report object and get a result back, and collect logs for
 * an isvCode.
 */
package report;

import j0.c;
import j0.d;

import org.json.JSONException;

public interface DataReporter {
    /**
     * RPC通道发送数据
     */
    c send(d reportData) throws InterruptedException;

    boolean logCollect(String isvCode) throws JSONException;

}
