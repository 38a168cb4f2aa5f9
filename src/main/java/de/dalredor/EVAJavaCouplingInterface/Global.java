/*
 * A Serializable single entry of a global, made of an array of subscript strings and an optional
 * value. It is the object that Globals stores at the end of a subscript path in its GlobalMap
 * tree.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;

/**
 * Globale Variable in EVA
 */
public class Global implements Serializable
{
	private static final long serialVersionUID = 903989835298085639L;

	/**
	 * The varargs array is stored as given, so setIndex also changes the caller's array.
	 */
	public Global(String... indizes) { this.indizes = indizes; }

	public void setIndizes(String... indizes) { this.indizes = indizes; }
	public void setValue(String value) { this.value = value; }
	/**
	 * Overwrites one subscript in place; indexNumber must lie within the existing array.
	 */
	public void setIndex(int indexNumber, String value) { indizes[indexNumber] = value; }
	public String[] getIndizes() { return indizes; }
	public String getValue() { return value; }
	/**
	 * If either array is null, or both are, the result is false. The lengths of all elements are
	 * compared first, as a cheap pass before the full equals pass. Elements must be non-null.
	 */
	public boolean equalIndizes(String... indizes)
	{
		if( this.indizes==null ||
			indizes==null ||
			this.indizes.length != indizes.length )
		{
			return false;
		}
		for( int i=this.indizes.length-1; i>=0; i-- )
		{
			if( this.indizes[i].length() != indizes[i].length() )
				return false;
		}
		for( int i=this.indizes.length-1; i>=0; i-- )
		{
			if( !this.indizes[i].equals(indizes[i]) )
				return false;
		}
		return true;
	}

	private String[] indizes = null;
	private String value = null;
}
