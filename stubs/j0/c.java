// Stand-in for the Alipay security SDK's data-report RPC, which is not served here.
// The report result DataReporter.send returns.
package j0;

import java.util.HashMap;
import java.util.Map;

public class c {
    public boolean success;
    public String isvCode;
    public String type;
    public Map<String, String> data = new HashMap<>();
}
