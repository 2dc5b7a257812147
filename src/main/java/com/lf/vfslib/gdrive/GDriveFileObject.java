package com.lf.vfslib.gdrive;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * VFS file object backed by one file or folder of a Google Drive; the path is resolved title by
 * title through the folder tree, starting at the drive's root folder.
 */
public class GDriveFileObject extends AbstractFileObject<GDriveFileSystem> implements FileObject {

    /**
     * The MIME type Google Drive gives to folders.
     */
    protected static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    // >> General
    protected final GDriveFileSystem fileSystem;
    protected String relPath = null;
    // << General

    // >> Specific
    protected File driveFile = null;
    // << Specific

    public GDriveFileObject(AbstractFileName name, GDriveFileSystem filesystem) throws FileSystemException {
        super(name, filesystem);
        fileSystem = filesystem;

        // Path relative to the file system root, decoded; the root itself becomes "" so statSelf
        // can detect it.
        relPath = UriParser.decode(filesystem.getRootName().getRelativeName(name));
        if (relPath.equals(".")) {
            relPath = "";
        }
    }

    /**
     * Returns the Drive title of this file, the last segment of relPath.
     */
    protected String getTitle() {
        // lastIndexOf gives -1 for a path without '/', so the whole path is the title; "a/b/c.txt"
        // gives "c.txt".
        return relPath.substring(relPath.lastIndexOf('/') + 1);
    }

    /**
     * Resolves the parent folder and returns its Drive id, or null when the parent does not exist.
     */
    protected String getParentId() throws Exception {
        // Callers use this only for non-root paths. The parent's statSelf resolves its own parent
        // in turn, so the lookup climbs one Drive call per level.
        GDriveFileObject parent = (GDriveFileObject) FileObjectUtils.getAbstractFileObject(getParent());
        parent.statSelf();
        return parent.driveFile != null ? parent.driveFile.getId() : null;
    }

    /**
     * Lists the files of the folder with the given id that are not in the trash, only those with
     * the given title when a title is given. Follows the page tokens, so long folders come whole.
     */
    protected static List<File> listFiles(Drive drive, String folderid, String title) throws IOException {
        // Quotes and backslashes in a title are escaped with a backslash inside the query string.
        String query = "'" + folderid + "' in parents"
                + (title != null ? " and title = '" + title.replace("\\", "\\\\").replace("'", "\\'") + "'" : "")
                + " and trashed = false";
        List<File> files = new ArrayList<File>();
        // Example: folder "abc" and title "it's" give "'abc' in parents and title = 'it\'s' and
        // trashed = false".
        Drive.Files.List request = drive.files().list().setQ(query);
        do {
            FileList list = request.execute();
            files.addAll(list.getItems());
            // The next page token is set before the check, so a null or empty token ends the loop
            // after the last page.
            request.setPageToken(list.getNextPageToken());
        } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        return files;
    }

    @Override
    protected void doDetach() throws Exception {
        // A refresh forgets the Drive metadata, so the next access fetches it anew.
        driveFile = null;
    }

    @Override
    protected FileType doGetType() throws Exception {
        statSelf();

        if (driveFile == null) {
            return FileType.IMAGINARY;
        }
        // Google documents have other MIME types, so they count as FILE here.
        return FOLDER_MIME_TYPE.equals(driveFile.getMimeType()) ? FileType.FOLDER : FileType.FILE;
    }

