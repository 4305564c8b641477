/*
 * Runs PathProtocolTest's shared cases against an Apache FtpServer over plain FTP, and adds a test
 * for both TLS variants. startFtp runs once per class: it makes an RSA key with the JDK's keytool,
 * opens one listener on 18021 for plain FTP and AUTH TLS and one on 18990 for implicit TLS, and
 * adds a single user with write permission. server(good) gives the plain FTP entity, while the
 * static server(type, port, password) also builds the TLS ones.
 */
package cn.fentelin.unetworking.transport.protocol;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest.read;
import static cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * FTP (1100) against an Apache FtpServer on 127.0.0.1 (user ufile/ufile-pass), which also takes
 * AUTH TLS there (1101) and implicit TLS on a second port (1102), with a key made by keytool. TLS is
 * the JDK's here: Robolectric's Conscrypt breaks its server side.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FTPProtocolTest extends PathProtocolTest {
    /**
     * Static, so one server serves every test in the class and is stopped after the last one.
     */
    private static FtpServer ftpServer;
    /** The user's home folder, the FTP root. */
    public static File root;

    @BeforeClass
    public static void startFtp() throws Exception {
        File dir = Files.createTempDirectory("ufile-ftp").toFile();
        File keystore = new File(dir, "ftp.jks");
        // keytool runs as a child process and must exit with 0; inheritIO shows its output in the
        // test log.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storepass", "ufile-pass", "-keyalg", "RSA", "-dname", "CN=127.0.0.1")
                .inheritIO().start().waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("ufile-pass");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setPort(18021);
        // createListener is called between the settings changes, so this listener is made on 18021
        // without implicit TLS before the factory is switched to port 18990 with implicit TLS.
        factory.addListener("default", listener.createListener());
        listener.setPort(18990);
        listener.setImplicitSsl(true);
        factory.addListener("implicit", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ufile");
        user.setPassword("ufile-pass");
        root = new File(dir, "root");
        // The home folder is the FTP root returned by getRootDir.
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // The folder must be newly made here, so the user has an existing, empty home.
        assertEquals(true, new File(user.getHomeDirectory()).mkdir());
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    @AfterClass
    public static void stopFtp() {
        ftpServer.stop();
    }

    /** As FragmentLoginFTP builds it. */
    static CommonProtocolServer server(int type, int port, String password) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1").setAlias("ftp").setType(type).setPort(port)
                .setUser("ufile").setPassword(password).setAnonymous(false).build();
    }

    @Override
    CommonProtocolServer server(boolean good) {
        // Plain FTP on the explicit port; the bad variant uses the wrong password for the same
        // user.
        return server(1100, 18021, good ? "ufile-pass" : "wrong");
    }

    @Test
    public void tlsLogsInAndTransfers() throws Exception {
        for (CommonProtocolServer server : new CommonProtocolServer[]{server(1101, 18021, "ufile-pass"),
                server(1102, 18990, "ufile-pass")}) {
            // Each TLS variant must log in with the code the shared login test expects for a good
            // account.
            assertEquals(1, server.login());
            String name = "t" + System.nanoTime();
            assertNotNull(server.createFolder(server.getRootDir(), name, null));
            // One appendBy adds both the folder and the file name.
            SmartPath file = server.getRootDir().appendBy(name + "/a.txt", name + "/a.txt", true);
            write(server, file, "secret");
            assertEquals("secret", new String(read(server, file)));
        }
        // With implicit TLS a wrong password gives 3, the same code as the default badLogin.
        assertEquals(3, server(1102, 18990, "wrong").login());
    }
}
