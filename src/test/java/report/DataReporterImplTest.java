/*
 * Checks DataReporterImpl.getInstance and its static reporter. A null context yields no instance.
 * The first successful call fixes the instance, its reporter and its isvCode, and send later
 * echoes these back in its result.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import j0.c;
import j0.d;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataReporterImplTest {

    private Context context;

    @Before
    public void setUp() {
        // Both statics outlive a test, so clearing them lets each test make the first getInstance
        // call itself.
        DataReporterImpl.instance = null;
        DataReporterImpl.reporter = null;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void nullContextGivesNull() {
        assertNull(DataReporterImpl.getInstance(null, "isv1"));
        assertNull(DataReporterImpl.reporter);
    }

    @Test
    public void firstReporterIsKeptAndSendRoundTrips() throws Exception {
        DataReporter first = DataReporterImpl.getInstance(context, "isv1");
        h0.a reporter = DataReporterImpl.reporter;

        assertSame(first, DataReporterImpl.getInstance(context, "other"));
        // The second call makes no new reporter either, so the shared static stays the first one.
        assertSame(reporter, DataReporterImpl.reporter);

        d data = new d();
        data.type = "event";
        data.data.put("k", "v");
        c result = first.send(data);

        assertTrue(result.success);
        assertEquals("isv1", result.isvCode); // the later "other" isvCode was ignored
        assertEquals("event", result.type);
        assertEquals("v", result.data.get("k"));
        // logCollect answers true for the code the instance was made with.
        assertTrue(first.logCollect("isv1"));
    }
}
