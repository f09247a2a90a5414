package com.rennetix.common2.util;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File Utility class
 *
 */
@SuppressWarnings("all")
public final class FileUtil {

    /**
     * Prevents initialization
     */
    private FileUtil() {
    }

    /**
     * parse location and get File object
     *
     * @param file
     * @return
     */
    public static File parse( String file ) {
	return new File(file);
    }

    public static void deleteFile( File file ) {
	file.delete();
    }

    /**
     * Get user's sign file temporary directory
     *
     * @return created temporary directory
     */
    public static File getSignTempDir() {
	File installDirectory = null;
	try {
	    String relativePath = ".sign" + File.separator + "temp";
	    String userHome = System.getProperty("user.home");
	    installDirectory = new File(userHome + File.separator + relativePath);
	    // The result of mkdirs is not checked, so the returned directory may not exist.
	    if ( !installDirectory.exists() ) {
		installDirectory.mkdirs();
	    }
	}
	catch (RuntimeException e) {
	    e.printStackTrace();
	}
	return installDirectory;
    }

    /**
     * Clear folder's all file.
     *
     * @param folder
     */
    public static void clearFolder( File folder ) {
	// listFiles returns null when folder is not a readable directory, and the loop then throws
	// NullPointerException. Only direct children are deleted, and a non-empty subfolder stays.
	File[] files = folder.listFiles();
	for (File f : files) {
	    f.delete();
	}
    }

    /**
     * Parsing folder and get stored files.
     *
     * @param folder
     * @return lists of file
     */
    public static List<File> parseFolder( File folder ) {
	List<File> li = new ArrayList<File>();
	File[] files = folder.listFiles();
	for (File f : files) {
	    li.add(f);
	}
	return li;
    }

    /**
     * Launch target file through the platform's default program
     *
     * @param file
     */
    public static void launchFile( File file ) {

	if ( Desktop.isDesktopSupported() ) {
	    Desktop d = Desktop.getDesktop();
	    try {
		d.open(file);
	    }
	    catch (IOException e) {
		e.printStackTrace();
	    }
	} else {		
	    System.out.println("Current platform does not suppot! ");
	    System.out.println();
	}
	
    }

    /**
     * copy file
     *
     * @param from source file
     * @param to target file
     */
    public static void copyFile( File from, File to ) {
	InputStream is = null;
	try {
	    is = new FileInputStream(from);
	    IOUtil.write(to, is);
	}
	catch (FileNotFoundException ex) {
	    // A missing source is only printed, so the caller cannot tell that no copy was made.
	    ex.printStackTrace();
	}
	finally {
	    IOUtil.close(is);
	}
    }

    /**
     * wipe local file: <br>
     * set all the data become 0 <br>
     * @param byteByByte if true: wipe data, else, just delete
     * <br><br>
     * wipe usage: <br>
     * e.g. sensitive file must be wiped in case of leakage
     */
    public static void wipeFile( File file, boolean byteByByte ) throws IOException {
	if ( !byteByByte ) {
	    file.delete();
	    return;
	}
	long length = file.length();
	byte[] buff = new byte[102400]; //about 100k
	for (int i = 0; i < buff.length; i++) {//set all to zero
	    buff[i] = 0;
	}

	// The stream is opened without truncating, so the zeros overwrite the old bytes in place.
	OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
	BufferedOutputStream bo = new BufferedOutputStream(out);
	try {
	    // The first write covers length modulo the buffer size, and whole buffers follow. For
	    // example, 250000 bytes give 45200, then two writes of 102400, ending exactly at 250000.
	    long finished = length % buff.length;
	    out.write(buff, 0, (int) finished);
	    while (finished < length) {
		out.write(buff, 0, buff.length);
		finished += buff.length;
	    }
	}
	catch (FileNotFoundException ex) {
	    ex.printStackTrace();
	    throw ex;
	}
	finally {
	    IOUtil.close(bo);
	    IOUtil.close(out);
	    // The file is deleted even when a write fails.
	    file.delete();
	}
    }

}
