/*
 * Holds one document type record and converts it to and from a caret-separated line: index, name,
 * deleted and killed flags, retention period and read-confirmation flag. DocTypeMap parses server
 * lines with the string constructor and keys the result by the index. Unlike Archivist, flags are
 * written and read as true or false. Numeric parts that fail to parse fall back to -1 for the
 * index and 0 for the retention period.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

public final class DocType
{
	/**
	 * For example, "5^Befund^false^true^10^true" gives index 5, name Befund, not deleted, killed,
	 * retention 10 and read confirmation on. Missing trailing parts keep their defaults, and parts
	 * after the sixth are ignored.
	 */
	public DocType(String fromString)
	{
		if(fromString != null)
		{
			String[] fs = fromString.split("\\^");

			for(int i=0; i < fs.length; i++)
			{
				String s = fs[i];
				if(i == 0)
				{
					try
					{
						this.dbIndex = Integer.parseInt(s);
					}
					catch(NumberFormatException e)
					{
						this.dbIndex = -1;
					}
				}
				else if(i == 1)
				{
					this.name = s;
				}
				else if(i == 2)
				{
					// Boolean.parseBoolean yields true only for "true" in any letter case, so "J"
					// or "1" here read as false.
					this.isDeleted = Boolean.parseBoolean(s);
				}
				else if(i == 3)
				{
					this.isKilled = Boolean.parseBoolean(s);
				}
				else if(i == 4)
				{
					try
					{
						this.retentionPeriod = Integer.parseInt(s);
					}
					catch(NumberFormatException e)
					{
						this.retentionPeriod = 0;
					}
				} // RetentionPeriod
				else if(i == 5)
				{
					this.hasReadConfirmation = Boolean.parseBoolean(s);
				}
			} // for
		} // if
	} // DocType
	
	/**
	 * Sets only the index; the name stays empty, the flags false and the retention period 0.
	 */
	public DocType(Integer dbIndex)
	{
		this.dbIndex = dbIndex;
	}
	
	public DocType(int dbIndex, String name, boolean isDeleted, boolean isKilled, int retentionPeriod, boolean hasReadConfirmation)
	{
		this.dbIndex = dbIndex;
		this.name = name;
		this.isDeleted = isDeleted;
		this.isKilled = isKilled;
		this.retentionPeriod = retentionPeriod;
		this.hasReadConfirmation = hasReadConfirmation;
	}
	
	public Integer getDBIndex()
	{
		return dbIndex;
	}
	
	public void setDBIndex(Integer dbIndex)
	{
		this.dbIndex = dbIndex;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Null or empty names are ignored; longer ones are cut to 30 characters.
	 */
	public void setName(String name)
	{
		if(name != null && name.length() > 0)
		{
			if(name.length() > NAME_MAX_LEN)
			{
				name = name.substring(0, NAME_MAX_LEN);
			}
			this.name = name;
		}
	}
	
	public boolean isDeleted()
	{
		return this.isDeleted;
	}
	
	public void setDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}
	
	public boolean isKilled()
	{
		return this.isKilled;
	}
	
	public void setKilled(boolean isKilled)
	{
		this.isKilled = isKilled;
	} // setKilled
	
	public int getRetentionPeriod()
	{
		return this.retentionPeriod;
	}
	
	public void setRetentionPeriod(int retentionPeriod)
	{
		this.retentionPeriod = retentionPeriod;
	}
	
	public boolean hasReadConfirmation()
	{
		return this.hasReadConfirmation;
	}
	
	public void setReadConfirmation(boolean hasReadConfirmation)
	{
		this.hasReadConfirmation = hasReadConfirmation;
	}
	
	@Override
	public String toString()
	{
		// Writes the order the string constructor reads, with booleans as true or false. The
		// output therefore parses back to an equal object when the name contains no caret.
		return this.dbIndex
				+ "^" + this.name
				+ "^" + this.isDeleted
				+ "^" + this.isKilled
				+ "^" + this.retentionPeriod
				+ "^" + this.hasReadConfirmation;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		else if(o == this)
			return true;
		else if(!o.getClass().equals(this.getClass()))
			return false;
		else
		{
			DocType d = (DocType)o;
			return dbIndex.equals(d.dbIndex)
					&& name.equals(d.name)
					&& isDeleted == d.isDeleted
					&& isKilled == d.isKilled
					&& retentionPeriod ==  d.retentionPeriod
					&& hasReadConfirmation == d.hasReadConfirmation;
		}
	}
	
	@Override
	public int hashCode()
	{
		int hash = 17;
		int multi = 59;
		
		// Takes the index value directly and follows the field order of equals, so equal objects
		// hash alike.
		hash = hash * multi + dbIndex.intValue();
		hash = hash * multi + (name == null ? 0 : name.hashCode());
		hash = hash * multi + (isDeleted ? 1 : 0);
		hash = hash * multi + (isKilled ? 1 : 0);
		hash = hash * multi + retentionPeriod;
		hash = hash * multi + (hasReadConfirmation ? 1 : 0);
		
		return hash;
	}
	
	public final static int NAME_MAX_LEN = 30;
	
	private Integer dbIndex = -1;
	private String name = "";
	private boolean isDeleted = false;
	private boolean isKilled = false;
	private int retentionPeriod = 0;
	private boolean hasReadConfirmation = false;
	
}
