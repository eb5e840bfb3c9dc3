// Replacement of the Foursquare client's Result: the meta and the result of a call.
package fi.foyt.foursquare.api;

public class Result<T> {

	private final ResultMeta meta;
	private final T result;

	Result(ResultMeta meta, T result) {
		this.meta = meta;
		this.result = result;
	}

	public ResultMeta getMeta() {
		return meta;
	}

	public T getResult() {
		return result;
	}
}
