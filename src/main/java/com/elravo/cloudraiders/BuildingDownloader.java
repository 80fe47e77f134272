/*
 * Fetches building data and building images from the update server and stores them as private
 * files. Both requests go through FileDownloader with a tag. ByteArrayLoaded branches on that tag:
 * it saves an image under its file name, or merges fresh data with the existing buildings file. It
 * then signals SDLMain with 0 for an image and 1 for data.
 */
package com.elravo.cloudraiders;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public class BuildingDownloader {
    /**
     * The "data_load" tag routes the result through the merge branch of ByteArrayLoaded.
     */
    public static void GetBuildingInfo(int modId)
    {    	
    	new FileDownloader(AutoUpgrade.UPDATE_SERVER_ROOT + "buildings.php?id=" + modId, "output_buffer", "data_load");
    }
    
    
    /**
     * The path goes into both the URL and the tag, so ByteArrayLoaded can name the saved file
     * after it.
     */
    public static void GetBuildingImage(String path)
    {
    	new FileDownloader(AutoUpgrade.UPDATE_SERVER_ROOT + path, "output_buffer", "image_load/" + path);
    }
    
    
    //Called when loaded
    public static void ByteArrayLoaded(byte[] data, Object tag)
    {
    	if (tag.toString().startsWith("image_load/"))
    	{
    		IntLog.d("MC_dev", "Loaded building image: " + data.length);
    		// Saved as the up_ file loadFile reads for the path (its second part), with the version int ahead
    		try (OutputStream ostream = SDLActivity.mSingleton.openFileOutput("up_" + tag.toString().split("\\/")[2], Context.MODE_PRIVATE))
    		{
    			ostream.write(data);
    		}
    		catch (Exception ex)
    		{
    			IntLog.d("MC_dev", "Cannot write building image: " + ex.toString());
    		}
    		SDLMain.mcLoadedDataOrImage(0);
    	}
    	
    	if (tag.toString().equals("data_load"))
    	{
    		// The first four bytes of the payload are skipped.
    		String dat = new String(data, 4, data.length - 4);
    		
    		// Old content comes first, then the new, both wrapped in one root element.
    		String result = "<BuildingsOptionsDefault>\n";
    		String oldFile = GetExistingContent();
    		
    		
    		result += oldFile + "\n" + dat + "\n";
    		
    		result += "</BuildingsOptionsDefault>";
    		
    		
            try
            {
            	SDLActivity.mSingleton.deleteFile("up_1643198307.jet");
            }
            catch (Exception ex)
            {
            	
            }
            finally
            {
            }
    		
    		
    		
        	OutputStream ostream = null;
	        try
	        {
	        	try
		        {        	
		        	ostream = SDLActivity.mSingleton.openFileOutput("up_1643198307.jet", Context.MODE_PRIVATE);
		        	
		        	byte[] buf = result.getBytes();		        	
		        	// 999 is written ahead of the text, in the place where other up_ files carry a
		        	// version int.
		        	AutoUpgrade.WriteInt(ostream, 999);			//Type int
		        	ostream.write(buf);						//String
		        	
		        	
		        }
		        catch (Exception ex)
		        {
		        	IntLog.d("MC_dev", "Cannot write buffer to updated file: " + ex.toString());
		        }
	        }
	        finally
	        {        	
	        	if (ostream != null)
		        {
		        	try
		        	{
		        		ostream.close();
		        	}
		        	catch (Exception ex)
		        	{
		        		
		        	}
		        }
	        }
	
        	
	        
	        SDLMain.mcLoadedDataOrImage(1);
    	}
    }
    

    
   //Open file buildings config
    protected static String GetExistingContent()
    {
    	InputStream inStream = null;
    	String def = "";
    	
    	try
    	{
			inStream = SDLActivity.mSingleton.openFileInput("up_1643198307.jet");
	        int sz = inStream.available();
	        
        	byte[] buff = new byte[sz];
        	inStream.read(buff, 0, sz);
        	// Skips the leading int plus 26 more bytes and drops 30 bytes at the end: a 100-byte
        	// file yields bytes 30 to 73. A missing file or any read error leaves the empty
        	// string.
        	def = new String(buff, 4 + 26, sz - 26 - 30);
	  	 } catch(Exception ex) {
		
	  	 }
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
    	
    	return def;
    }
}
