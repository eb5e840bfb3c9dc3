/*
 * Keeps an on-device SQLite cache of reference fingerprints and encrypted track metadata, fills it
 * from bundle files and answers fingerprint queries against it through a native matcher. loadCache
 * streams a bundle through GNBundleIngest into four tables inside one transaction, then reloads
 * the native fingerprint data from the database file. localMatch passes up to two fingerprint
 * strings to the native matcher and turns the returned row offsets into GNSearchResponse objects
 * through getMetadata. All of these paths share the static localDB handle, which each step opens
 * and closes. A CacheLock counts running queries and refuses cache writes while any query holds
 * it, and LocalLookUpReady records whether native fingerprint data is loaded; a caller that finds
 * the lock taken gets BUSY or null at once instead of waiting.
 */
package com.ixdavan.mmid.MobileSDK;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixdavan.media.Base64Coder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Each instance holds its own config, lock and native-ready flag, while the database handle below
 * is static and so is common to every instance.
 */
class GNLocalLookUp {
	
	static {
		System.loadLibrary("gnlocal_lookup" + ((GNLocalLookUp.GNLocalLookUpVersion.length() != 0) ? "." + GNLocalLookUp.GNLocalLookUpVersion : GNLocalLookUp.GNLocalLookUpVersion));
	}
		
	/**
	 * Table names; the single-letter column keys that follow are combined with them into SQL text
	 * by string concatenation.
	 */
	private String TABLE_BUNDLE_ID_COLLECTION = "gn_bundle_id";
	private String TABLE_REFERENCE_FP = "gn_ref_fp";
	private String TABLE_METATDATA_CORE = "gn_metadata_music_core";
	private String TABLE_METADATA_EXTENDED = "gn_metadata_music_extended";
	
	private String KEY_COLLECTION_ID = "a";
	private String KEY_COLLECTION_BUNDLEID = "b"; 
		
	private String KEY_FP_ID = "a";
	private String KEY_FP_FPBLOB = "b";
	private String KEY_FP_VERSION = "c";
		
	private String KEY_CORE_ID = "a";
	private String KEY_CORE_TRACKTUI = "b";
	private String KEY_CORE_TRACKTITLE = "c";
	private String KEY_CORE_ALBUMTUI = "d";
	private String KEY_CORE_ALBUMTITLE = "e";
	private String KEY_CORE_TRACKARTIST = "f";
	private String KEY_CORE_FPID = "g";
	private String KEY_CORE_LANGUAGE = "h";
	private String KEY_CORE_STARTDATE = "i";
	private String KEY_CORE_ENDDATE = "j";
	private String KEY_CORE_METADATABUNDLEID = "k";
	private String KEY_CORE_METADATABUNDLEREV = "l";
		
	private String KEY_METADATA_ID = "a";
	private String KEY_METADATA_METADATAID = "b";
	private String KEY_METADATA_METADATATYPE = "c";
	private String KEY_METADATA_SOURCE = "d";
	static final int sourceColumn = 3;

	private String KEY_METADATA_UID = "e";
	private String KEY_METADATA_DATA = "f";

	/**
	 * Full path of the database file, set by setCachePath; null when the cache directory could not
	 * be created, and loadFpHandles and setUpCacheFromBundle then treat the cache as absent.
	 */
	private String dbFilePath = "";
	private String DB_FILENAME = "gn_local_music_cache.store";
		
	static final String TAG = "Ixdavan";

	static final String GNLocalLookUpVersion = "3.2.0.144";
	
	/**
	 * Passed unchanged to both setUpFpData and nativeLocalMatch.
	 */
	int threadCount = 0;
	/**
	 * Set true only after setUpFpData returned 0, and cleared before the native handles are
	 * closed, so localMatch stops calling the matcher first.
	 */
	boolean LocalLookUpReady = false;
	GNConfig config;
	GNSearchResponse[] GNSearchResponses;

	private CacheLock cacheLock;

	/**
	 * Static, so one handle is shared by every instance and method; closeCache and close() leave
	 * the reference in place, which lets openCache reopen the same field later.
	 */
	static SQLiteDatabase localDB;
	
	/**
	 * Positions in a SELECT * row of the core table, which follow its CREATE TABLE order rather
	 * than the letter order: 3 is the album title (e) and 4 the album tui (d). extMetadataIdColumn
	 * instead indexes the extended table, where position 4 is the UID column (e).
	 */
	static final int coreMetadataIdColumn = 0;
	static final int trackGnIdColumn = 1;
	static final int trackTitleColumn = 2;
	static final int albumNameColumn = 3;
	static final int extMetadataIdColumn = 4;
	static final int albumGnIdColumn = 4;
	static final int artistNameColumn = 5;
	static final int fpBlobIdColumn = 6;
	static final int languageColumn = 7;
	static final int startDateColumn = 8;
	static final int endDateColumn = 9;
	
	/**
	 * Thrown during bundle ingest when a database write or open fails; setUpCacheFromBundle maps
	 * it to DB_UPDATE_FAILED, while BundleException maps to INVALID_BUNDLE.
	 */
	class DBUpdateException extends Exception {
		private static final long serialVersionUID = 1L;
		@SuppressWarnings("unused")
		public DBUpdateException() {
			super();
		}
		
		public DBUpdateException(String message) {
			super(message);
		}
		
	}
	
	/**
	 * A non-blocking reader/writer gate: every acquire returns at once, and callers answer BUSY or
	 * null instead of waiting when it fails.
	 */
	class CacheLock {
		private int local_query_counter = 0;
		private volatile boolean cacheModInProgress = false;
		
