/*
 * A named global with fixed leading subscripts, holding a GlobalMap tree of entries below them.
 * addGlobal walks the Global's own subscripts, creating nodes as needed, and
 * getValueFromSubindizes reads along a path without creating anything. toString, getDeepCopy and
 * hasEqualContent each walk the same tree.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.util.List;
import java.util.Map;

public class Globals
{
	public Globals(String name, String... indizes)
	{
		this.name = name;
		this.indizes = indizes;
	}
	public GlobalMap getGlobalMap() { return globalMap; }

	public void ensureCapacity(int minCapacity) {}
	/**
	 * The path follows the Global's subscripts relative to this object's leading subscripts. A
	 * Global already at that node is replaced, and zero subscripts set the root value.
	 */
	public void addGlobal(Global global)
	{
		GlobalMap lastGM = globalMap;
		for( String index : global.getIndizes() )
		{
			lastGM = lastGM.get(index);
		}
		lastGM.setValue(global);
	}
	public Global addGlobal(String... indizes)
	{
		Global global = new Global(indizes);
		addGlobal(global);
		return global;
	}
	/**
	 * A missing path, a node without a Global, or a Global without a value all give null. Called
	 * with no arguments, it returns the root value.
	 */
	public String getValueFromSubindizes(String... indizes)
	{
		GlobalMap lastGM = globalMap;
		for( String index : indizes )
		{
			if( lastGM == null )
				return null;
			lastGM = lastGM.getGlobalMap().get(index);
		}
		if( lastGM != null && lastGM.getValue() != null )
			return lastGM.getValue().getValue();
		return null;
	}
	public List<Global> getGlobals()
	{
		return globalMap.getAllGlobals();
	}
	public List<Global> getGlobals(boolean numericallyOrdered)
	{
		return numericallyOrdered ? globalMap.getAllGlobalsNumericallyOrdered() : globalMap.getAllGlobals();
	}
	public List<Global> getGlobalsNumericallyOrdered()
	{
		return globalMap.getAllGlobalsNumericallyOrdered();
	}
	public String[] getIndizes() { return indizes; }

	/**
	 * Prints one line per Global, in getGlobals order, which puts children before their parent.
	 * For example, name "UA", leading subscripts {"1"} and a Global {"M2"} with value "x" give
	 * "^UA(1,M2)=x". A null value prints " EMPTY".
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( Global g : getGlobals() )
		{
			sb.append("^"+name+"(");
			for( int i=0; i<indizes.length; i++ )
			{
				sb.append(indizes[i]);
				if( i<indizes.length-1)
					sb.append(",");
			}
			for( int i=0; i<g.getIndizes().length; i++ )
			{
				if( i==0 && indizes.length>0 )
					sb.append(",");
				sb.append(g.getIndizes()[i]);
				if( i<g.getIndizes().length-1)
					sb.append(",");
			}
			sb.append(")");
			if( g.getValue() != null )
			{
				sb.append("=");
				sb.append(g.getValue()+"\n");
			}
			else
				sb.append(" EMPTY\n");
		}
		return sb.toString();
	}

	public String getName() { return name; }

	/**
	 * Each node gets a new Global with the same value. The subscript arrays, the leading ones as
	 * well as each Global's, are shared with the source. Empty intermediate nodes are copied too,
	 * because destination.get creates them.
	 */
	public Globals getDeepCopy()
	{
		Globals globals = new Globals(name,indizes);
		fillGlobalMap(globals.getGlobalMap(),getGlobalMap());
		return globals;
	}

	private void fillGlobalMap(GlobalMap destination, GlobalMap source)
	{
		for( Map.Entry<String,GlobalMap> es : source.getGlobalMap().entrySet() )
		{
			fillGlobalMap(destination.get(es.getKey()),es.getValue());
		}
		if( source.getValue()!=null )
		{
			destination.setValue(new Global(source.getValue().getIndizes()));
			destination.getValue().setValue(source.getValue().getValue());
		}
	}

	public boolean hasEqualContent(Globals globals)
	{
		if( !name.equals(globals.getName()) )
			return false;

		if( indizes.length != globals.getIndizes().length )
			return false;

		for( int i=0; i<indizes.length; i++ )
		{
			if( !indizes[i].equals(globals.getIndizes()[i]) )
				return false;
		}

		return hasEqualContent(getGlobalMap(),globals.getGlobalMap());
	}

	/**
	 * True if any node in the subtree holds a Global, even one whose value is null.
	 */
	private boolean hasContent(GlobalMap globalMap)
	{
		if( globalMap.getValue() != null )
			return true;
		for( Map.Entry<String,GlobalMap> es : globalMap.getGlobalMap().entrySet() )
			if( hasContent(es.getValue()) )
				return true;
		return false;
	}

	/**
	 * A missing side counts as equal to a subtree holding no Global, so empty branches created by
	 * GlobalMap.get do not make two trees differ. Values must be equal strings or both null, and a
	 * Global on one side only means unequal. The Globals' own subscript arrays are not compared.
	 */
	private boolean hasEqualContent(GlobalMap first, GlobalMap second)
	{
		if( first==null || second==null )
		{
			if( (first!=null && hasContent(first)) || (second!=null && hasContent(second)) )
				return false;
			else
				return true;
		}

		if( first.getValue() != null && second.getValue() != null )
		{
			if( first.getValue().getValue() != null && second.getValue().getValue() != null )
			{
				if( !first.getValue().getValue().equals(second.getValue().getValue()) )
					return false;
			}
			else if( !(first.getValue().getValue()==null && second.getValue().getValue()==null) )
				return false;
		}
		else if( !(first.getValue()==null && second.getValue()==null) )
			return false;

		for( Map.Entry<String,GlobalMap> es : first.getGlobalMap().entrySet() )
		{
			GlobalMap secondValue = second.getGlobalMap().get(es.getKey());

			if( !hasEqualContent(es.getValue(),secondValue) )
				return false;
		}

		// The second loop catches keys present only in the second tree, which the first loop never
		// visits.
		for( Map.Entry<String,GlobalMap> es : second.getGlobalMap().entrySet() )
		{
			GlobalMap secondValue = first.getGlobalMap().get(es.getKey());

			if( !hasEqualContent(es.getValue(),secondValue) )
				return false;
		}

		return true;
	}

	String name = null;
	String[] indizes = null;
	GlobalMap globalMap = new GlobalMap();
}
