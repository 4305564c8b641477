/*
 * Runs PathProtocolTest's shared cases against an NFSv3 server that scripts/nfs.sh starts before
 * the class and stops after it. The entity is anonymous, with an empty user and password.
 */
package cn.fentelin.unetworking.transport.protocol;

import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** NFSv3 (1500) against the nfs-ganesha of scripts/nfs.sh, without account. */
@RunWith(RobolectricTestRunner.class)
public class NFSProtocolTest extends PathProtocolTest {

    @BeforeClass
    public static void startNfs() throws Exception {
        // The start script must exit with 0; the exit status of the stop script is not checked.
        assertEquals(0, new ProcessBuilder("scripts/nfs.sh", "start").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopNfs() throws Exception {
        new ProcessBuilder("scripts/nfs.sh", "stop").inheritIO().start().waitFor();
    }

    /** As FragmentLoginNFS builds it: host "address/path", anonymous. */
    @Override
    CommonProtocolServer server(boolean good) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost(good ? "127.0.0.1/tmp/ufile-nfs" : "127.0.0.1/tmp/none").setAlias("nfs").setType(1500)
                .setPort(2049).setUser("").setPassword("").setAnonymous(true).build();
    }

    @Override
    int badLogin() {
        // An unexported path gives 0, the same code as a host with no server at all.
        return 0;
    }
}
