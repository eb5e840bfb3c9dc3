// Replacement of the Foursquare client's FoursquareApiException: the place data or the API's answer could not be read.
package fi.foyt.foursquare.api;

public class FoursquareApiException extends Exception {

	public FoursquareApiException(Throwable cause) {
		super(cause);
	}
}