		/**
		 * Refused only while a write holds the lock; any number of readers may hold it together,
		 * and two running queries leave the counter at 2.
		 */
		synchronized boolean getReadLock() {
			if (!cacheModInProgress) {
				local_query_counter++;
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * Granted only when no write is running and the reader count is 0; with the counter at 2 a
		 * loadCache or clearCache call gets BUSY until both queries release.
		 */
		synchronized boolean getWriteLock() {
			if (!cacheModInProgress && local_query_counter == 0) {
				cacheModInProgress = true;
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * Must follow a successful getReadLock exactly once, or the count never returns to 0 and
		 * every later write is refused; localMatch releases in a finally block for this reason.
		 */
		synchronized void releaseReadLock() {
			local_query_counter--;
		}
		
		synchronized void releaseWriteLock() {
			cacheModInProgress = false;
		}	
	}
	
	/**
	 * The native call reports 0 on success, and any other value maps to false.
	 */
	protected boolean clearFpHandles() {
		int result = closeFpHandles();
		return (result == 0)?true: false;
	}
	
	/**
	 * Builds the database path from the "cachepath" property and loads any existing native
	 * fingerprint data without clearing it; threadCount is still 0 at this point.
	 */
	GNLocalLookUp(GNConfig config) {
		this.config = config;
		
		// set up default cache path
		setCachePath(config.getProperty("cachepath"), false);
		
		cacheLock = new CacheLock();
	}
	
	protected GNCacheStatusEnum clearCache() {
		return clearCache(false);
	}
	
	/**
	 * Returns BUSY without touching anything if a query or another write holds the lock. SUCCESS
	 * needs both the table wipe and the native handle close to work; if the wipe fails the result
	 * is OPEN_DATABASE_FAILED, and if only the close fails it stays ERROR.
	 */
	protected GNCacheStatusEnum clearCache(boolean reclaimSpace) {
		GNCacheStatusEnum status = GNCacheStatusEnum.ERROR;
		if (!cacheLock.getWriteLock()) {
			status = GNCacheStatusEnum.BUSY;
		}
		else {
			if (clearTables(reclaimSpace)) {
				// The ready flag drops as soon as the rows are gone, even when closing the native
				// handles then fails.
				LocalLookUpReady = false;
				if (clearFpHandles()) {
					status = GNCacheStatusEnum.SUCCESS;
				}
			}
			else {
				status = GNCacheStatusEnum.OPEN_DATABASE_FAILED;
			}
			cacheLock.releaseWriteLock();
		}
		return status;
	}
	
	/**
	 * With clearExistingCache false the native data is loaded from the new path on top of whatever
	 * is loaded; with true the old handles are closed first. A directory that cannot be created
	 * leaves dbFilePath null, so later loads and ingests fail early.
	 */
	protected void setCachePath(String path, boolean clearExistingCache) {
		File cachePath = new File(path);
		if (!cachePath.exists() && !cachePath.mkdirs()) {
			config.appendToDebugLog("loadCache: failed to create new cache path at: \"" + path + "\"");
      		dbFilePath = null;	      				
		}
		else {
	        dbFilePath = cachePath.getPath() + File.separator + DB_FILENAME;
	        if (!clearExistingCache) {
	        	loadFpHandles();
	        }
	        else {
	        	// clear cache
	        	synchronized (this) {
	        	boolean clearStatus = true;
	        	if (LocalLookUpReady) {
	        		LocalLookUpReady = false;
	        		// Handles are closed only when data was loaded; otherwise clearStatus stays
	        		// true and loading proceeds directly.
	        		clearStatus = clearFpHandles();
	        	}
	        	if (clearStatus) {
	    			if (!loadFpHandles()) {
	    				config.appendToDebugLog("loadCache: failed to load cache at new cache path: " + path);
	    			}
	        	} else {
	        		config.appendToDebugLog("loadCache: failed to load cache at new cache path: " + path);
	        	}
	        	}
	        }
		}
	}
				
	/**
	 * Needs a non-empty path and an existing database file; the native side gets the path plus the
	 * fingerprint table and blob column names. The return value is the ready flag, so a failed
	 * setup after an earlier success still reports the earlier state.
	 */
	boolean loadFpHandles() {
        if (dbFilePath != null && dbFilePath.length() != 0) {
       		File dbFile = new File(dbFilePath);    					
        	if (dbFile.exists()) {
				int status = setUpFpData(threadCount,dbFilePath,TABLE_REFERENCE_FP,KEY_FP_FPBLOB);	
				if (status == 0){
					LocalLookUpReady = true;
				}
				else {
					config.appendToDebugLog("loadCache: error in native fingerprint setup [" + status + "]");
				}
        	} else {
				config.appendToDebugLog("warning: local database has not been set up"); 
        	}
        	return LocalLookUpReady;
        }
		return false;
	}
	
	/**
	 * Returns null when native data is not loaded, when a cache write holds the lock, or when
	 * nothing matches.
	 */
	synchronized GNSearchResponse[] localMatch(String[] fpArray, GNConfig config) {
		
		GNSearchResponse[] results = null;
		if (LocalLookUpReady) {
			// Does not wait: during loadCache or clearCache the read lock is refused and the call
			// yields null.
			if (cacheLock.getReadLock()) {
				try {
				// A clear may have run since the first check, so the flag is read again here.
				if (!LocalLookUpReady) {
					return null;
				}
				// get preferences
				boolean singleBestMatch = config.getBooleanProperty("content.musicId.queryPreference.singleBestMatch");
				// Both preferences are read from config on every call.
				int minRequiredFpBlocks = Integer.parseInt(config.getProperty("content.musicid.querypreference.minfingerprintblockrequired"));
				
				// convert input parameters
				String fpData1 = null;
				String fpData2 = null;
				// At most two fingerprints reach the matcher; missing entries stay null and
				// anything past the second is ignored, so a one-element input becomes {fp, null}.
				String [] passFPArray = { fpData1, fpData2 };
				for (int i = 0; i<fpArray.length && i<2; i++) {
					passFPArray[i] = fpArray[i];
				}
				
				// perform recognition
		        GNLocalLookUp_MatchResultJNI resultsFromCache = nativeLocalMatch(passFPArray[0], passFPArray[1], minRequiredFpBlocks, threadCount);
		        
		        // parse and return results
		        results = parse_JNI_MatchResult(resultsFromCache, singleBestMatch);
		        
				} finally {
				cacheLock.releaseReadLock();
				}
			}
		}
		return results;
	}

	/**
	 * The four arrays from the native result are parallel: entry i of each describes the same
	 * match, and indexArr holds core-table row offsets for getMetadata.
	 */
	private GNSearchResponse[] parse_JNI_MatchResult(GNLocalLookUp_MatchResultJNI resultsFromCache, boolean singleBestMatch) {
        GNSearchResponse[] results = null;
        int count = 0;	        
        if (resultsFromCache != null) {
	        int returned_match_index[] = resultsFromCache.indexArr;
	        int returned_match_location[] = resultsFromCache.matchLocArr;
	        int returned_match_duration[] = resultsFromCache.matchDurationArr;
	        float returned_match_ber[] = resultsFromCache.berArr;
	        
			if (returned_match_index.length > 0) {
	        	// Picks the match with the lowest ber value, keeping the earliest on ties because
	        	// the comparison is strict; for ber {0.3, 0.1, 0.1} the chosen position is 1.
	        	if (singleBestMatch) {
	        		count = 0;
	    			for (int i=0; i<returned_match_ber.length; i++) {
	    				if (returned_match_ber[i] < returned_match_ber[count])
	    				{
	    					count = i;
	    				}
	    			}
	    			// Only the first response gets the position and duration; in single-best mode
	    			// getMetadata reads one row, so there is at most one.
	    			results = getMetadata(new int[] {returned_match_index[count]}, singleBestMatch);
	    			if (results != null) {
	    				results[0].setSongPosition(returned_match_location[count]);
	    				results[0].setTrackDuration(returned_match_duration[count]);
	    			}
	        	} else {
	        		ArrayList<GNSearchResponse> matched = new ArrayList<GNSearchResponse>();
	        		for (int i=0; i<returned_match_index.length; i++) {
	        			// Every response found for the i-th match index gets the i-th position.
	        			GNSearchResponse[] found = getMetadata(new int[] {returned_match_index[i]}, singleBestMatch);
	        			if (found != null) {
	        				for (int r=0; r<found.length; r++) {
	        					found[r].setSongPosition(returned_match_location[i]);
	        					found[r].setTrackDuration(returned_match_duration[i]);
	        					matched.add(found[r]);
	        				}
	        			}
	        		}
	        		// An empty collection leaves results null rather than a zero-length array.
	        		if (matched.size() > 0) {
	        			results = matched.toArray(new GNSearchResponse[matched.size()]);
	        		}
	        	}
	    	}
        }
        return results;
	}

	/**
	 * Pulls the text content of each line containing "FP_BLOCK TYPE" out of newline-separated XML;
	 * the XML is not parsed, so each block must sit on its own line.
	 */
	static String[] extractFpDataFromXML(String xml_fp_string){

		String[] returnFpXMLs=xml_fp_string.split("\n");
		// The buffer holds five blocks, so input is expected to carry at most five matching lines.
		String[] FPBLOCK = new String[5];
		int count = 0;

		//Retrieve the fingerprint information from the XML
		for(int i=0; i<returnFpXMLs.length; i++)
		{
			// The pattern needs at least one character before and after the phrase, so a line that
			// starts with it does not match.
			if(returnFpXMLs[i].matches(".+FP_BLOCK TYPE.+"))
			{
				// Takes the text between the first '>' and the next '<'; for the line <FP_BLOCK
				// TYPE="X">ABC</FP_BLOCK> the first split gives "ABC</FP_BLOCK" at index 1 and the
				// second gives "ABC".
				FPBLOCK[count] = returnFpXMLs[i].split("\\>")[1].split("\\<")[0];
				count++;
			}
		}

		// Copies only the filled entries so the caller gets an array of exactly the found count.
		String[] returnFpBlocks = new String[count];
		for (int i = 0; i<count; i++){
			returnFpBlocks[i] =  FPBLOCK[i];
		}

		return returnFpBlocks;
	}
	
	/**
	 * Counts entries named cpu0 to cpu9 in the sysfs CPU directory, so the result is at most 10.
	 */
	private int getNumCores() {
		    // Private Class to display only CPU devices in the directory listing
		    class CpuFilter implements FileFilter {
		        @Override
		        public boolean accept(File pathname) {
		            // Check if filename is "cpu", followed by a single digit number
		            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
		                return true;
		            }
		            return false;
		        }      
		    }
		    try {
		        // Get directory containing CPU info
		        File dir = new File("/sys/devices/system/cpu/");
		        // Filter to only list the devices we care about
		        File[] files = dir.listFiles(new CpuFilter());
		        // listFiles gives null when the directory cannot be read, and the resulting
		        // exception falls into the catch below, which returns 1.
		        return files.length;
		    } catch(Exception e) {
		        // Default to return 1 core
		        return 1;
		    }
	}
	
	/**
	 * Holds the write lock for the whole ingest, so no query or clear can touch localDB meanwhile;
	 * returns BUSY immediately if one is running.
	 */
	protected GNCacheStatusEnum loadCache(String bundleFilePath) {
		
		GNCacheStatusEnum status = GNCacheStatusEnum.ERROR;
		if (!cacheLock.getWriteLock()) {
			return GNCacheStatusEnum.BUSY;
		}
		try {
			File bundleFile = new File(bundleFilePath);
			if (!bundleFile.exists()) {
				throw new FileNotFoundException();
			}
			else {
				InputStream is = new FileInputStream(bundleFile);
				try {
					status  = setUpCacheFromBundle(is);
				} finally {
					// Closed here even when setUpCacheFromBundle throws; the ingest path also
					// closes it through GNBundleIngest.
					is.close();
				}
			}
	    }
	    catch(FileNotFoundException e) {
	    	config.appendToDebugLog("loadCache: bundle file not found");
	    	status = GNCacheStatusEnum.FILE_NOT_FOUND;
	    }
	    catch(Exception e) { 
	    	// A null path makes the File constructor throw with no message, which is reported as
	    	// FILE_NOT_FOUND; other message-less failures keep ERROR.
	    	String error = e.getLocalizedMessage();
			if (error == null) {
				if (bundleFilePath == null) {
					error = "bundle file path is null";
					status = GNCacheStatusEnum.FILE_NOT_FOUND;
				}
				else {
					error = "unknown error";
				}
			}
	    	
	    	config.appendToDebugLog("loadCache: " + error);
	    }
		// Reached on every path, since every Exception is caught above, so the write flag is
		// always cleared.
		cacheLock.releaseWriteLock();
		return status;
	}
    	   	    
    /**
     * Runs under the write lock held by loadCache. It first makes sure the database file and
     * tables exist, then applies every bundle segment in a single transaction, and finally reloads
     * native fingerprint data if any row changed.
     */
    private GNCacheStatusEnum setUpCacheFromBundle(InputStream bundleInputStream) {
		
    	GNCacheStatusEnum status = GNCacheStatusEnum.ERROR;
    	boolean processedSuccessfully = false;
	    // Clears the shared reference so the handle used from here on is one this method opened.
	    localDB = null;
	    try { 
	    	if (dbFilePath == null || dbFilePath.length() == 0) {
				config.appendToDebugLog("loadCache: cache path is invalid");
	    		// Returns before any stream is wrapped; loadCache still closes the bundle stream
	    		// itself.
	    		return GNCacheStatusEnum.DB_UPDATE_FAILED;
	    	}
	    	
       		File dbFile = new File(dbFilePath);        		
        	// A fresh file gets all four tables; an existing file is only opened to prove it is
        	// readable, and either way the outer finally closes it again before ingest.
        	if (!dbFile.exists()) {
        		try{
	    	    	// create database file, create tables, and set it up
        			localDB = SQLiteDatabase.openOrCreateDatabase(dbFilePath,null);
        			
        			// With auto_vacuum off, deleted rows do not shrink the file; clearTables runs
        			// VACUUM explicitly when space should be reclaimed.
        			localDB.execSQL("PRAGMA auto_vacuum = 0");
        			localDB.execSQL("VACUUM");	// reclaim space, if any
        			
        	        // create tables if they don't exist
        	        // bundle id table
        			localDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BUNDLE_ID_COLLECTION + " (" +
	            			KEY_COLLECTION_ID + " INTEGER PRIMARY KEY," + 
	            			KEY_COLLECTION_BUNDLEID + " VARCHAR );");

	  				// fingerprint table
        			localDB.execSQL( "CREATE TABLE IF NOT EXISTS " + TABLE_REFERENCE_FP + " (" +
	        				KEY_FP_ID + " INTEGER PRIMARY KEY," + 
	        				KEY_FP_FPBLOB + " BLOB," + 
	        				KEY_FP_VERSION + " VARCHAR );");

					// core metadata table
        			localDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_METATDATA_CORE + "(" +
	        				KEY_CORE_ID + " INTEGER PRIMARY KEY," + 
	        				KEY_CORE_TRACKTUI + " VARCHAR," + 
	        				KEY_CORE_TRACKTITLE + " VARCHAR," +
	        				KEY_CORE_ALBUMTITLE + " VARCHAR," +
	        				KEY_CORE_ALBUMTUI + " VARCHAR," +
	        				KEY_CORE_TRACKARTIST + " VARCHAR," +
	        				KEY_CORE_FPID + " INTEGER," +
	        				KEY_CORE_LANGUAGE + " VARCHAR," +
	        				KEY_CORE_STARTDATE + " VARCHAR," +
	        				KEY_CORE_ENDDATE + " VARCHAR," +
	        				KEY_CORE_METADATABUNDLEID + " VARCHAR," +
	        				KEY_CORE_METADATABUNDLEREV + " INTEGER);");

        			// extended metadata table
        			localDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_METADATA_EXTENDED + " (" +
	        				KEY_METADATA_ID + " INTEGER PRIMARY KEY," + 
	        				KEY_METADATA_METADATAID + " INTEGER," +
	        				KEY_METADATA_METADATATYPE + " VARCHAR," +
	        				KEY_METADATA_SOURCE + " VARCHAR," +
	        				KEY_METADATA_UID + " VARCHAR," +
	        				KEY_METADATA_DATA + " BLOB);");
        			localDB.close();
        		}
        		catch (SQLiteException e) {
    				config.appendToDebugLog("loadCache: failed to open or create local database");
        			return GNCacheStatusEnum.DB_UPDATE_FAILED;
        		}
        		finally {
        			closeCache();
        		}
        	}
        	else {
        		// attempt to open database
        		localDB = SQLiteDatabase.openOrCreateDatabase(dbFilePath,null);
        	}
    	}
        catch (SQLiteException e) {
			config.appendToDebugLog("loadCache: failed to open or create local database");
    		return GNCacheStatusEnum.DB_UPDATE_FAILED;
    	}
    	finally {
    		closeCache();
    	}
        
