import com.lf.vfslib.VFSLib;
import com.lf.vfslib.net.VFSConnection;
import com.lf.vfslib.net.VFSFileSystemManager;
import com.lf.vfslib.net.VFSUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.vfs2.FileObject;

/** A caller's use of VFSLib: providers behind the licence, then a connection on a local folder. */
public class Example {
    public static void main(String[] args) throws Exception {
        VFSFileSystemManager manager = new VFSFileSystemManager();

        // Without a licence the S3 provider is refused (VFSLIB-0023 is printed)
        System.out.println("S3 provider: " + VFSLib.getSharedInstance().addProviderAmazonS3(manager));

        // A connection to a local folder
        String folder = Files.createTempDirectory("vfslib-example").toUri().getPath();
        // The ID is chosen against the manager's current connections, and the connection is added
        // only after its protocol and path are set.
        VFSConnection local = new VFSConnection(manager, VFSConnection.getUniqueConnectionID(manager.getConnections()));
        local.setProtocol("file");
        // The path comes from the folder's URI, so it uses forward slashes on every platform.
        local.getCache().setObject(VFSConnection.PARAM_PATH, folder);
        manager.addConnection(local);

        FileObject dir = manager.resolveFile(local.getURI(), local);
        byte[] data = "Hello from VFSLib".getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count of the text, which is exactly what the stream
        // holds.
        VFSUtils.writeFile(dir.resolveFile("hello.txt"), new ByteArrayInputStream(data), data.length);

        System.out.println("Listing of " + dir);
        for (FileObject child : VFSUtils.getChildren(dir)) {
            System.out.println("  " + child.getName().getBaseName() + " (" + child.getContent().getSize() + " bytes)");
        }
    }
}
