/*
 * Builds an album text search request from an artist, album and track, and turns the reply into
 * one GNSearchResponse per returned track. formatXML runs first and clears coverArtPost, so
 * parseResponses then takes the album-search path. That path reads the reply status, walks each
 * ALBUM, gathers album-level fields once, and hands them to parseTrack for every TRACK child. The
 * status field is shared state: it is set before any album is parsed and copied into every
 * response. Tracks inherit album values (artist, phonetics, origin, era, artist type, URLs)
 * wherever they lack their own.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

class GNTextSearchPostHandler extends GNAlbumCoverArtPostHandler {

	/**
	 * Reply status from the last matching album search. parseTrack copies it into every response,
	 * so it must be set before any album is parsed.
	 */
	private String  status;
	private String	artist;
	private String	album;
	private String	track;
	/**
	 * Chooses the parse path in parseResponses. formatXML sets it to false before each request.
	 */
	private boolean coverArtPost;
	
	GNTextSearchPostHandler(GNConfig config, GNSearchResultReady textSearchResultReady, GNSearchResult result, FPXCallback fpxCallback, String artist, String album, String track) {
		super(config, textSearchResultReady, result, fpxCallback);
		this.artist = artist;
		this.album = album;
		this.track = track;
	} 
	
	/**
	 * Reads language, country, cover art and genre settings from config. Motion support is fixed
	 * on, and link asset and cover art correction are fixed off. The album query is then wrapped
	 * with the client id, user id and version. Clearing coverArtPost here means the reply to this
	 * request is parsed as an album search.
	 */
	@Override
	public String formatXML() {
		
        String         clientId           = config.getProperty("clientId");
        String         userId             = config.getProtectedProperty("userId");
        String         language           = config.getProperty("content.lang");
        String         version            = config.getProperty("version");
        String         country            = config.getProperty("content.country");
        boolean        includeCoverArt    = config.getBooleanProperty("content.coverArt");
        String         coverArtSizePref   = config.getProperty("content.coverart.sizepreference");
        boolean        extGenre           = config.getBooleanProperty("content.coverart.genrecoverart");
        boolean        motionSupport      = true;
        boolean        linkAsset          = false;
        boolean        correctCoverArt    = false;
        String         linkSource         = config.getProperty("content.link.preferredsource");
        String         genreLevel         = config.getProperty("content.genre.level");
		
        GNAssert.Assert(result != null, "result is null");
        
        GNAlbumSearchQuery albumSearchQuery = new GNAlbumSearchQuery(artist, album, track, includeCoverArt, coverArtSizePref, 
        		extGenre, motionSupport, linkAsset, correctCoverArt, false, linkSource, genreLevel);
        coverArtPost = false;
		return GNQuery.formatAuthQuery(clientId, userId, version, language, albumSearchQuery, country ); 
	}

	/**
	 * When coverArtPost is set, the superclass parses a cover art reply, and a fingerprint
	 * no-match status becomes 9002, the same code set below for NO_MATCH. Otherwise the reply is
	 * parsed as an album search.
	 */
	@Override
	protected void parseResponses(Node root) {
		if(this.coverArtPost) {
			super.parseAlbumCovertArtResponses(root);
			if(result.isFingerprintSearchNoMatchStatus()){
				result.setStatusCode(9002);	
			}
		} else {
			parseAlbumSearchResponses(root);
		}		
	}

	private void parseAlbumSearchResponses(Node root) {
		// parseResponse yields the status, the error message and the body node, in that order.
		Object[] ret = GNDOM.parseResponse(root);
		String status  = (String)ret[0];
		String errmsg  = (String)ret[1];
		Node   body    = (Node)ret[2];
        
		// NO_MATCH and ERROR only set status or error fields and leave the result's responses
		// untouched. Any other status is treated as a match and parsed.
		if (status.equals("NO_MATCH")) {
            result.setStatusCode(9002);
        } else if (status.equals("ERROR")) {
            result.setErrMessage("webservices error: " + errmsg);
            result.setErrCode(5000);
        } else {
			this.status = status;
			ArrayList<GNSearchResponse> responseArrayList = new ArrayList<GNSearchResponse>();

			// Responses keep document order, album by album and then track by track. For example,
			// albums with 3 and 2 tracks give 5 responses, and a body with no ALBUM children gives
			// an empty array rather than null.
			Collection<Node> albums = GNDOM.childNodesNamed(body, "ALBUM");
			for (Node album : albums) {
					parseAlbum(album, responseArrayList); 

			}
			GNSearchResponse[] responses = responseArrayList.toArray(new GNSearchResponse[responseArrayList.size()]);
			result.setResponses(responses);
		}
	}

	private void parseAlbum(Node album, ArrayList<GNSearchResponse> responseArrayList) {
	    // GN_ID, ARTIST, TITLE and TRACK_COUNT are read as required children. PKG_LANG and DATE
	    // are read as optional ones and may be null.
	    String  albumGNId   		= GNDOM.singleChildNodeValue(album, "GN_ID"); 
		String  albumArtist  		= GNDOM.singleChildNodeValue(album, "ARTIST");
		String  albumPkgLang		= GNDOM.optionalSingleChildNodeValue(album, "PKG_LANG");
	    
		GNDescriptor[] albumGenre = parseGenre(album);
	    GNDescriptor[] albumOrigin = parseOrigin(album);
	    GNDescriptor[] albumEra = parseEra(album);
	    GNDescriptor[] albumArtistType = parseArtistType(album);
	    
	    String   albumArtistYomi	= null;
		String  albumBetsumei		= null;
		// Parse album artist phonetic tag
		Collection<Node> aphonetics = GNDOM.childNodesNamed(album, "ARTIST_PHONETIC");
		// If several phonetic entries share a DATASOURCE, the last one wins. Entries from any
		// other source are ignored.
		for (Node aphon : aphonetics) {
		    String source = GNDOM.attributeValue(aphon, "DATASOURCE");
		    if (source.equals("aim-yomi")) {
			    albumArtistYomi = GNDOM.getNodeValue(aphon);
		    } else if (source.equals("aim-betsumei")) {
			    albumBetsumei = GNDOM.getNodeValue(aphon);
			}
		}
	    String  albumTitle = GNDOM.singleChildNodeValue(album, "TITLE");
	    String  albumFullTitleYomi = null;
		// Parse album title phonetic tag
		Collection<Node> phonetics = GNDOM.childNodesNamed(album, "TITLE_PHONETIC");
		for (Node p : phonetics) {
		    String source = GNDOM.attributeValue(p, "DATASOURCE");
		    if (source.equals("aim-yomi")) {
		    	albumFullTitleYomi = GNDOM.getNodeValue(p);
		    }
		}
	    	    
	    String albumArtistBioLink = null;
	    String albumReviewLink = null;
	    String artistImageUrl = null;
		Collection<Node> urls = GNDOM.childNodesNamed(album, "URL");
		// Only the first URL of each type REVIEW, ARTIST_BIOGRAPHY and ARTIST_IMAGE is kept, and
		// later duplicates are skipped.
		for (Node url : urls) {
		    String type = GNDOM.attributeValue(url, "TYPE");
		    if(type.equals("REVIEW") && albumReviewLink == null){
		    	albumReviewLink = GNDOM.getNodeValue(url);
		    } else if(type.equals("ARTIST_BIOGRAPHY") && albumArtistBioLink == null){
		    	albumArtistBioLink = GNDOM.getNodeValue(url);
		    } else if(type.equals("ARTIST_IMAGE") && artistImageUrl == null) {
		    	artistImageUrl = GNDOM.getNodeValue(url);
		    }
		}
		
		String  songCount = GNDOM.singleChildNodeValue(album, "TRACK_COUNT");
		        
        String genreID   = null;
        String genreText = null;

        // Taken from the first entry after parseGenre's sort. Both values stay null when the album
        // has no GENRE.
        if (albumGenre.length > 0) {
            genreID   = albumGenre[0].getId();
            genreText = albumGenre[0].getData();
		}
	    
	    String albumYearStr = GNDOM.optionalSingleChildNodeValue(album, "DATE");

		// Parse album link data
		GNLinkData[] albumLinkData = GNLinkData.parseLinkData(album);
	
        // Parse Track
		Collection<Node> tracks = GNDOM.childNodesNamed(album, "TRACK");
		// Every track receives the same album-level values, and PKG_LANG becomes each response's
		// language.
		for (Node track : tracks) {
            parseTrack(track, responseArrayList, albumGNId, albumArtist, albumArtistYomi, albumBetsumei, 
                     albumTitle, albumFullTitleYomi, albumYearStr, genreText, genreID, albumLinkData, songCount, albumReviewLink, 
                     albumArtistBioLink, artistImageUrl, albumGenre, albumOrigin, albumEra, albumArtistType, albumPkgLang);
		}
	}
	
	private void parseTrack(Node track, ArrayList<GNSearchResponse> responseArrayList, 
			String albumGNId, String albumArtist, String albumArtistYomi, String albumBetsumei, 
			String albumTitle, String albumFullTitleYomi, 
			String albumYear, String genreText, String genreId, GNLinkData[] linkData, String songCount,
			String albumReviewUrl, String artistBioUrl, String artistImageUrl,
			GNDescriptor[] albumGenre, GNDescriptor[] albumOrigin, GNDescriptor[] albumEra, GNDescriptor[] albumArtistType, String inLanguage) {
		
		// Builds one response from a track node plus the album values passed in, and appends it to
		// the shared list.
		String trackNum   = GNDOM.singleChildNodeValue(track, "TRACK_NUM");
		String trackTitle = GNDOM.singleChildNodeValue(track, "TITLE");
		String trackGNId  = GNDOM.singleChildNodeValue(track, "GN_ID");
		GNDescriptor[] trackGenre = parseGenre(track);
		GNDescriptor[] trackMood  = parseMood(track);
		GNDescriptor[] trackTempo = parseTempo(track);
		GNDescriptor[] trackOrigin = parseOrigin(track);
		// A track without its own origin, era or artist type reuses the album's. Those fields
		// therefore end up empty only when both the track and the album lack them.
		if(trackOrigin.length == 0 || trackOrigin == null) {
			trackOrigin = albumOrigin;
		}
		GNDescriptor[] trackEra = parseEra(track);
		if(trackEra.length == 0 || trackEra == null) {
			trackEra = albumEra;
		}
		GNDescriptor[] trackArtistType = parseArtistType(track);
		if(trackArtistType.length == 0 || trackArtistType == null) {
			trackArtistType = albumArtistType;
		}
		
		String trackFullTitleYomi = null;
		// Parse track phonetic tag
		Collection<Node> phonetics = GNDOM.childNodesNamed(track, "TITLE_PHONETIC");
		for (Node p : phonetics) {
		    String source = GNDOM.attributeValue(p, "DATASOURCE");
		    if (source.equals("aim-yomi")) {
		    	trackFullTitleYomi = GNDOM.getNodeValue(p);
		    }
		}
		
		String trackArtist = GNDOM.optionalSingleChildNodeValue(track, "ARTIST"); 
		String artistBetsumei = null;
		String artistYomi = null;
		// When the track has its own ARTIST, its own phonetics are read. Without one, the album
		// artist and its phonetics stand in.
		if(trackArtist != null) {
			Collection<Node> aphonetics = GNDOM.childNodesNamed(track, "ARTIST_PHONETIC");
			for (Node aphon : aphonetics) {
				String source = GNDOM.attributeValue(aphon, "DATASOURCE");
				if (source.equals("aim-yomi")) {
					artistYomi = GNDOM.getNodeValue(aphon);
				} else if (source.equals("aim-betsumei")) {
					artistBetsumei = GNDOM.getNodeValue(aphon);
				}
			}
		} else {
			// Single artist case
			trackArtist = albumArtist;
			artistYomi = albumArtistYomi;
			artistBetsumei = albumBetsumei;
		}
		// A missing track phonetic falls back to the album one, even when the track names its own
		// artist.
		if(artistYomi == null) {
			artistYomi = albumArtistYomi;
		}
		if(artistBetsumei == null){
			artistBetsumei = albumBetsumei;
		}
		String artistBioLink = null;
		String artistImageLink = null;
		// Parse track URLs; track values override the album ones
		Collection<Node> urls = GNDOM.childNodesNamed(track, "URL");
		// Track URLs replace the album biography and image URLs passed in, and the first of each
		// type wins. The review URL always stays at album level. For example, album bio URL A with
		// track bio URL B gives B, while a track with no bio URL keeps A.
		for (Node url : urls) {
		    String type = GNDOM.attributeValue(url, "TYPE");
			if(type.equals("ARTIST_BIOGRAPHY") && artistBioLink == null) {
				artistBioLink  = GNDOM.getNodeValue(url);
				artistBioUrl   = artistBioLink;
			} else if(type.equals("ARTIST_IMAGE") && artistImageLink == null) {
				artistImageLink = GNDOM.getNodeValue(url);
				artistImageUrl = artistImageLink;
			}
		}
		
			
		// Parse track link data
		GNLinkData[] trackLinkData = GNLinkData.parseLinkData(track);
		
		// No cover art, song position, duration or twelve-tone data are set here, and partial is
		// true. The constructor asserts that trackTitle is not null.
		GNSearchResponse response = new GNSearchResponse(status, albumTitle, albumFullTitleYomi, albumArtist, albumArtistYomi, albumBetsumei, 
				trackArtist, artistYomi, artistBetsumei, trackTitle, trackGNId, trackFullTitleYomi, 
				null, albumGNId, albumYear, linkData, trackLinkData, songCount,
				trackNum, null, null, albumReviewUrl,
				artistBioUrl, artistImageUrl, trackGenre, albumGenre, trackMood,
				trackTempo, trackOrigin, albumOrigin, trackEra, albumEra, trackArtistType, albumArtistType,
				null, true, inLanguage);
				
		responseArrayList.add(response);
	}
	
	/**
	 * Unlike the other descriptor parsers, this one keeps the ORD attribute and sorts the list
	 * with GNDescriptorComparator. The others keep document order and pass null as the second
	 * field.
	 */
	private GNDescriptor[] parseGenre(Node parent) {
	    Collection<Node>     nodes  = GNDOM.childNodesNamed(parent, "GENRE");
	    ArrayList<GNDescriptor> genreList = new ArrayList<GNDescriptor>(nodes.size());
	    for (Node node : nodes) {
	        genreList.add(new GNDescriptor(GNDOM.attributeValue(node, "ID"),
	                                       GNDOM.attributeValue(node, "ORD"),
	                                       GNDOM.getNodeValue(node)));
	    }
	    if (genreList.size() > 0) {
	        Collections.sort(genreList, new GNDescriptorComparator());
	    }
	    GNDescriptor[] genres = new GNDescriptor[genreList.size()];
	    return genreList.toArray(genres);
	}

	/**
	 * Each MOOD child becomes one descriptor holding its ID attribute and its text. With no MOOD
	 * children the result is an empty array.
	 */
	private GNDescriptor[] parseMood(Node parent) {
	    Collection<Node>     nodes = GNDOM.childNodesNamed(parent, "MOOD");
	    ArrayList<GNDescriptor> moodList  = new ArrayList<GNDescriptor>(nodes.size());
	    for (Node node : nodes) {
	        moodList.add(new GNDescriptor(GNDOM.attributeValue(node, "ID"), null, GNDOM.getNodeValue(node)));
	    }
	    GNDescriptor[] moods = new GNDescriptor[moodList.size()];
	    return moodList.toArray(moods);
	}

	private GNDescriptor[] parseTempo(Node parent) {
	    Collection<Node>      nodes = GNDOM.childNodesNamed(parent, "TEMPO");
	    ArrayList<GNDescriptor> tempoList = new ArrayList<GNDescriptor>(nodes.size());
	    for (Node node : nodes) {
	    	tempoList.add(new GNDescriptor(GNDOM.attributeValue(node, "ID"), null, GNDOM.getNodeValue(node)));
	    }
	    GNDescriptor[] tempos = new GNDescriptor[tempoList.size()];
	    return tempoList.toArray(tempos);
	}

	/**
	 * Reads ARTIST_ORIGIN children. parseEra and parseArtistType follow the same pattern for
	 * ARTIST_ERA and ARTIST_TYPE.
	 */
	private GNDescriptor[] parseOrigin(Node parent) {
	    Collection<Node>        nodes        = GNDOM.childNodesNamed(parent, "ARTIST_ORIGIN");
	    ArrayList<GNDescriptor> originList = new ArrayList<GNDescriptor>(nodes.size());
	    for (Node node : nodes) {
	    	originList.add(new GNDescriptor(GNDOM.attributeValue(node, "ID"), null, GNDOM.getNodeValue(node)));
	    }
	    GNDescriptor[] originArray = new GNDescriptor[originList.size()];
	    return originList.toArray(originArray);
	}

	private GNDescriptor[] parseEra(Node parent) {
	    Collection<Node>        nodes        = GNDOM.childNodesNamed(parent, "ARTIST_ERA");
	    ArrayList<GNDescriptor> originList = new ArrayList<GNDescriptor>(nodes.size());
	    for (Node node : nodes) {
	    	originList.add(new GNDescriptor(GNDOM.attributeValue(node, "ID"), null, GNDOM.getNodeValue(node)));
	    }
	    GNDescriptor[] originArray = new GNDescriptor[originList.size()];
	    return originList.toArray(originArray);
	}

	private GNDescriptor[] parseArtistType(Node parent) {
	    Collection<Node>        nodes        = GNDOM.childNodesNamed(parent, "ARTIST_TYPE");
	    ArrayList<GNDescriptor> originList = new ArrayList<GNDescriptor>(nodes.size());
	    for (Node node : nodes) {
	    	originList.add(new GNDescriptor(GNDOM.attributeValue(node, "ID"), null, GNDOM.getNodeValue(node)));
	    }
	    GNDescriptor[] originArray = new GNDescriptor[originList.size()];
	    return originList.toArray(originArray);
	}
	
}
