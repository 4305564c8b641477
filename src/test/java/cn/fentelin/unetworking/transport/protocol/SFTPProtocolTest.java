package cn.fentelin.unetworking.transport.protocol;

import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/** SFTP (1200) against an Apache MINA SSHD server on 127.0.0.1, user ufile/ufile-pass. */
@RunWith(RobolectricTestRunner.class)
public class SFTPProtocolTest extends PathProtocolTest {
    private static SshServer sshd;
    /** The SFTP root. */
    public static Path root;

    @BeforeClass
    public static void startSftp() throws Exception {
        Path dir = Files.createTempDirectory("ufile-sftp");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(18022);
        // The host key is generated into the temporary folder, so each run uses its own key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        sshd.setPasswordAuthenticator((user, password, session) -> "ufile".equals(user) && "ufile-pass".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The root subfolder becomes the top of what SFTP clients see, and the same path is stored
        // in the public field root for direct checks on disk.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root = Files.createDirectory(dir.resolve("root"))));
        sshd.start();
    }

    @AfterClass
    public static void stopSftp() throws Exception {
        // The argument true asks SSHD to stop immediately rather than wait for open sessions.
        sshd.stop(true);
    }

    /** As FragmentLoginSFTP builds it. */
    @Override
    CommonProtocolServer server(boolean good) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1").setAlias("sftp").setType(1200).setPort(18022)
                .setUser("ufile").setPassword(good ? "ufile-pass" : "wrong").setAnonymous(false).build();
    }
}
