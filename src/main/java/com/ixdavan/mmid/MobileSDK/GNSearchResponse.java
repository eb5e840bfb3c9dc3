package com.ixdavan.mmid.MobileSDK;

import android.os.SystemClock;

/**
 * This class represents the metadata for all matches which correspond to one
 * search result. 
 * 
 * For album search, the metadata is 
 * simple meaning album title and track title. For detailed album search, text
 * match search and content offline search, the 
 * metadata is comprehensive meaning album title, track title, artist name and 
 * metadata attributes like mood, genre etc. It will have partial metadata values 
 * if no match will be returned for FPX searches. WebAPI offline search will return
 * only the genre information of the identified content. 
 * GNSearchResult will have one element for every 
 * track or different album that matches a search (that is to say, versions) or 
 * different parts of content.
 * 
 * For example, for the search being performed on a song "Yellow Submarine" by "Beatles", 
 * GNSearchResult will have several elements for different Beatles' albums
 * containing the title and artist name as returned in the query parameters.
 * 
 * 
 */
@SuppressWarnings("unused")
public class GNSearchResponse extends GNResponse {
    private String albumTitle;
    private String albumTitleYomi;
    private String albumArtist;
    private String albumArtistYomi;
    private String albumArtistBetsumei;
    private String artist;
    private String artistYomi;
    private String artistBetsumei;
    private String trackTitle;
    private String trackTitleYomi;
    private String trackId;
    private GNCoverArt coverArt;
    private String albumId;
    private String albumReleaseYear;
    private String albumTrackCount;
    private String trackNumber;
    private String songPosition;
    private String trackDuration;
    private String albumReviewUrl;
    private String artistBiographyUrl;
    private String artistImageUrl;
    private String albumReview[];
    private String artistBiography[];
    private String language;

    private GNLinkData[] albumLinkData;
    private GNLinkData[] trackLinkData;

    private GNDescriptor[] trackGenre;
    private GNDescriptor[] albumGenre;
    private GNDescriptor[] mood;
    private GNDescriptor[] tempo;
    private GNDescriptor[] origin;
    private GNDescriptor[] albumOrigin;
    private GNDescriptor[] era;
    private GNDescriptor[] albumEra;
    private GNDescriptor[] artistType;
    private GNDescriptor[] albumartistType;
    private GNTwelveToneSMFMF trackTwelveToneSMFMF;

    private boolean partial;

    /**
     * Negative means no buffer start time has been recorded, and getAdjustedSongPosition then
     * returns null. It is compared against SystemClock.elapsedRealtime(), so any value stored here
     * must be in that same millisecond time base.
     */
    protected long bufferStartTime = -1;

    GNSearchResponse (String status,
                      String albumTitle,
                      String albumTitleYomi,
                      String albumArtist,
                      String albumArtistYomi,
                      String albumArtistBetsumei,
                      String artist,
                      String artistYomi,
                      String artistBetsumei,
                      String trackTitle,
                      String trackId,
                      String trackTitleYomi,
                      GNCoverArt coverArt,
                      String albumId,
                      String albumReleaseYear,
                      GNLinkData[] albumLinkData,
                      GNLinkData[] trackLinkData,
                      String albumTrackCount,
                      String trackNumber,
                      String songPosition,
                      String trackDuration,
                      String albumReviewUrl,
                      String artistBiographyUrl,
                      String artistImageUrl,
                      GNDescriptor[] trackGenre,
                      GNDescriptor[] albumGenre,
                      GNDescriptor[] mood,
                      GNDescriptor[] tempo,
                      GNDescriptor[] origin,
                      GNDescriptor[] albumOrigin,
                      GNDescriptor[] era,
                      GNDescriptor[] albumEra,
                      GNDescriptor[] artistType,
                      GNDescriptor[] albumartistType,
                      GNTwelveToneSMFMF trackTwelveToneSMFMF,
                      boolean partial,
                      String language) {

        super(status);
        this.albumTitle = albumTitle;
        this.albumTitleYomi = albumTitleYomi;
        this.albumArtist = albumArtist;
        this.albumArtistYomi = albumArtistYomi;
        this.albumArtistBetsumei = albumArtistBetsumei;
        this.artist = artist;
        this.artistYomi = artistYomi;
        this.artistBetsumei = artistBetsumei;
        // Track title is the only value checked at construction; every other field may be null.
        GNAssert.Assert(trackTitle != null, "inTrackTitle is null");
        this.trackTitle = trackTitle;
        this.trackId = trackId;
        this.trackTitleYomi = trackTitleYomi;
        this.coverArt = coverArt;
        this.albumId = albumId;
        this.albumReleaseYear = albumReleaseYear;
        this.albumLinkData = albumLinkData;
        this.trackLinkData = trackLinkData;
        this.albumTrackCount = albumTrackCount;
        this.trackNumber = trackNumber;
        this.songPosition = songPosition;
        this.trackDuration = trackDuration;
        this.albumReviewUrl = albumReviewUrl;
        this.artistBiographyUrl = artistBiographyUrl;
        this.artistImageUrl = artistImageUrl;
        this.trackGenre = trackGenre;
        this.albumGenre = albumGenre;
        this.mood = mood;
        this.tempo = tempo;
        this.origin = origin;
        this.albumOrigin = albumOrigin;
        this.era = era;
        this.albumEra = albumEra;
        this.artistType = artistType;
        this.albumartistType = albumartistType;
        this.trackTwelveToneSMFMF = trackTwelveToneSMFMF;
        this.partial = partial;
        this.language = language;
    }
    
