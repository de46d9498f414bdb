package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class FileUtil {
	
	public static String md5Hex( String path ) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( "MD5" );
		}
		catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
			return "";
		}
		
		try {
			File file = new File( path );
			byte[] buffer = new byte[ (int)file.length() ];
			DataInputStream stream = new DataInputStream( new FileInputStream(file) );
			stream.readFully( buffer );
			stream.close();
			
			byte[] bytes = md.digest( buffer );
			BigInteger bigInt = new BigInteger( 1, bytes );
			String text = bigInt.toString( 16 );
			while ( text.length() < 32 ) text = "0" + text;
			return text;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return "";
		}
	}
	
	private static long invalidTime() { return -1; }
	private static long invalidSize() { return -1; }
	
	public static String normalize( String dir ) {
		dir = dir.replace( "\\", "/" );
		if ( dir.charAt(dir.length() - 1) != '/' ) return dir + "/";
		return dir;
	}
	
	private static String getParentPath( String path ) {
		String trimmed = FileUtil.normalize(path);
		
		if ( trimmed.indexOf("/") != trimmed.lastIndexOf("/") ) {
			trimmed = trimmed.substring( 0, trimmed.length() - 1 );
			return trimmed.substring( 0, trimmed.lastIndexOf("/") + 1 );
		}

		return trimmed;
	}
	
	private static String getDirName( String path ) {
		String trimmed = FileUtil.normalize(path);
		trimmed = trimmed.substring( 0, trimmed.length() - 1 );
		return trimmed.substring( trimmed.lastIndexOf("/") + 1 );
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList listFiles( String dir ) {
		try {
			dir = FileUtil.normalize(dir);
			File dirInfo = new File( dir );
			ArrayList files = new ArrayList();
			
			for ( File file : dirInfo.listFiles() ) {
				if ( file.isFile() ) files.add( dir + file.getName() );
			}
			return files;
		}
		catch ( Exception e ) {
			System.err.println( "Problem getting file list for directory " + dir );
			e.printStackTrace();
			return new ArrayList();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList listInternalFiles( String dir ) {
		try {
			final String path = FileUtil.normalize(dir);
			FileHandle dirHandle = Gdx.files.internal(path);
			
			ArrayList files = new ArrayList();
			FileHandle[] fileList = dirHandle.list();
			for ( int n = 0; n < fileList.length; n++ ) {
				files.add( fileList[n].name() );
			}
			return files;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return new ArrayList();
		}
	}
	@SuppressWarnings("unchecked")
	public static ArrayList listSubdirectories( String dir ) {
		try {
			final String path = FileUtil.normalize(dir);
			File dirInfo = new File( path );
			ArrayList subdirs = new ArrayList();
			
			for ( File file : dirInfo.listFiles() ) {
				if ( file.isDirectory() ) subdirs.add( path + file.getName() + "/" );
			}
			return subdirs;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return new ArrayList();
		}
	}
	
	
	private static void makeLocalDir( String path ) {
		Gdx.files.local( path ).mkdirs();
	}
	private static boolean localFileExists( String path ) {
		FileHandle localFile = Gdx.files.local( path );
		return localFile.exists();
	}
	private static void copyFile( String from, String to ) {
		Gdx.files.absolute(from).copyTo( Gdx.files.absolute(to) );
	}
	
}
