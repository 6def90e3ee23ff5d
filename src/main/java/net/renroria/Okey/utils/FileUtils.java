package net.renroria.Okey.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * class with some file and directory utilities
 */
public class FileUtils {
	/** for logging purposes */
	private static final String TAG = FileUtils.class.getSimpleName();
	private static final char [] COMMON_ILLEGAL_CHARACTERS = {'/','\n','\r','\t','\0','\f','`','?','*','\\','<','>','|','\"',':'};
	private static final char ILLEGAL_CHARACTER_REPLACEMENT = '_'; 
	/** creating an object of this class is restricted */
	private FileUtils() {}
	
	/** <p>
	 * Copies src file to specified destination
	 * If the dst File does not exist, it is created.
	 * </p>
	 * @throws IOException 
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if(!dst.exists())
			dst.createNewFile();
		Logger.d(TAG, "copying " + src + " to " + dst);
		
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();

			// Copies inChannel.size() bytes into dst starting at position 0. FileOutputStream
			// truncates dst on open, so older, longer content does not survive.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null) 
				outChannel.close();
		}
	} 
	
	/** reads contents of the file
	 * @param contentSource file to be read
	 * @return file contents
	 * @throws IOException 
	 */
	public static StringBuilder readFile(File contentSource) throws IOException {

		BufferedReader buffReader = null;
		try {
			// The capacity hint is the file length in bytes, so a 1000-byte file preallocates 1000
			// chars. The file is decoded with the platform default charset.
			StringBuilder strBuilder = new StringBuilder((int) contentSource.length());
			
			buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(contentSource)));
			String line;
	
			while((line = buffReader.readLine()) != null) {
				strBuilder.append(line);
				// Every line, including the last one, gets "\r\n" whatever the file's own line
				// endings were.
				strBuilder.append("\r\n");
			}
			
