// Replacement of the Foursquare client's ResultMeta: the error detail of a call, null when it succeeded.
package fi.foyt.foursquare.api;

public class ResultMeta {

	private final String errorDetail;

	ResultMeta(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public String getErrorDetail() {
		return errorDetail;
	}
}
