// Stand-in for the Alipay security SDK's data-report RPC, which is not served here.
// The report data handed to DataReporter.send.
package j0;

import java.util.HashMap;
import java.util.Map;

public class d {
    public String type;
    public Map<String, String> data = new HashMap<>();
}
