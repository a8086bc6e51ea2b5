/*
 * Lists the files in the "ringtones" asset folder when the app starts and publishes them through
 * static arrays that the rest of the app shares. For each file there is an asset path, a display
 * name and a state. The state marks a trailing block of files as notifications
 * (NOTIFICATION_COUNTER) and the rest as ringtones (1). The arrays are only filled once onCreate
 * has run.
 */
package com.galmelio;

import android.app.Application;
import android.content.Context;

import java.io.IOException;

import junit.framework.Assert;

public class UIApplication extends Application 
{	
	 /**
	  * Stored in arrayOfRingtoneState for each file at or after START_INDEX.
	  */
	 public static final int NOTIFICATION_COUNTER = -1;
	 /**
	  * Number of notification groups, each ARRAY_STEP_OFFSET files wide; lowered by one when the
	  * folder holds too few files.
	  */
	 public static int MAXIMALNI_BROJ_NOTIFIKACIJA = 4;
	 public static final int ARRAY_STEP_OFFSET = 3;
		/**
		 * Starting value only; recomputed from the folder listing.
		 */
		public static int START_INDEX = 21;
	     
		public static String[] arrayOfMelodyResources; 
		public static String[] arrayOfMelodyNames;
		
		/**
		 * Starting value only; replaced by the number of listed files.
		 */
		public static int MELODIES_COUNT = 30;
		public static Integer[] arrayOfRingtoneState;
	    public static Integer[] ringtoneImagesIDs = {
	    	R.drawable.emotikoni0,R.drawable.emotikoni1,R.drawable.emotikoni2,
	    	R.drawable.emotikoni3,R.drawable.emotikoni4, R.drawable.emotikoni5 ,
	      	R.drawable.emotikoni6, R.drawable.emotikoni7, R.drawable.emotikoni8, 
	      	R.drawable.emotikoni9,R.drawable.emotikoni11,
	    	R.drawable.emotikoni12, R.drawable.emotikoni13, R.drawable.emotikoni14,
	      	R.drawable.emotikoni15, R.drawable.emotikoni16, R.drawable.emotikoni17,R.drawable.emotikoni18,	      		    	 	
	      	R.drawable.emotikoni19, R.drawable.emotikoni20, R.drawable.emotikoni21,        	
	      	R.drawable.emotikoni22, R.drawable.emotikoni23, R.drawable.emotikoni24,
	      	R.drawable.emotikoni25, R.drawable.emotikoni26, R.drawable.emotikoni27,
	      	R.drawable.emotikoni28, R.drawable.emotikoni29, R.drawable.emotikoni30,
			};
		
		
		
		
		// Fills the melody arrays with the list of files from the assets folder
		@Override
        public void onCreate() 
		{
			super.onCreate();
			getAllFilesInAssetByExtension(getApplicationContext(),"ringtones",".mp3");
        }
		
		/**
		 * Builds three parallel arrays of the same length, so index i in each refers to the same
		 * file.
		 */
		public void getAllFilesInAssetByExtension(Context ctx, String assetFolder,String Extension)
		{
			  Assert.assertNotNull(ctx);
			
			  try 
			  {
				    String [] filesArray = ctx.getAssets().list(assetFolder);
				    MELODIES_COUNT = filesArray.length;
				    arrayOfRingtoneState = new Integer[MELODIES_COUNT];
				    // The last MAXIMALNI_BROJ_NOTIFIKACIJA*ARRAY_STEP_OFFSET files become
				    // notifications when more than 2 files come before them. With 30 files, 30 -
				    // 4*3 = 18, so START_INDEX is 18 and files 18..29 get NOTIFICATION_COUNTER.
				    if(MELODIES_COUNT - MAXIMALNI_BROJ_NOTIFIKACIJA*ARRAY_STEP_OFFSET > 2)
				    {
				      START_INDEX = MELODIES_COUNT - MAXIMALNI_BROJ_NOTIFIKACIJA*ARRAY_STEP_OFFSET;
				    }
				    else
				    {
				    	 // With 13 files, 13 - 12 = 1 is not above 2, so the count drops to 3 and
				    	 // START_INDEX becomes 13 - 9 = 4.
				    	 MAXIMALNI_BROJ_NOTIFIKACIJA--;
				    	 START_INDEX = MELODIES_COUNT - MAXIMALNI_BROJ_NOTIFIKACIJA*ARRAY_STEP_OFFSET;
				    }
				    arrayOfMelodyNames = new String[filesArray.length];
				    arrayOfMelodyResources = new String[filesArray.length];
				    
				    for(int i=0; i<filesArray.length; i++) 
				    {  
				        String item = filesArray[i];
				        // Paths are relative to the assets root, for example "ringtones/x.mp3".
				        arrayOfMelodyResources[i] = assetFolder + "/" + item;
				        arrayOfMelodyNames[i] = item;        
				        if( i < START_INDEX)
				        {
				        	arrayOfRingtoneState[i] = 1;
				        }
				        else
				        {
				        	arrayOfRingtoneState[i] = NOTIFICATION_COUNTER;	
				        }      
				     
				    }
				    			    
			  	  } catch (IOException e) 
				  {
					// If list throws, nothing has been assigned yet, so the counters and arrays
					// keep their earlier values.
					e.printStackTrace();
				  }	
		}
 
}
