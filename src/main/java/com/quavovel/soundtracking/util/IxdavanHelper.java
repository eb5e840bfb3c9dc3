/*
 * Builds a multi-line text dump of a GNSearchResponse for debugging. It prints the first album and
 * track link entries when present, followed by a fixed list of response fields, each on its own
 * line.
 */
package com.quavovel.soundtracking.util;

import com.ixdavan.mmid.MobileSDK.GNLinkData;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;

public class IxdavanHelper {
	/**
	 * Builds a print out of the raw data from the GNSearchResponse; useful for
	 * debugging.
	 */
	public static String printIxdavanResponse(GNSearchResponse resp) {
		// Each part begins with a newline, so the result starts with a blank line. A field that is
		// a null object appears as the text "null".
		String ret = "";
		// only the first link data entry is printed
		if (resp.getAlbumLinkData() != null && resp.getAlbumLinkData().length > 0) {
			GNLinkData[] albumLinkData = resp.getAlbumLinkData();
			String ab = albumLinkData[0].getSource() + " " + albumLinkData[0].getId();
			ret += "\nAlbumLinkData: " + ab;
		}
		if (resp.getTrackLinkData() != null && resp.getTrackLinkData().length > 0) {
			GNLinkData[] trackLinkData = resp.getTrackLinkData();
			String td = trackLinkData[0].getSource() + " " + trackLinkData[0].getId();
			ret += "\nTrackLinkData: " + td;
		}
		// These fields are added unconditionally, whatever the link data held.
		ret += "\nAlbumId: " + resp.getAlbumId();
		ret += "\nAlbumReleaseYear: " + resp.getAlbumReleaseYear();
		ret += "\nAlbumReview: " + resp.getAlbumReview();
		ret += "\nAlbumTitle: " + resp.getAlbumTitle();
		ret += "\nAlbumTitleYomi: " + resp.getAlbumTitleYomi();
		ret += "\nAlbumTrackCount: " + resp.getAlbumTrackCount();
		ret += "\nArtistBetsumei: " + resp.getArtistBetsumei();
		ret += "\nArtistBiography: " + resp.getArtistBiography();
		ret += "\nArtistYomi: " + resp.getArtistYomi();
		ret += "\nArtist: " + resp.getArtist();
		ret += "\nGenre: " + resp.getAlbumGenre();
		ret += "\nSongPosition: " + resp.getSongPosition();
		ret += "\nTrackId: " + resp.getTrackId();
		ret += "\nTrackNumber: " + resp.getTrackNumber();
		ret += "\nTrackTitle: " + resp.getTrackTitle();
		ret += "\nTrackTitleYomi: " + resp.getTrackTitleYomi();
		return ret;
	}
}