			return strBuilder;
		} finally {
			if(buffReader != null)
				buffReader.close();
		}
	}
	
	/** @return false when the archive could not be written whole; the stream is closed either way */
	public static final boolean zip(File inFolder, File outFile) {
		Logger.d(TAG, "zip("+inFolder+", "+outFile+")");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile))) {
			// The root folder is passed twice so that entry names are relative to it.
			zip(inFolder, inFolder, zos);
		} catch(Exception e) {
			Logger.e(TAG, e);
			return false;
		}
		return true;
	}

	public static final void zip(File folder, File parentFolder, ZipOutputStream zos) throws IOException {
		Logger.d(TAG, "    zip("+folder+", "+parentFolder+",..)");
		File[] files = folder.listFiles();
		
		// Buffer size.
		byte[] buffer = new byte[8192];
		int read;

		for (int i = 0, n = files.length; i < n; i++) {
			if (files[i].isDirectory())
				zip(files[i], parentFolder, zos);
			else {
				try (FileInputStream in = new FileInputStream(files[i])) {
					// The root path plus one separator is cut off. For root "/a/logs" and file
					// "/a/logs/x/y.txt" the entry is "x/y.txt". Directories get no entry of their own,
					// so an empty subfolder leaves nothing in the archive.
					ZipEntry entry = new ZipEntry(files[i].getPath().substring(parentFolder.getPath().length() + 1));
					zos.putNextEntry(entry);
					
					while (-1 != (read = in.read(buffer))) 
						zos.write(buffer, 0, read);
				}
            }
		}
	}
	
	
	/** Checks if external storage is available for read and write
	 * @return 	true	if external memory is mounted, accessible and writable,
	 * 			false	otherwise
	 */
	public static boolean isExternalMediaWritable() {
		boolean bExternalStorageAvailable = false;
		boolean bExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED yields true. A read-only mount returns false like any other state.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    bExternalStorageAvailable = bExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    bExternalStorageAvailable = true;
		    bExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    bExternalStorageAvailable = bExternalStorageWriteable = false;
		}
		
		return bExternalStorageAvailable && bExternalStorageWriteable;
	}
	
	 public static String getFilePathFromURI(Uri contentUri, ContentResolver contentResolver) {
		 Logger.d(TAG, "getFilePathFromURI("+ contentUri +", "+ contentResolver+") called.");
		 Cursor cursor = null;
		 
		 try {
			 String [] proj = {MediaStore.Images.Media.DATA};
	         // Returns the DATA column of the first row. A missing column gives null, and any
	         // exception gives null too, including one from a null cursor or an empty result.
	         cursor = contentResolver.query(contentUri, proj, null, null, null);
	         final int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	         
	         if (column_index_data == -1)
	        	 return null;
	         cursor.moveToFirst();
	         return cursor.getString(column_index_data);  
		 }
		 catch (Exception e)	{
	         Logger.e(TAG+".getFilePathFromURI", "", e); 
		 }
		 finally {	         
	        if (cursor != null)
	        	cursor.close();
		 }
        
        return null;  
	 }
	 /** Deletes contents of given directory (as well as files and sub-directories in it) 
	  * @param directory 	Directory whose contents are deleted
	  */
	 public static void deleteDirContent(File directory) {
		 if (directory.isDirectory()) {
			for (File child : directory.listFiles())
				deleteFileRecursive(child);
		 }
	    	 
	 }
	   /** Deletes contents of given directory/file (as well as files and sub-directories in it) 
	  * @param fileOrDirectory 	File to be deleted
	  */
	 public static void deleteFileRecursive(File fileOrDirectory) {
		 // Children go first because File.delete fails on a non-empty directory. Failed deletes
		 // are ignored.
		 if (fileOrDirectory.isDirectory()) {
			 for (File child : fileOrDirectory.listFiles())
				 deleteFileRecursive(child);
		 }
		 fileOrDirectory.delete();
	 }
	 
	 /** Deletes contents of given directory (as well as files and sub-directories in it) 
	  * @param directory 	Directory whose contents are deleted
	  * @param filenameFilter File name filter that accepts files to be deleted 
	  */
	 public static void deleteDirContent(File directory, FilenameFilter filenameFilter) {
		 if (directory.isDirectory()) {
			for (File child : directory.listFiles(filenameFilter))
				deleteFileRecursive(child);
		 }
	    	 
	 }
	 
	 /** Deletes contents of given directory/file (as well as files and sub-directories in it) 
	  * @param fileOrDirectory 	File to be deleted
	  * @param filenameFilter File name filter that accepts files to be deleted 
	  */
	 public static void deleteFileRecursive(File fileOrDirectory, FilenameFilter filenameFilter) {
		 if (fileOrDirectory.isDirectory()) {
			 // The filter selects only this directory's direct children. The recursion uses the
			 // unfiltered overload, so a matched subdirectory is removed entirely.
			 for (File child : fileOrDirectory.listFiles(filenameFilter))
				 deleteFileRecursive(child);
		 }
		 // The directory itself is then deleted too. This succeeds only if no unmatched children
		 // remain.
		 fileOrDirectory.delete();
	 }
	 
	 /** gets total size of files in directory 
	  * @param 	files List of files to count total length for. 
	  * 		If array is from a directory it will not work properly
	  * 		(it will not sum sub-directory contents)
	  */
	 public static long getTotalSize(File [] files){
		 long totalSize = 0;
		 
		 for(int i = 0; i < files.length; i++)
			 totalSize += files[i].length();
		
		 return totalSize;
	 }
	 
	 /** 
	  * Returns a comparator for files which puts most recent (last modified) files on top 
	  * @return a newest-first comparator
	  */
	 public static Comparator<File> getComparatorNewestFirst() {
		 // Created lazily without locking. The comparator holds no state, so a duplicate instance
		 // would behave the same.
		 if(comparatorNewestFirst == null)
			 comparatorNewestFirst = new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					// Compares with branches rather than subtracting, so long timestamps are never
					// narrowed to int. For 2000 vs 1000 it returns -1, so the newer file sorts
					// first.
					return (file1.lastModified() > file2.lastModified() ) ? -1 : (file1.lastModified() < file2.lastModified() ? 1 : 0);  
				}
			};
		
		return comparatorNewestFirst;
	 }
	     
	 private static Comparator<File> comparatorNewestFirst = null;
	 
	 /** 
	  * @param nameShouldContain Filename filter which selects the filenames which are containing the given parameter String.
	  * @return filter accepting filenames containing the given #nameShouldContain
	  */
	 public static FilenameFilter getFilenameFilter(final String nameShouldContain) {
		 return new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.contains(nameShouldContain);
			}
		 };
	 }
	 
	 /** 
	  * @param absolutepathShouldContain String which the filename or the directory's absolute path should contain.
	  * @return filter accepting files whose name or parent directory's absolute path contains the given #absolutepathShouldContain
	  */
	 public static FilenameFilter getFileFilter(final String absolutepathShouldContain) {
		 return new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String filename) {
				// Accepts a match in either the file name or the containing directory's absolute
				// path.
				return filename.contains(absolutepathShouldContain) || dir.getAbsolutePath().contains(absolutepathShouldContain);
			}
		 };
	 }	 
	 /**
	  * Replaces illegal characters for generating files 
	  * @param unsafeFilename full path or filename of a file to be used in creating some OS/Filesystem object.
	  * @return Given filename with safe characters
	  */
	 public static String getSafeFileName(String unsafeFilename){
	 	 // Each illegal character becomes one '_', so the length is unchanged: "a/b:c?.txt"
	 	 // becomes "a_b_c_.txt".
	 	 String res = unsafeFilename.replace(File.separatorChar, ILLEGAL_CHARACTER_REPLACEMENT).replace(File.pathSeparatorChar, ILLEGAL_CHARACTER_REPLACEMENT);
	 	 for(char illegalChar : COMMON_ILLEGAL_CHARACTERS){
	 		 res = res.replace(illegalChar, ILLEGAL_CHARACTER_REPLACEMENT);
	 	 }
	 	 Logger.d(TAG, "getSafeFileName: "+unsafeFilename+"\n    returning: "+res);
	 	 return res;
		 
	 }
	 
}
