package com.prirevik.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTools {
    /** Filter that accepts every file. */
    public static class DefaultFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return true;
        }
    }


    /** Delete the provided directory
     *
     * @param refDir - Directory to delete
     * @param bDeleteSubDirs - Whether to delete the sub directories of refDir as well
     * @return true if deleting successfully is done, false if deleting failed
     */
    public static boolean deleteDir(File refDir, boolean bDeleteSubDirs) {

        boolean bRetValue = true;
        // Anything that is not a directory, including a missing path, gives false and nothing is
        // deleted.
        if (refDir.isDirectory() == true) {
            // Delete all files within the directory
            File[] fileListInDirectory = refDir.listFiles();
            boolean bFullCleanUp = true;
            // listFiles gives null on an I/O error. An empty or null listing goes straight to
            // deleting the directory itself.
            if (fileListInDirectory != null && fileListInDirectory.length != 0) {
                if (bDeleteSubDirs == true) {
                    for (File fileItem : fileListInDirectory) {
                        if (fileItem.isFile()) {
                            boolean bDeleteSuccess = fileItem.delete();
                            // Keeps deleting after a failure so as much as possible is removed.
                            // Any single failure makes the result false.
                            bFullCleanUp = bDeleteSuccess && bFullCleanUp;
                        } else if (fileItem.isDirectory()) {
                            boolean bDeleteSuccess = deleteDir(fileItem, bDeleteSubDirs);
                            bFullCleanUp = bDeleteSuccess && bFullCleanUp;
                        }
                    }
                } else {
                    // Content is left in place, so the clean up is not complete
                    bFullCleanUp = false;
                }
            }

            // The files are deleted, delete the directory
            boolean bDeleteSuccess = refDir.delete();
            // Success needs both the directory itself and all of its content gone.
            bRetValue = bDeleteSuccess && bFullCleanUp;
        }
        else {
            // Ignore the file
            bRetValue = false;
        }
        return bRetValue;
    }

    /** Delete the provided directory
     *
     * @param strPath - Path to delete
     * @param bDeleteSubDirs - Whether to delete the sub directories of refDir as well
     * @return true if deleting successfully is done, false if deleting failed
     */
    public static boolean deleteDir(String strPath, boolean bDeleteSubDirs) {
        File refDir = new File(strPath);
        return deleteDir(refDir, bDeleteSubDirs);
    }

    /** Delete the content of a directory
     *
     * @param refDir - Directory to delete
     * @param bDeleteSubDirs - Whether to delete the sub directories of refDir as well
     * @return true if deleting successfully is done, false if deleting failed
     */
    public static boolean deleteDirContent(File refDir, boolean bDeleteSubDirs) {
        boolean bRetValue = false;
        // Keeps refDir itself. A path that is not a directory gives false.
        if (refDir.isDirectory() == true) {
            bRetValue = true;
            // Delete all files within the directory
            File[] fileListInDirectory = refDir.listFiles();
            // A null listing, from an I/O error, still reports success.
            if (fileListInDirectory != null) {
                // Without bDeleteSubDirs, subdirectories are left alone and do not affect the
                // result.
                for (File fileItem : fileListInDirectory) {
                    if (fileItem.isFile()) {
                        boolean bDeleteSuccess = fileItem.delete();
                        bRetValue = bDeleteSuccess && bRetValue;
                    }
                    else if (bDeleteSubDirs == true && fileItem.isDirectory()) {
                        // The subdirectory is emptied first because File.delete removes only empty
                        // directories.
                        boolean bDeleteSuccess = deleteDirContent(fileItem, bDeleteSubDirs) && bRetValue;
                        // Delete the folder if it is now empty
                        bDeleteSuccess = fileItem.delete() && bDeleteSuccess;
                        bRetValue = bDeleteSuccess && bRetValue;
                    }
                }
            }
        }
        else {
            // Ignore the file
            bRetValue = false;
        }
        return bRetValue;
    }

    /** Delete the content of a directory
     *
     * @param strPath - Directory to delete
     * @param bDeleteSubDirs - Whether to delete the sub directories of refDir as well
     * @return true if deleting successfully is done, false if deleting failed
     */
    public static boolean deleteDirContent(String strPath, boolean bDeleteSubDirs) {
        File refDir = new File(strPath);
        return deleteDirContent(refDir, bDeleteSubDirs);
    }

    public static long dirSize(File dir, boolean recurse) {

        // Sums plain file lengths. Without recurse, subdirectories count as 0. An unreadable
        // directory gives 0.
        long result = 0;

        // Tally up the file sizes.
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                // Recursively count the contents of sub dirs.
                if (f.isDirectory()) {
                    if (recurse) {
                        result += dirSize(f, recurse);
                    }
                }
                else {
                    result += f.length();
                }
            }
        }

        return result;
    }

    public static void clearFolder(String folderName) {
    	clearFolder(folderName, new DefaultFileFilter());
    }
    
    public static void clearFolder(String folderName, FileFilter filter) {
        File folder = new File(folderName);
        if (folder.exists()) {
            File[] files = folder.listFiles();

            for (int ix = 0; files != null && ix < files.length; ix++) {
            	if (filter.accept(files[ix])) {
	                // Deletes only direct entries the filter accepts. A file that vanished
	                // meanwhile is tolerated, but an entry that still exists, such as a non-empty
	                // subdirectory, throws.
	                if (!files[ix].delete() && files[ix].exists()) {
	                    throw new RuntimeException("Clear folder failed: " + files[ix]);
	                }
            	}
            }
        }
    }

    public static void deleteFolderSubdirs(String folderName, FileFilter filter) {
        File folder = new File(folderName);

        if (folder.exists()) {
        	// Contents go first since File.delete removes only empty directories. Entries the
        	// filter rejects remain and make the delete below throw.
        	clearFolderSubdirs(folderName, filter);
            if (!folder.delete()) {
                throw new RuntimeException("Clear folder failed");
            }
        }
    }

    public static void deleteFolderSubdirs(String folderName) {
    	deleteFolderSubdirs(folderName, new DefaultFileFilter());
    }

    public static void clearFolderSubdirs(String folderName, FileFilter filter) {
        File folder = new File(folderName);

        if (folder.exists()) {
            File[] files = folder.listFiles();

            for (int ix = 0; files != null && ix < files.length; ix++) {
            	if (filter.accept(files[ix])) {
            		// The filter applies at every level. A subdirectory holding rejected entries
            		// cannot be deleted and throws.
            		if (files[ix].isDirectory()) {
            			clearFolderSubdirs(files[ix].getAbsolutePath(), filter);
            		}
	                if (!files[ix].delete()) {
	                    throw new RuntimeException("Clear folder failed");
	                }
            	}
            }
        }
    }

    public static File assureDirectory(File dir) {
        if (dir.isFile()) {
            throw new RuntimeException("File " +dir.getAbsolutePath() + " exists and is a regular file.");
        }
        if (!dir.isDirectory()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
        return dir;
    }

    public static File assureDirectory(String dir) {
        File f = new File(dir);
        return assureDirectory(f);
    }

    public static File[] listFiles(String dir, final String... extensions) {
        File f = new File(dir);

        if (!f.isDirectory()) {
            throw new RuntimeException("Directory " +dir +"is missing or is not a directory");
        }
        return f.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Matches by name suffix and only for regular files. An extension without the dot,
                // like "jpg", also matches "xjpg". The returned array can be null if listing
                // fails.
                if (pathname.isFile()) {
                    for (String s : extensions) {
                        if (pathname.getName().endsWith(s)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }


    /**
     * Buffers for cleanUpSeparators, shared by every caller, hence the concurrent wrapper.
     */
    private static ConcurrentObjectPool<StringBuffer> stringBufferPool = new ObjectPool<StringBuffer>(5).getConcurrent();

    /**
     * A run of one or more slashes or backslashes, in any mix.
     */
    static final Pattern separatorPattern = Pattern.compile("[/\\\\]+");

    public static String getPath(String... components) {
        String fullPath;
        if (components.length == 0) {
            fullPath = "";
        }
        else  {
            // Capacity is only a guess of 12 chars per component.
            StringBuilder sb = new StringBuilder(components.length * 12);
            sb.append(components[0]);
            for (int i = 1; i < components.length; i++) {
                // Components after the first null are dropped. With "/" as separator, ("a/", "b",
                // null, "c") gives "a/b".
                if (components[i] == null) {
                    break;
                }
                sb.append(File.separator).append(components[i]);
            }
            fullPath = cleanUpSeparators(sb);
        }
        return fullPath;
    }

    public static String cleanUpSeparators(StringBuilder sb) {
        StringBuffer sbOut = stringBufferPool.getObject();
        // A fresh buffer is created when the pool is empty. Either way it goes back to the pool at
        // the end.
        if (sbOut == null) {
            sbOut = new StringBuffer(sb.length());
        }
        // Pooled buffers still hold text from earlier calls.
        sbOut.setLength(0);
        String fullPath;
        Matcher m = separatorPattern.matcher(sb);
        boolean separatorFound = m.find();
        while (separatorFound) {
            m.appendReplacement(sbOut, Matcher.quoteReplacement(File.separator));
            separatorFound = m.find();
        }
        m.appendTail(sbOut);
        // The string is taken before the buffer returns to the pool, where another caller may
        // reuse it.
        fullPath = sbOut.toString();
        stringBufferPool.putObject(sbOut);
        return fullPath;
    }

    public static boolean remove(File fileToRemove) {
        boolean result = true;
        // A missing file counts as success. Children go before their directory, and failures do
        // not stop the rest.
        if (fileToRemove.exists()) {
            if (fileToRemove.isDirectory()) {
                File[] list = fileToRemove.listFiles();
                if (list != null) {
                    for (File file : list) {
                        result &= remove(file);
                    }
                }
            }
            result &= fileToRemove.delete();
        }
        return result;
    }

}