        // get input stream once file has been opened without error
	    // note that the stream is always closed before this method returns
        GNBundleIngest ri = new GNBundleIngest(bundleInputStream);
        boolean cacheModified = false;
		try {
			// parse bundle ID from start of input stream
			String bundleId = ri.parseBundleIDFromStartofInputStream();
			// A bundle whose ID is already recorded is skipped with SUCCESS and nothing is
			// written; the finally below still closes the stream and ends no transaction.
			if (bundleId !=null && bundleId.length()>0) {
				// check if bundle ID is already used to load the cache, skip loading it if it is
				if (isBundleIdAvailableInCache(bundleId)) {
					config.appendToDebugLog("loadCache: bundle ID: " + bundleId + " previously loaded, skip loading");
					status = GNCacheStatusEnum.SUCCESS;
		    		return status;					
				}
			}
			else {
				// Loading continues without an ID, and since none is recorded afterwards, the same
				// bundle can be applied again later.
				config.appendToDebugLog("loadCache: bundle ID is invalid: " + bundleId);
			}

			// Get first bundle segment and read parsed data
			ArrayList<BundleItem> currentItems = ri.parseFirstBundleSegment();
			if (currentItems == null) {
				throw new BundleException("bundle items are null");
			}
			// The handle was closed above, so it is reopened here in read-write mode for the
			// transaction.
			if (!openCache(SQLiteDatabase.OPEN_READWRITE)) {
				throw new DBUpdateException("unable to open local database for writing");
			}

		    // Set just before the transaction begins so that the finally block ends only a
		    // transaction that was actually started.
		    processedSuccessfully = true;
		    // All segments plus the bundle ID record commit together; any exception skips
		    // setTransactionSuccessful, so endTransaction rolls every segment back.
		    localDB.beginTransaction();
			
			// Add latest set of additions and deletions to the local cache
			cacheModified = upDateCacheFromBundle(currentItems);
			
			// While there are more bundle segments to be processed
			while (!ri.isDone()) {
				// get next segment
				currentItems = ri.parseBundleSegment();
				if (currentItems != null) {
					// update cache with current bundle segment
					boolean cacheIsModified = upDateCacheFromBundle(currentItems);
					// Any segment that changed rows marks the whole load as modified.
					cacheModified = cacheIsModified || cacheModified;
				}
			}
			
			if (bundleId !=null && bundleId.length()>0) {
				// Written inside the transaction, so a failed load leaves no record and the bundle
				// can be retried.
				insertBundleID(bundleId);
			}

	        localDB.setTransactionSuccessful();    
			status = GNCacheStatusEnum.SUCCESS;
		}
	   	catch(DBUpdateException e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
	   		status = GNCacheStatusEnum.DB_UPDATE_FAILED;
	   	}
	   	catch(BundleException e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
	   		status = GNCacheStatusEnum.INVALID_BUNDLE;
	   	}
	   	catch(IllegalStateException e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
	   		status = GNCacheStatusEnum.DB_UPDATE_FAILED;
	   	}
	    catch (Exception e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
	    	status = GNCacheStatusEnum.ERROR;	    		
	    }
		finally {
	   		ri.closeInputStream();
		    if (processedSuccessfully) {		    
			    localDB.endTransaction();
		    	// close database
				closeCache();
		    }
		}

