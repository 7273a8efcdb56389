/*
 * Declares the single operation that turns a source into a Route.
 */
package au.com.zalsalix.map.gson;

public interface Parser {

	public Route parse();

}