    /**
     * <html><br /><hr><h3>partial</h3>
     * would be set for some of the mid-stream applications.  Mid-stream applications will send identification requests more frequently
     * and would be interested in very basic information as compared to comprehensive information.  This setting tells underlying implementation how to
     * optimize the information. If this value is set to true, it would indicate that it is a partial response. <br/>
     * <br/>
     * </html>
     */
    public boolean partial () {
    	return partial;
    }
    
    // internal method to update duration and position
    
    void setSongPosition (int newSongPosition) {
    	// Position and duration are stored as decimal strings (1500 becomes "1500"), so the
    	// getters parse them back.
    	this.songPosition = String.valueOf(newSongPosition);
    	
    }
    
    void setTrackDuration (int newTrackDuration) {
    	this.trackDuration = String.valueOf(newTrackDuration);
    }

    /**
     * <html><br /><hr><h3>getAlbumTitle</h3>
     * This is the package title of the matching content.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumTitle() {
        return albumTitle;
    }

    /**
     * <html><br /><hr><h3>getAlbumTitleYomi</h3>
     * This is the phonetic version of the package title of the matching content.
     * It is a hiragana representation of the title. Only valid for certain Asian languages.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumTitleYomi() {
        return albumTitleYomi;
    }

    /**
     * <html><br /><hr><h3>getAlbumArtist</h3>
     * This is the artist name associated with the matching package.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumArtist() {
        return albumArtist;
    }

    /**
     * <html><br /><hr><h3>getAlbumArtistYomi</h3>
     * This is the phonetic version of the arist name associated with the matching package.
     * It is a hiragana representation of the artist name. Only valid for certain Asian languages.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumArtistYomi() {
        return albumArtistYomi;
    }

    /**
     * <html><br /><hr><h3>getAlbumArtistBetsumei</h3>
     * This is the alternate name associated with the phonetic version of the artist name associated with the matching package.
     * This is only valid only for certain Asian languages.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumArtistBetsumei() {
        return albumArtistBetsumei;
    }

    /**
     * <html><br /><hr><h3>getArtist</h3>
     * This is the track artist name associated with the matching content.<br/>
     * <br/>	
     * </html>
     */
    public String getArtist() {
        return artist;
    }

    /**
     * <html><br /><hr><h3>getArtistYomi</h3>
     * This is the phonetic name of the track artist name associated with the matching content.
     * It is a hiragana representation of the artist name. Only valid for certain Asian languages.<br/>
     * <br/>
     * </html>
     */
    public String getArtistYomi() {
        return artistYomi;
    }

    /**
     * <html><br /><hr><h3>getArtistBetsumei</h3>
     * This is the alternate name associated with the phonetic version of the track artist name associated with the matching content.
     * This is only valid only for certain Asian languages.<br/>
     * <br/>
     * </html>
     */
    public String getArtistBetsumei() {
        return artistBetsumei;
    }

    /**
     * <html><br /><hr><h3>getTrackId</h3>
     * This is the GN Id of the matching content.<br/>
     * <br/>	
     * </html>
     */
    public String getTrackId() {
        return trackId;
    }

    /**
     * <html><br /><hr><h3>getTrackTitle</h3>
     * This is the track title of the matching content.<br/>
     * <br/>	
     * </html>
     */
    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * <html><br /><hr><h3>getTrackTitleYomi</h3>
     * This is the phonetic version of track title associated with the matching content.
     * It is a hiragana representation of the title. Only valid for certain Asian languages.<br/>
     * <br/>
     * </html>
     */
    public String getTrackTitleYomi() {
        return trackTitleYomi;
    }

    /**
     * <html><br /><hr><h3>getCoverArt</h3>
     * This is the cover art image associated with the matching content.<br/>
     * <br/>	
     * </html>
     */
    public GNCoverArt getCoverArt() {
        return coverArt;
    }