		// The native matcher holds its own copy of the fingerprint data, so after committed
		// changes it is closed and rebuilt from the file; the flag drops first so localMatch does
		// not call it in between.
		if (status == GNCacheStatusEnum.SUCCESS && cacheModified) {
			LocalLookUpReady = false;
			if (!clearFpHandles()) {
				config.appendToDebugLog("loadCache: unable to load new fingerprint data into memory");
				return GNCacheStatusEnum.MEM_LOAD_FAILED;
			}
			// load cache in memory					
			if (!loadFpHandles()) {
				config.appendToDebugLog("loadCache: failed to load fingerprint data into memory");
				return GNCacheStatusEnum.MEM_LOAD_FAILED;
			}	
		}
		return status;
    }
    
    /**
     * Null or empty input gives null, which is stored as NULL. Bytes come from the platform
     * default charset, encrypted by GNBundleIngest and then Base64 encoded for a text column.
     */
    private String encryptStringFromString(String str) {
    	
    	byte[] inputBuffer;
    	String output = null;
    	if (str != null && str.length() != 0) {
    		inputBuffer = str.getBytes();
	    	byte[] encOutput = GNBundleIngest.encrypt(inputBuffer, inputBuffer.length);
	    	output = new String(Base64Coder.encode(encOutput));
    	}
    	return output;
    }
    
