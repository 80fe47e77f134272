package com.elravo.cloudraiders;

/**
 * Plain record pairing a file's local and server version with its size and CRC.
 */
public class MCFriendFile
{
	//The filename
	public String mFilename;

	//The local file version
	public int mLocalVersion;

	//The version on the server.
	public int mServerVersion;

	// The file size
	public int mFileSize;

	// The CRC of the file
	public long mCRC;
}
