/*
 * One node of a tree of subscripts. Each node maps subscript strings to child nodes in a TreeMap
 * and may hold the Global whose subscript path ends there. Globals builds the tree through get and
 * flattens it with the two traversal methods.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GlobalMap
{
	public GlobalMap() {}

	/**
	 * The other map's TreeMap is shared, not copied, so later changes through either map show in
	 * both.
	 */
	public void replaceWith(GlobalMap anotherMap)
	{
		value = anotherMap.value;
		globalMap = anotherMap.globalMap;
	}
	public void setValue(Global value) { this.value = value; }
	public Global getValue() { return value; }
	public TreeMap<String,GlobalMap> getGlobalMap() { return globalMap; }
	/**
	 * Creates and inserts an empty child for a missing key, so lookups through this method grow
	 * the tree. Globals.getValueFromSubindizes uses getGlobalMap().get to avoid that.
	 */
	public GlobalMap get(String index)
	{
		GlobalMap retVal = globalMap.get(index);
		if( retVal == null )
		{
			retVal = new GlobalMap();
			globalMap.put(index,retVal);
		}
		return retVal;
	}

	/**
	 * Pre-order: the node's own Global comes first, then children whose key parses as int in
	 * numeric order, then the remaining keys in string order, each recursively. For keys
	 * "10","2","A" this gives 2, 10, A, whereas plain string order gives "10","2","A".
	 */
	public List<Global> getAllGlobalsNumericallyOrdered()
	{
		TreeMap<String,GlobalMap> alphanumericalOrderung = new TreeMap<String,GlobalMap>();
		TreeMap<Integer,GlobalMap> numericalOrderung = new TreeMap<Integer,GlobalMap>();
		for( Map.Entry<String,GlobalMap> entry : globalMap.entrySet() )
		{
			try
			{
				int number = Integer.parseInt(entry.getKey());
				numericalOrderung.put(number,entry.getValue());
			}
			catch( NumberFormatException e )
			{
				alphanumericalOrderung.put(entry.getKey(),entry.getValue());
			}
		}

		LinkedList<Global> globals = new LinkedList<Global>();
		if( value!=null )
			globals.add(value);
		for( GlobalMap gm : numericalOrderung.values() )
			for( Global g : gm.getAllGlobalsNumericallyOrdered() )
				globals.add(g);
		for( GlobalMap gm : alphanumericalOrderung.values() )
			for( Global g : gm.getAllGlobalsNumericallyOrdered() )
				globals.add(g);
		return globals;
	}
	/**
	 * Post-order: children come first in string key order, and the node's own Global comes last.
	 */
	public List<Global> getAllGlobals()
	{
		LinkedList<Global> globals = new LinkedList<Global>();
		for( GlobalMap gm : globalMap.values() )
			for( Global g : gm.getAllGlobals() )
				globals.add(g);
		if( value != null )
			globals.add(value);
		return globals;
	}

	private TreeMap<String,GlobalMap> globalMap = new TreeMap<String,GlobalMap>();
	private Global value = null;
}