    /**
     * Reverses encryptStringFromString; null or empty input gives "" rather than null.
     */
    private String decryptStringFromString(String str) {
    	
    	byte[] encOutput;
    	String decString = "";
    	if (str != null && str.length() != 0) {
    		encOutput = Base64Coder.decode(str);
	    	byte[] decOutput = GNBundleIngest.decrypt(encOutput, encOutput.length);
	    	decString = new String(decOutput);
    	}
    	return decString;
    }
    
    /**
     * For each item, compares the revision already cached under its item ID with the received one:
     * absent items are inserted, older ones are deleted and then reinserted unless marked as
     * deletions, and equal or newer ones are left alone. Returns whether any row was added or
     * removed.
     */
    private boolean upDateCacheFromBundle(ArrayList<BundleItem> currentItems) throws Exception {
    	
    	boolean cacheIsModified = false;
    	
    	try {   		
	    	for(int i=0;i<currentItems.size();i++)
	    	{
				//Retrieve the name and revision from the bundle item
	    		BundleItem thisItem = currentItems.get(i);
	    		String item_name = thisItem.getId();
				int received_item_revision = thisItem.getRevision();
				
			    // Stays -1 when no core row carries this item ID.
			    int rev = -1;
			    int[] coreMetadID = null;
				//Query item and revision from db
				String query = "SELECT * FROM " + TABLE_METATDATA_CORE + " WHERE " + KEY_CORE_METADATABUNDLEID + " = ?";
				String queryArgs[] = { item_name };
				Cursor item_revision = localDB.rawQuery(query, queryArgs);			
				if (item_revision != null)
				{
					if (item_revision.isBeforeFirst()) {
						coreMetadID = new int[item_revision.getCount()];
						int index = 0;
				 		while (item_revision.moveToNext()) {
			  				// The revision is read from the last row, but every row of one item is
			  				// written with the same revision, so any row gives the same value.
			  				rev = Integer.parseInt(item_revision.getString(item_revision.getColumnIndex(KEY_CORE_METADATABUNDLEREV)));
			  				coreMetadID[index++] = Integer.parseInt(item_revision.getString(item_revision.getColumnIndex(KEY_CORE_ID)));
						}
					}
					item_revision.close();
				}
				
				if (rev == -1)
				{
					//Item is not in the cache yet
				}  
				else if (rev < received_item_revision)
				{
					//Delete old item from db by the metadataBundleID
					for (int j = 0; j < coreMetadID.length; j++) {
						
						if (!deleteMetaDataWhereMetaDataID(coreMetadID[j])) {
							throw new DBUpdateException("failed to remove old fingerprint/metadata from local database");
						}
						cacheIsModified = true;
					}
				}
				else
				{
				  //Cached item is already at this revision or newer
				  continue;
				}
	    		
		    	// A deletion item needs no inserts: any older rows were already removed above, and
		    	// an item that was never cached changes nothing.
		    	boolean isDelete = thisItem.isDelete();
		        if(!isDelete)
		        {
					ArrayList<FPChunk> fpChunks = thisItem.getFpChunks();
					ArrayList<MetadataChunk> metadataChunks = thisItem.getMetadataChunks();
			    	
					if (metadataChunks != null)
					{
						// An empty metadata list still counts as a modification although nothing
						// is inserted here.
						if (metadataChunks.size() == 0)
						{
							// No metadata, this item could be from a fingerprint only bundle, do nothing now
							cacheIsModified = true;
							continue;
						}

						// Each fingerprint chunk is inserted once, and its row ID is reused by
						// every track row below, which is why deletes check whether a fingerprint
						// is shared.
						ArrayList<Long> fpIDs = new ArrayList<Long>();
						//Process the fingerprint data segment
						for(int j=0;j < fpChunks.size();j++)
						{
							byte[] primitiveFpMsg = fpChunks.get(j).getFp();
							if (primitiveFpMsg == null) {	// fingerprint data not found
								config.appendToDebugLog("loadCache: invalid bundle item (fingerprint data is null), item ID: " + item_name);
								throw new BundleException("invalid bundle item");
							}
							String header = "";

							//Write the fingerprint data to the currently open DB
							Long fpID = insertFingerPrint(primitiveFpMsg,header);
							if (fpID == (long)-1) {
								config.appendToDebugLog("loadCache: failed to insert fingerprint data into local database");
								throw new DBUpdateException("failed to insert fingerprint data into local database");
							}
							fpIDs.add(fpID);						
						}
						for(int k=0;k < metadataChunks.size();k++)
						{
							String metadata = metadataChunks.get(k).getMetadataXML();
							if (metadata == null || metadata.length() == 0) {
								config.appendToDebugLog("loadCache: invalid bundle item (metadata is null) - ID: " + item_name);
								throw new BundleException("invalid bundle item");
							}

							//Out of the metadata XML, separate only the metadata
							GNParseBundleXML parser = new GNParseBundleXML(metadata);
							GNParseBundleXML.GNBundleData bundleData = parser.parse();
							
							//Write the track metadata to the currently open DB and retrieve the keyID
							for(int trackCount = 0; trackCount<bundleData.albumTracks.size(); trackCount++)
							{
								// Writes one core row per track and fingerprint pair: two tracks
								// and three fingerprints give six core rows.
								for(int fpIdx=0; fpIdx<fpIDs.size();fpIdx++)
								{
									long fpID;
									fpID = fpIDs.get(fpIdx);

									GNParseBundleXML.Track trackIter = bundleData.albumTracks.get(trackCount);

									long metaID = insertMetaData(bundleData.albumTitle, bundleData.gnid, trackIter.gnid, trackIter.trackTitle,
											trackIter.artist, bundleData.language,thisItem.getStartDate().getTime(),thisItem.getEndDate().getTime(),(fpID +""),thisItem.getId(),thisItem.getRevision());
									if(metaID== (long)-1)
									{
										config.appendToDebugLog("loadCache: failed to insert metadata into local database");
										throw new DBUpdateException("failed to insert metadata into local database");
									}
									for(int eidc = 0; eidc < trackIter.TrackExternalIDs.size(); eidc++ )
									{
										GNParseBundleXML.ExternalID ext = trackIter.TrackExternalIDs.get(eidc);
										String ExternalSource = ext.source;
										String ExternalID = ext.exID;
										if ((ExternalSource != null && ExternalSource.length() != 0) && 
											(ExternalID != null && ExternalID.length() != 0)) {
											// Only external IDs with both a non-empty source and a
											// non-empty ID are stored, with type "XID" and a
											// 24-byte zeroed data blob.
											long metaId = insertExtendedMetaData((int)metaID, "XID", ext.source, ext.exID, new byte[24]);
											if(metaId == (long)-1)
											{
												config.appendToDebugLog("loadCache: failed to insert metadata into local database");
												throw new DBUpdateException("failed to insert metadata into local database");
											}
										}
									}
								}
							}
						}
					}
					cacheIsModified = true;
			    }
	    	}
    	
    	} catch(DBUpdateException e) {
    		throw e;
    		
    	} catch(BundleException e) {
    		throw e;
    		
    	} 
    	catch(Exception e) {
    		// contains other exceptions
    		// throw a simple "bundle contains invalid data" message
			throw new BundleException("bundle contains invalid data");
		}	    
    	return cacheIsModified;
    }
    
