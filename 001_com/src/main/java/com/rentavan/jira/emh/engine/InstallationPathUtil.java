package com.rentavan.jira.emh.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class InstallationPathUtil {

    private static final Logger LOG = Logger.getLogger( InstallationPathUtil.class );
    // Utility class - static only, never instantiated.
    private InstallationPathUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns the usable space on the disk where audit files are stored in MB
     * @return usable space in MB, or 0 if it could not be looked up
     */
    public static long getDiskFreeMB( File auditHome) {
        long ret = 0;
        try {
            final FileStore store = getFileStoreFor( auditHome/*filepath*/ );
            // Integer division truncates. For example, 1,572,864 bytes gives 1 MB, and anything
            // under 1 MB gives 0, which cannot be told apart from a failed lookup.
            LOG.debug("FileStore for JEMH audithome is: " + store.name());
            //Do the actual space calcs
            ret = (store.getUsableSpace() /*BYTES*/ / 1024L /*kiloBYTES*/ / 1024L /*megaBYTES*/);
        }
        catch (IOException e) {
            // Only IOException is caught, for example when auditHome does not exist; the method
            // then returns 0.
            LOG.error( "Unable to lookup local disk space usage", e );
        }

        return ret;
    }

    /**
     * Get a FileStore object for a given file
     * @param f the file
     * @return the FileStore holding the file
     * @throws IOException if the FileStore cannot be obtained
     */
    public static FileStore getFileStoreFor( File f /* filepath */) throws IOException {
        return Files.getFileStore( f.toPath() );
    }
}