    /**
     * <html><br /><hr><h3>getAlbumId</h3>
     * This is the GN Id of matching package.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumId() {
        return albumId;
    }

    /**
     * <html><br /><hr><h3>getAlbumReleaseYear</h3>
     * This is release date associated with the matching package.<br/>
     * <br/>	
     * </html>
     */
    public String getAlbumReleaseYear() {
        return albumReleaseYear;
    }

    /**
     * <html><br /><hr><h3>getTrackNumber</h3>
     * This is the track number associated with the matching content.<br/>
     * <br/>	
     * </html>
     */
    public int getTrackNumber() {
        // A null track number gives -1. A non-numeric string makes Integer.valueOf throw
        // NumberFormatException to the caller.
        return (trackNumber == null) ? -1 : Integer.valueOf(trackNumber);
    }

    /**
     * <html><br /><hr><h3>getAlbumTrackCount</h3>
     * This is the intrinsic track count of the matching package.<br/>
     * <br/>	
     * </html>
     */
    public int getAlbumTrackCount() {
        // Same rule as getTrackNumber: null gives -1, and non-numeric text throws
        // NumberFormatException.
        return (albumTrackCount == null) ? -1 : Integer.valueOf(albumTrackCount);
    }

    /**
     * <html><br /><hr><h3>getSongPosition</h3>
     * This is offset into content ident fragment associated with a given matching content
     * returned with each match. It indicates the matching offset in milliseconds
     * with respect to the start of the content fragment. Note: The fragment duration is not 
     * the same as the total content identified. It is fragment represented by given
     * content.<br/>
     * <br/>	
     * </html>
     */
    public String getSongPosition() {
        return songPosition;
    }

    /**
     * <html><br /><hr><h3>getTrackDuration</h3>
     * This is offset into content ident fragment associated with a given match.
     * It indicates the fragment duration in milliseconds. Note: The fragment 
     * duration is not the same as the total content identified. It is fragment 
     * represented by given content.
     * <br/>	
     * </html>
     */
    public String getTrackDuration() {
    	// Reading has a side effect. A zero, negative or non-numeric duration is replaced by null
    	// in the field, so later calls also return null. A null duration makes parseInt throw and
    	// is kept as null.
    	try {
    		int duration = Integer.parseInt(trackDuration);
    		if (duration <= 0) {
    			trackDuration = null;
    		}
    	} catch (NumberFormatException ex) {
    		trackDuration = null;
    	}
        return trackDuration;
    }
    
    /**
     * <html><br /><hr><h3>getAdjustedSongPosition</h3>
     * This is offset into content ident fragment associated with a given matching content
     * returned with each match. It indicates the matching offset in milliseconds
     * with respect to the start of the content fragment. Note: The fragment duration is not 
     * the same as the total content identified. It is fragment represented by given
     * content. <br /><br />
     * The offset is adjusted to account for buffering latency, which may have 
     * transpired between the time the buffer was started and the time this
     * method is called.
     * <br />
     * If the adjusted position is negative, it is interpreted to mean that next
     * fragment has started, and computation would be meaningless.
     * In this scenario, the value returned by this method will be "0" if the adjusted position is greater than
     * -100ms, or null otherwise. Otherwise,
     * the adjusted position is returned. 
     * <br/>	
     * </html>
     */
    public String getAdjustedSongPosition () {
    	
    	int position;
    	String adjustedPositionString = null;
    	
    	try {
    		
    		// A null or non-numeric position ends up in the catch block and the method returns
    		// null.
    		position = Integer.parseInt(songPosition);
    		// Without a recorded buffer start, the result is null even when the position is valid.
    		if (bufferStartTime >= 0) {
    			long currentTime = SystemClock.elapsedRealtime();
    			// The time elapsed since buffering began is added to the match offset. For
    			// example, position 2000 with the buffer started at 10000 and the clock now at
    			// 10350 gives 2350.
    			long adjustedPosition = position + (currentTime - bufferStartTime);
    			// A negative result is rounded up to "0" only within 100 ms of zero. For example,
    			// -150 plus 80 ms gives -70 and returns "0", while -150 plus 20 ms gives -130 and
    			// returns null.
    			if (adjustedPosition < 0) {
    				if (adjustedPosition > -100) {
    					adjustedPositionString = "0";
    				}
    			} else {
    				adjustedPositionString = "" + adjustedPosition;
    			}
    		}
    		
    	} catch (NumberFormatException ex) {
    		 
    	}
    	
    	return adjustedPositionString;
    }