    /**
     * Returns false when the database cannot be opened; it closes the handle again after the
     * query.
     */
    private boolean isBundleIdAvailableInCache(String bundleId) {
    	
    	boolean bundleIdAvailable = false;
    	if (openCache(SQLiteDatabase.OPEN_READONLY)) {
    		
			String sql = "SELECT " + KEY_COLLECTION_BUNDLEID + " FROM " + TABLE_BUNDLE_ID_COLLECTION + 
						 " WHERE " + KEY_COLLECTION_BUNDLEID + " = ?";
			Cursor results = localDB.rawQuery(sql, new String[] { bundleId });
			if (results.getCount() > 0) {
				bundleIdAvailable = true;
			}
			if (results != null) {
				results.close();
			}
			closeCache();
    	}
    	return bundleIdAvailable;
    }
    
    /**
     * Removes the core row, its extended rows and, once no other core row shares it, the
     * fingerprint it references. Returns false if the fingerprint or core row was not found; missing extended rows only
     * warn, since an item may have no external IDs.
     */
    private boolean deleteMetaDataWhereMetaDataID(int metaDataID) {
    	boolean status = false;
    	
        String searchQuery;
        String DATABASE_TABLE;
        Cursor cursor; 
        // An ID of -1 returns false without touching the database.
        if(metaDataID != -1)
        {
      		// During ingest the transaction's read-write handle is already open, so openCache
      		// returns it and these deletes join that transaction.
      		if (!openCache(SQLiteDatabase.OPEN_READWRITE)) {
      			config.appendToDebugLog("loadCache error: Failed to open local database for update");
      		}
      		else {
		    	status = true;
		        searchQuery = "SELECT " + KEY_CORE_FPID + " FROM " + TABLE_METATDATA_CORE + " WHERE " + KEY_CORE_ID + " =  \"" + metaDataID + "\"";
		    	cursor = localDB.rawQuery(searchQuery, null);
		    	if (cursor != null) {
		    		cursor.moveToFirst();
		    		int fpID = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CORE_FPID)));
		    		// The fingerprint stays while another core row still references it.
		    		Cursor sharing = localDB.rawQuery("SELECT " + KEY_CORE_ID + " FROM " + TABLE_METATDATA_CORE + " WHERE " + KEY_CORE_FPID + " = ?", new String[] { String.valueOf(fpID) });
		    		int sharingRows = sharing.getCount();
		    		sharing.close();
		    		// For a fingerprint shared by three rows, the first two deletions see counts
		    		// of 3 and 2 and keep it; the third sees 1 and removes it.
		    		if (sharingRows <= 1) {
		    		int numRows = localDB.delete(TABLE_REFERENCE_FP, KEY_FP_ID + " = " + "\"" +  fpID + "\"", null);
		    		if (numRows == 0) {
		    			config.appendToDebugLog("warning: loadCache - failed to remove old fingerprint from local database");
		    			status = false;
		    		}
		    		}
		    		cursor.close();
		    	}		    
		
