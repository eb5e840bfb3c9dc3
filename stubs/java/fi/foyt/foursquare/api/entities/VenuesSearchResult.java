// Replacement of the Foursquare client's VenuesSearchResult: the venues a search found.
package fi.foyt.foursquare.api.entities;

public class VenuesSearchResult {

	private final CompactVenue[] venues;

	public VenuesSearchResult(CompactVenue[] venues) {
		this.venues = venues;
	}

	public CompactVenue[] getVenues() {
		return venues;
	}
}
