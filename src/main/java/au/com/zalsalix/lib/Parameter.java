/*
 * Mutable holder for one parameter's name and value; the two-argument constructor stores what it
 * is given, null included.
 */
package au.com.zalsalix.lib;

/**
 * One name and value row of sys_parameter. Both start empty, which is what callers see for a
 * parameter that is not stored.
 */
public class Parameter
{
	public String parameterName;
	public String parameterValue;
	
	public Parameter()
	{
		parameterName = "";
		parameterValue = "";
	}
	
	public Parameter(String name, String value)
	{
		parameterName = name;
		parameterValue = value;
	}
}