		    	DATABASE_TABLE = TABLE_METATDATA_CORE;
		    	int numRows = localDB.delete(DATABASE_TABLE, KEY_CORE_ID + " = " + "\"" + metaDataID + "\"", null);
		    	if (numRows == 0) {
		    		config.appendToDebugLog("warning: loadCache - failed to remove old metadata from local database");
	    			status = false;
		    	}
		    	// Extended rows are matched by the core row ID they were written with.
		    	DATABASE_TABLE = TABLE_METADATA_EXTENDED;
		    	numRows = localDB.delete(DATABASE_TABLE, KEY_METADATA_METADATAID + " = " + "\"" + metaDataID + "\"", null);
		    	if (numRows == 0) {
		    		config.appendToDebugLog("warning: loadCache - failed to remove old extendede metadata from local database");
		    	}
      		}
		}
		return status;
    }
    
    private void closeCache() {
    	if (localDB != null && localDB.isOpen()) {
    		localDB.close();
    	}
    }
    
    /**
     * Reuses an already open handle whatever its mode, so a read-only request can get the
     * read-write handle of a running ingest. openDatabase does not create files, so a missing file
     * gives false; SQLite errors are swallowed and also give false.
     */
    private boolean openCache(int mode) {
    	boolean result = false;
    	try {
    		if (localDB != null && localDB.isOpen()) {
    			result = true;
    		}
    		else {
				localDB = SQLiteDatabase.openDatabase(dbFilePath, null, mode);
				result = localDB.isOpen();
    		}
		}
		catch (SQLiteException e) {
		}
    	return result;
    }
    
    /**
     * Like the other insert helpers, returns the new row ID or -1 on failure, which the callers
     * check.
     */
    private long insertBundleID(String bundleID)
    {		
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_COLLECTION_BUNDLEID, bundleID);
 
        return localDB.insert(TABLE_BUNDLE_ID_COLLECTION, null, initialValues);
    }
    
    /**
     * The ingest path passes an empty version string.
     */
    private long insertFingerPrint(byte[] fpData,String version)
    {		
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_FP_FPBLOB, fpData);
        initialValues.put(KEY_FP_VERSION, version);

        return localDB.insert(TABLE_REFERENCE_FP, null, initialValues);       
    }
    
    /**
     * The eight descriptive fields, dates included, are stored encrypted; the fingerprint ID, item
     * ID and revision stay plain because upDateCacheFromBundle and the deletes look rows up by
     * those values.
     */
    private long insertMetaData(String Album_Title,String Album_gnid,String Track_gnid,String Track_Title,
    							String Track_Artist,String Language, long Start_Date, long End_Date,
    							String Fingerprint_id,String item_id,int item_revision)
    {
    	String encAlbum_Title = encryptStringFromString(Album_Title);
    	String encAlbum_gnid = encryptStringFromString(Album_gnid);
    	String encTrack_gnid = encryptStringFromString(Track_gnid);
    	String encTrack_Title = encryptStringFromString(Track_Title);
    	String encTrack_Artist = encryptStringFromString(Track_Artist);
    	String encLanguage = encryptStringFromString(Language);
    	// Dates are stored as millisecond strings; String.valueOf of a long is never empty, so
    	// they always encrypt to a value that getMetadata can parse back.
    	String encStart_Date = encryptStringFromString(String.valueOf(Start_Date));
    	String encEnd_Date = encryptStringFromString(String.valueOf(End_Date));
 		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_CORE_ALBUMTITLE, encAlbum_Title);
		initialValues.put(KEY_CORE_ALBUMTUI, encAlbum_gnid);
		initialValues.put(KEY_CORE_TRACKTUI, encTrack_gnid);
		initialValues.put(KEY_CORE_TRACKTITLE, encTrack_Title);
		initialValues.put(KEY_CORE_TRACKARTIST, encTrack_Artist);
		initialValues.put(KEY_CORE_LANGUAGE, encLanguage);
		initialValues.put(KEY_CORE_STARTDATE, encStart_Date);
		initialValues.put(KEY_CORE_ENDDATE, encEnd_Date);
		// The fingerprint row ID arrives as a decimal string and is stored in the INTEGER column.
		initialValues.put(KEY_CORE_FPID, Fingerprint_id);
		initialValues.put(KEY_CORE_METADATABUNDLEID, item_id);
		initialValues.put(KEY_CORE_METADATABUNDLEREV, item_revision);
		
		return localDB.insert(TABLE_METATDATA_CORE, null, initialValues);  
    }
    
    public long insertExtendedMetaData(int metaDataID,String metaDataType,String Source,String UID,byte[] DATA)
    {
    	String encSource = encryptStringFromString(Source);
    	String encUID = encryptStringFromString(UID);
 		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_METADATA_DATA, DATA);
		initialValues.put(KEY_METADATA_METADATAID, metaDataID);
		initialValues.put(KEY_METADATA_METADATATYPE, metaDataType);
		initialValues.put(KEY_METADATA_SOURCE, encSource);
		initialValues.put(KEY_METADATA_UID, encUID);
		
		return localDB.insert(TABLE_METADATA_EXTENDED, null, initialValues);	
    }
   
    /**
     * keys are row offsets into the core table, not row IDs. Responses are built only for rows
     * whose date window contains the current time; null is returned when nothing survives or the
     * database cannot be opened.
     */
    GNSearchResponse[] getMetadata(int[] keys, boolean singleBestMatch) {
            
    	GNSearchResponse[] finalResults = null;
    	
		//If database has not been loaded there is no metadata to query
		if (!openCache(SQLiteDatabase.OPEN_READONLY)) {
			config.appendToDebugLog("local lookup: failed to open local database");
			return (GNSearchResponse[]) null;               
		}
 		ArrayList<GNSearchResponse> FinalOutputResults = new ArrayList<GNSearchResponse>();
 		Cursor results = null; 
 		for(int j=0; j<keys.length; j++){
 			if (results != null) {
 				results.close();
 			}
 			// LIMIT 1 OFFSET k picks the row at 0-based position k in the table's unordered scan,
 			// so an offset past the end yields no row.
 			results = getCursor("SELECT * from " + TABLE_METATDATA_CORE + " LIMIT 1 OFFSET " + keys[j]);
 			        
	    	// In multi-match mode the offset only locates a fingerprint ID, and every core row
	    	// sharing that fingerprint, one per track, is returned; if the offset found no row the
	    	// ID stays "" and the second query finds nothing.
	    	if(singleBestMatch == false){
	    		String fpBlob = "";
	    		if(results.moveToFirst()){
	    			fpBlob = results.getString(fpBlobIdColumn);
	    		}
				results.close();
				results = getCursor("SELECT * from " + TABLE_METATDATA_CORE + " Where " + KEY_CORE_FPID + " ='" + fpBlob + "'");
	    	}
	        
		    if(results.isBeforeFirst()){	
				while (results.moveToNext()) 
				{
			    	//Filter out content that is outside of start and end date of library
					boolean validData = true;
			    	long currentTime = System.currentTimeMillis();

					long startDate = Long.parseLong(decryptStringFromString(results.getString(startDateColumn)));
					long endDate = Long.parseLong(decryptStringFromString(results.getString(endDateColumn)));

		    		//If the date is within range, return results.
		    		if(currentTime > endDate || currentTime < startDate){
		    			validData = false;
		    		}
		    		
		    		if(validData)
		    		{
	 		    		String trackGnID = decryptStringFromString(results.getString(trackGnIdColumn));
						String trackTitle = decryptStringFromString(results.getString(trackTitleColumn));
						String Album_Title = decryptStringFromString(results.getString(albumNameColumn));
						String Album_GN_id = decryptStringFromString(results.getString(albumGnIdColumn));
						String Track_Artist = decryptStringFromString(results.getString(artistNameColumn));
						String language = decryptStringFromString(results.getString(languageColumn));	
	
						String coreMetadataID = results.getString(coreMetadataIdColumn);
						// Extended rows link back through the core row ID; each becomes one
						// GNLinkData of source and UID, and linkData stays null when there are
						// none.
						Cursor ExtendedCursor = getCursor("SELECT * from " + TABLE_METADATA_EXTENDED + " Where " + KEY_METADATA_METADATAID + " ='" + coreMetadataID + "'");
						int rowsInExtendedTable = ExtendedCursor.getCount();
						
						GNLinkData linkData[] = null;

						if(rowsInExtendedTable>0){	
	
							linkData = new GNLinkData[rowsInExtendedTable];
							int ExtendedIdx = 0;
							if(ExtendedCursor.isBeforeFirst()){
	
								while (ExtendedCursor.moveToNext()) 
								{
									String ExtendedUID = decryptStringFromString(ExtendedCursor.getString(extMetadataIdColumn));
									String ExtendedSource = decryptStringFromString(ExtendedCursor.getString(sourceColumn));
									linkData[ExtendedIdx] = new GNLinkData(ExtendedSource,ExtendedUID); 
									ExtendedIdx++;
								}
							}
						}
						ExtendedCursor.close();
						
						GNSearchResponse gnidData = setLocalGNSearchResponse("OK",linkData,trackGnID,Album_GN_id,Album_Title,Track_Artist,
																		trackTitle,language);

						FinalOutputResults.add(gnidData);
		    		}

		        }
			}
 		}
		int foLimit = FinalOutputResults.size();
 		ArrayList<GNSearchResponse> earlyMetadataResponses = FinalOutputResults;    	    
 		if (foLimit > 0){                
			finalResults = new GNSearchResponse[foLimit];
			earlyMetadataResponses.toArray(finalResults);
 		}
                
 		if (results != null) {
 			results.close();
 		}
 		// Closes the shared handle after every lookup, so each query reopens it through openCache.
 		localDB.close();
        return finalResults;
    } 
        
    /**
     * Returns false without touching anything when the database file is missing or cannot be
     * opened. The table schema is kept and only rows are removed, so a later loadCache can write
     * into the same file.
     */
    protected boolean clearTables(boolean reclaimSpace) {
		// Try to open database
        boolean status = false;
		try {
           	File dbFile = new File(dbFilePath);
           	if (!dbFile.exists()) {
				config.appendToDebugLog("Calling clearCache() but local database doesn't exist");
           		return status;
           	}

           	localDB = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch(Exception e) {
			config.appendToDebugLog("clearCache(): failed to open local database");
			return status;
		}

 		// empty tables
		localDB.delete(TABLE_REFERENCE_FP, null, null);
		localDB.delete(TABLE_METATDATA_CORE, null, null);
		localDB.delete(TABLE_METADATA_EXTENDED, null, null);
		localDB.delete(TABLE_BUNDLE_ID_COLLECTION, null, null);
		
		if (reclaimSpace) {
 			// Needed because auto_vacuum is off for this database; without it the file keeps its
 			// size after the deletes.
 			localDB.execSQL("VACUUM");
 		}

		// close database
		localDB.close();
		
		status = true;
		return status;
    }
 
    private Cursor getCursor(String sql) {
 			
    	return localDB.rawQuery(sql, null);

    }
    
    /**
     * Only the listed fields are filled; the artist is passed into two constructor positions, and
     * language comes last.
     */
    private GNSearchResponse setLocalGNSearchResponse(String noCache,GNLinkData[] linkData,String trackGN_ID,String Album_GN_id,String Album_Title,
							String Track_Artist,String trackTitle, String language)
	{
	       return new GNSearchResponse(noCache,Album_Title,null,Track_Artist,null,null,Track_Artist,null,null,
	    		   trackTitle,trackGN_ID,null,null,Album_GN_id,
	               null,null,linkData,null,null,null,"SongDurationHolder",null,null,null,null,null,null,null,null,null,null,null,
	               null,null,null,null,true, language);
	}


	/**
	 * Either fingerprint string may be null. The result is null or holds the parallel arrays read
	 * by parse_JNI_MatchResult.
	 */
	private native GNLocalLookUp_MatchResultJNI nativeLocalMatch(String FPString, String FPString2, int minFingerBlock, int thread_count);	
	/**
	 * Receives the database path plus the fingerprint table and blob column names; callers treat 0
	 * as success.
	 */
	private native int setUpFpData(int thread_count,String dbFilePath, String TABLE_REFERENCE_FP, String KEY_FP_FPBLOB);
	/**
	 * Callers treat 0 as success.
	 */
	private native int closeFpHandles();

}