    /**
     * Resolves relPath to its Drive file: the root folder is fetched by its alias "root", any other
     * path is looked up by title in its parent folder, which resolves itself the same way.
     * Returns early once resolved; driveFile stays null when nothing is found, and onChange clears
     * it to force a fresh lookup.
     */
    protected void statSelf() throws Exception {
        // The cached metadata is cleared by doDetach and onChange, and primed by
        // doListChildrenResolved.
        if (driveFile != null) {
            return;
        }

        // The parent is resolved before this object takes a client, so no thread holds two.
        String parentid = relPath.isEmpty() ? null : getParentId();
        // A missing parent means this path cannot exist either; driveFile stays null, so the type
        // is IMAGINARY.
        if (!relPath.isEmpty() && parentid == null) {
            return;
        }

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            // parentid is null here only for the root, because a missing parent returned above.
            if (parentid == null) {
                driveFile = client.getClient().files().get("root").execute();
            } else {
                // Drive allows several files of one title in a folder; the first one is taken.
                List<File> found = listFiles(client.getClient(), parentid, getTitle());
                driveFile = found.isEmpty() ? null : found.get(0);
            }
        } finally {
            // Each getClient must be matched by putClient, or the wrapper stays locked.
            fileSystem.putClient(client);
        }
    }

    @Override
    protected void onChange() throws Exception {
        driveFile = null;
    }

    @Override
    protected void doCreateFolder() throws Exception {
        // VFS has created the parent folder already.
        String parentid = getParentId();

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            File folder = new File().setTitle(getTitle()).setMimeType(FOLDER_MIME_TYPE)
                    .setParents(Collections.singletonList(new ParentReference().setId(parentid)));
            client.getClient().files().insert(folder).execute();
        } finally {
            fileSystem.putClient(client);
        }
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception {
        statSelf();

        // getValue is milliseconds since the epoch, the unit VFS expects.
        if (driveFile == null || driveFile.getModifiedDate() == null) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "UNKNOWN_MOD_TIME_ERROR"));
        }
        return driveFile.getModifiedDate().getValue();
    }

    @Override
    protected boolean doSetLastModifiedTime(long modtime) throws Exception {
        statSelf();

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            // setModifiedDate makes Drive take the date from the request body instead of the time of
            // the request; the answer is the updated metadata.
            File changes = new File().setModifiedDate(new DateTime(modtime));
            // Storing the answer keeps the cached metadata in step with the new date.
            driveFile = client.getClient().files().patch(driveFile.getId(), changes).setSetModifiedDate(true).execute();
            return true;
        } catch (Exception e) {
            // Any failure is wrapped, and the finally block still releases the client.
            throw new FileSystemException(VFSLibSettings.getUserText(GDriveClientWrapper.class, "SET_MOD_TIME_ERROR"), e);
        } finally {
            fileSystem.putClient(client);
        }
    }

    @Override
    protected void doDelete() throws Exception {
        statSelf();

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            // The trash is used only when the options ask for it; otherwise the file is gone for good.
            Boolean trash = GDriveFileSystemConfigBuilder.getSharedInstance().getUseTrash(fileSystem.getFileSystemOptions());
            // An unset option gives null, which counts as false, so the file is deleted for good.
            if (Boolean.TRUE.equals(trash)) {
                client.getClient().files().trash(driveFile.getId()).execute();
            } else {
                client.getClient().files().delete(driveFile.getId()).execute();
            }
        } finally {
            fileSystem.putClient(client);
        }
    }

    @Override
    protected void doRename(FileObject newfile) throws Exception {
        statSelf();

        if (driveFile == null) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "RENAME_ERROR"));
        }
        // One patch gives the new title and the new parent folder; files and folders keep their id,
        // so a folder moves with all its content.
        GDriveFileObject target = (GDriveFileObject) FileObjectUtils.getAbstractFileObject(newfile);
        // The target's parent is resolved before this object takes a client, as in statSelf.
        File changes = new File().setTitle(target.getTitle())
                .setParents(Collections.singletonList(new ParentReference().setId(target.getParentId())));

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            client.getClient().files().patch(driveFile.getId(), changes).execute();
        } finally {
            fileSystem.putClient(client);
        }
    }

    @Override
    protected FileObject[] doListChildrenResolved() throws Exception {
        statSelf();

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            // A null title lists every child that is not in the trash.
            List<File> files = listFiles(client.getClient(), driveFile.getId(), null);
            FileObject[] array = new FileObject[files.size()];
            for (int i = 0; i < array.length; i++) {
                // Encoding escapes '%' in a title, so resolveName decodes it back to the same
                // title.
                array[i] = fileSystem.resolveFile(getFileSystem().getFileSystemManager().resolveName(
                        getName(), UriParser.encode(files.get(i).getTitle()), NameScope.CHILD));
                // The listing already holds each child's metadata, so the child needs no lookup.
                ((GDriveFileObject) FileObjectUtils.getAbstractFileObject(array[i])).driveFile = files.get(i);
            }
            return array;
        } finally {
            fileSystem.putClient(client);
        }
    }

    @Override
    protected String[] doListChildren() throws Exception {
        FileObject[] childs = doListChildrenResolved();
        String[] result = new String[childs.length];

        for (int i = 0; i < childs.length; i++) {
            result[i] = childs[i].getName().getBaseName();
        }
        return result;
    }

    @Override
    protected long doGetContentSize() throws Exception {
        statSelf();

        // Google documents carry no size, as they have no stored content.
        if (driveFile == null || driveFile.getFileSize() == null) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "UNKNOWN_SIZE_ERROR"));
        }
        // The size is in bytes; the Long unboxes safely, because null was rejected above.
        return driveFile.getFileSize();
    }

    @Override
    protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception {
        return new GDriveRandomAccessContent(this, mode);
    }

    @Override
    protected InputStream doGetInputStream(int buffersize) throws Exception {
        statSelf();

        // getType reuses the metadata statSelf just loaded; folders and missing files have no
        // content.
        if (!getType().hasContent()) {
            String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "READ_NOT_FILE_ERROR");
            throw new FileSystemException(text, getName());
        }

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            // The wrapped stream returns the client on close, so the client stays locked until the
            // caller closes it.
            return new GDriveInputStream(client, client.getClient().files().get(driveFile.getId()).executeMediaAsInputStream());
        } catch (Exception e) {
            fileSystem.putClient(client);
            throw e;
        }
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception {
        statSelf();

        // A new file is inserted into its parent folder; an existing one gets new content under its id.
        File metadata = new File();
        // The parent is resolved before the client is taken, so no thread holds two.
        if (driveFile == null) {
            metadata.setTitle(getTitle()).setParents(Collections.singletonList(new ParentReference().setId(getParentId())));
        }

        GDriveClientWrapper client = fileSystem.getClient();
        try {
            PipedOutputStream postream = new PipedOutputStream();
            // A 4096-byte pipe feeds the upload thread; writes block until the thread consumes data.
            final PipedInputStream pistream = new PipedInputStream(postream, 4096);
            InputStreamContent content = new InputStreamContent(null, pistream);
            Drive.Files files = client.getClient().files();
            final AbstractGoogleClientRequest<File> request = driveFile == null
                    ? files.insert(metadata, content) : files.update(driveFile.getId(), metadata, content);
            // One multipart request carries metadata and content, however long the content is.
            request.getMediaHttpUploader().setDirectUploadEnabled(true);

            // The output stream owns the client from here on and releases it in onClose.
            final GDriveOutputStream ostream = new GDriveOutputStream(client, postream);
            // The request reads the pipe on its own thread; reading and writing a pipe on one
            // thread can block forever once the buffer is full.
            ostream.requester = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // execute reads the pipe until the writer's side is closed, which ends the
                        // content.
                        request.execute();
                    } catch (Exception e) {
                        // Kept for the writer's close; closing the pipe stops further writes.
                        ostream.failure = e;
                        try {
                            pistream.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }, "[vfslib] Google Drive Uploader");
            ostream.requester.start();
            return ostream;
        } catch (Exception e) {
            // Reached only before the upload thread exists; once it runs, the stream's onClose
            // releases the client.
            fileSystem.putClient(client);
            throw e;
        }
    }

    private class GDriveInputStream extends MonitorInputStream {
        private GDriveClientWrapper client = null;

        public GDriveInputStream(GDriveClientWrapper client, InputStream in) {
            super(in);
            this.client = client;
        }

        @Override
        protected void onClose() throws IOException {
            // Release Reference Of Google Drive Client Wrapper
            fileSystem.putClient(client);
        }
    }

    private class GDriveOutputStream extends MonitorOutputStream {
        private GDriveClientWrapper client = null;
        private Thread requester = null;
        /**
         * Written by the upload thread and read by the closing thread; join also makes the write
         * visible.
         */
        private volatile Exception failure = null;

        public GDriveOutputStream(GDriveClientWrapper client, OutputStream out) {
            super(out);
            this.client = client;
        }

        @Override
        protected void onClose() throws IOException {
            // MonitorOutputStream closes the pipe before onClose, so the upload has seen the end
            // of the content and join can return.
            try {
                // Closing waits for the upload to finish before releasing the client.
                requester.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller; the client is still released
                // below.
                Thread.currentThread().interrupt();
            }
            fileSystem.putClient(client);
            // A failed upload is reported to the writer instead of passing silently.
            if (failure != null) {
                throw new IOException(failure);
            }
        }
    }
}