    /**
     * <html><br /><hr><h3>getAlbumReview</h3>
     * This is an array of lines of the album review.<br/>
     * Album reviews are widely available but not necessarily present in the metadata. Region and Language settings on the cloud can affect results. 
     * If an album review is not found, null is returned.
     * <br/> 	
     * </html>
     */
    public String[] getAlbumReview() {

    	String data;

    	// A fetched review is cached in the field. An empty or failed fetch leaves the field null,
    	// so the next call makes the request again.
    	if (albumReview != null) {
			return albumReview;
    	}
    	if (albumReviewUrl == null || albumReviewUrl.length() == 0) {
			return null;
    	}
    	data = (new SyncWebService()).getStringFromHttpGetURL(albumReviewUrl);
    	if (data != null && data.length() > 0) {
    		// String.split drops trailing empty lines, and any "\r" before a "\n" stays at the end
    		// of its line.
    		albumReview = data.split("\n");
    	} else {
    		albumReview = null;
    	}
       	return albumReview;
    }

    /**
     * <html><br /><hr><h3>getArtistBiography</h3>
     * This is an array of lines of the artist bio.<br/>
     * Artist Bios are widely available but not necessarily present in the metadata. Region and Language settings on the cloud can affect results. 
     * If an artist bio is not found, null is returned.
     * <br/>	
     * </html>
     */
    public String[] getArtistBiography() {

    	String data;

    	// Cached the same way as the album review: only a non-empty result stops later requests.
    	if (artistBiography != null) {
			return artistBiography;
    	}
    	if (artistBiographyUrl == null || artistBiographyUrl.length() == 0) {
			return null;
    	}
    	data = (new SyncWebService()).getStringFromHttpGetURL(artistBiographyUrl);
    	if (data != null && data.length() > 0) {
    		artistBiography = data.split("\n");
    	} else {
    		artistBiography = null;
    	}
    	return artistBiography;
    }

    /**
     * <html><br /><hr><h3>getContributorImage</h3>
     * This is the contributor image associated with the matching content.<br/>
     * Contributor images are widely available but not necessarily present in the metadata. Region and Language settings on the cloud can affect results. 
     * If a contributor image is not found, null is returned.<br/>
     * <br/>	
     * </html>
     */
    public GNImage getContributorImage() {
    	
      // An empty URL counts as absent. Each call creates a new GNImage.
      return (artistImageUrl == null || artistImageUrl.length() == 0) ? null : new GNImage (artistImageUrl);
    	
    }

    /**
     * <html><br /><hr><h3>getAlbumLinkData</h3>
     * This is an array of GNObjects each of which contains link data associated with the matching package.<br/>
     * <br/>	
     * </html>
     */
    public GNLinkData[] getAlbumLinkData() {
        // Never returns null: a missing array becomes a new empty array. Otherwise the internal
        // array itself is returned, so changes made by the caller show up here.
        return (albumLinkData == null) ? new GNLinkData[0] : albumLinkData;
    }

    /**
     * <html><br /><hr><h3>getTrackLinkData</h3>
     * This is an array of GNObjects each of which contains link data associated with the matching content.<br/>
     * <br/>	
     * </html>
     */
    public GNLinkData[] getTrackLinkData() {
        return (trackLinkData == null) ? new GNLinkData[0] : trackLinkData;
    }
    
    /**
     * Unlike the link data getters, the descriptor getters return whatever was passed to the
     * constructor, including null.
     */
    public GNDescriptor[] getTrackGenre() {
        return trackGenre;
    }

    public GNDescriptor[] getAlbumGenre() {
        return albumGenre;
    }

    public GNDescriptor[] getMood() {
        return mood;
    }

    public GNDescriptor[] getTempo() {
        return tempo;
    }

    public GNDescriptor[] getOrigin() {
        return origin;
    }

    GNDescriptor[] getAlbumOrigin() {
        return albumOrigin;
    }

    public GNDescriptor[] getEra() {
        return era;
    }

    GNDescriptor[] getAlbumEra() {
        return albumEra;
    }

    public GNDescriptor[] getArtistType() {
        return artistType;
    }

    GNDescriptor[] getAlbumartistType() {
        return albumartistType;
    }

    public GNTwelveToneSMFMF getTwelveToneSMFMF() {
        return trackTwelveToneSMFMF;
    }

    public String getArtistBiographyUrl() {
        return artistBiographyUrl;
    }

    public String getAlbumReviewUrl() {
        return albumReviewUrl;
    }
    
    /**
     * <html><br /><hr><h3>getLanguage</h3>
     * This is the language code associated with the various meta data fields in the response.<br/>
     * <br/>	
     * </html>
     */
    public String getLanguage()
    {
        return language;
    }
    
}
