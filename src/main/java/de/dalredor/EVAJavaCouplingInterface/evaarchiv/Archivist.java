/*
 * Holds one archivist record and converts it to and from a caret-separated line of nine fields:
 * uci, acronym, akz, name, password, gruppe, farbe, and two J/N flags for attendant and author.
 * ArchivistMap builds instances from server output through the string constructor, and toString
 * writes the same field order back. The setters for acronym, name and password cap lengths, while
 * both constructors store values unchecked. equals and hashCode cover all nine fields.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.util.Objects;

public final class Archivist
{
	/**
	 * Fields are assigned by position. String.split drops trailing empty parts, so a short input
	 * such as "U1^AB" sets only uci and acronym and leaves the rest at their defaults. Parts after
	 * the ninth are ignored, and no length limits apply here. A null input gives an all-default
	 * record.
	 */
	public Archivist(String fromString)
	{
		if(fromString != null)
		{
			String[] fs = fromString.split("\\^");

			for(int i=0; i < fs.length; i++)
			{
				switch(i)
				{
				case 0: this.uci = fs[i]; break;
				case 1: this.acronym = fs[i]; break;
				case 2: this.akz = fs[i]; break;
				case 3: this.name = fs[i]; break;
				case 4: this.password = fs[i]; break;
				case 5: this.gruppe = fs[i]; break;
				case 6: this.farbe = fs[i]; break;
				// Only an exact "J" counts as true; "N", "j" or an empty part all give false.
				case 7: this.isAttendant = Objects.equals(fs[i], "J"); break;
				case 8: this.isAuthor = Objects.equals(fs[i], "J"); break;
				default:
					break;
				} // switch
			} // for
		} // if
	} // Archivist
	
	public Archivist(String uci, String acronym, String akz, String name, String password, String gruppe, String farbe, boolean isAttendant, boolean isAuthor)
	{
		this.uci = uci;
		this.acronym = acronym;
		this.akz = akz;
		this.name = name;
		this.password = password;
		this.gruppe = gruppe;
		this.farbe = farbe;
		this.isAttendant = isAttendant;
		this.isAuthor = isAuthor;
	}
	
	public String getUCI()
	{
		return uci;
	}

	public void setUCI(String uci)
	{
		this.uci = uci;
	}
	
	public String getAcronym()
	{
		return acronym;
	}
	
	public void setAcronym(String acronym)
	{
		// Values over 20 characters are cut, e.g. a 25-character acronym keeps its first 20.
		if(acronym.length() > ACRONYM_MAX_LEN)
		{
			acronym = acronym.substring(0, ACRONYM_MAX_LEN);
		}
		
		this.acronym = acronym;
	}
	
	public String getAKZ()
	{
		return akz;
	}
	
	public void setAKZ(String akz)
	{
		this.akz = akz;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		// A null or empty name is ignored and the previous name kept; longer names are cut to 60
		// characters.
		if(name != null && name.length() > 0)
		{
			if(name.length() > NAME_MAX_LEN)
			{
				name = name.substring(0, NAME_MAX_LEN);
			}
			this.name = name;
		}
	}
	
	public String getPassword()
	{
		return this.password;
	}
	
	public void setPassword(String password)
	{
		// Unlike setName, an empty password is accepted here; only null is ignored.
		if(password != null)
		{
			if(password.length() > PASSWORD_MAX_LEN)
			{
				password = password.substring(0, PASSWORD_MAX_LEN);
			}
			this.password = password;
		}
	}
	
	public String getGruppe()
	{
		return this.gruppe;
	}
	
	public void setGruppe(String gruppe)
	{
		this.gruppe = gruppe;
	}
	
	/**
	 * The stored farbe text is handed to MumpsHelper on each call; no Color array is kept in this
	 * object.
	 */
	public Color[] getFarbe()
	{
		return MumpsHelper.getMumpsColors(farbe);
	}
	
	public boolean isAttendant()
	{
		return this.isAttendant;
	}
	
	public void setAttendant(boolean isAttendant)
	{
		this.isAttendant = isAttendant;
	}
	
	public boolean isAuthor()
	{
		return this.isAuthor;
	} // isAuthor
	
	public void setAuthor(boolean isAuthor)
	{
		this.isAuthor = isAuthor;
	} // setAuthor
	
	@Override
	public String toString()
	{
		// Writes the fields in the order the string constructor reads them, with flags as J or N.
		// A record built from such a line therefore yields that line again, as long as no field
		// contains a caret.
		return this.uci
				+ "^" + this.acronym
				+ "^" + this.akz
				+ "^" + this.name
				+ "^" + this.password
				+ "^" + this.gruppe
				+ "^" + this.farbe
				+ "^" + (this.isAttendant ? "J" : "N")
				+ "^" + (this.isAuthor ? "J" : "N");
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
			Archivist a = (Archivist)o;
			// The class must match exactly and all nine fields must agree, password included.
			return uci.equals(a.uci)
					&& acronym.equals(a.acronym)
					&& akz.equals(a.akz)
					&& name.equals(a.name)
					&& password.equals(a.password)
					&& gruppe.equals(a.gruppe)
					&& farbe.equals(a.farbe)
					&& isAttendant == a.isAttendant
					&& isAuthor == a.isAuthor;
		}
	}
	
	@Override
	public int hashCode()
	{
		// Mixes the same nine fields as equals, in declaration order, so equal records hash alike;
		// null strings count as 0 and flags as 1 or 0.
		int hash = 17;
		int multi = 59;
		
		hash = hash * multi + (uci == null ? 0 : uci.hashCode());
		hash = hash * multi + (acronym == null ? 0 : acronym.hashCode());
		hash = hash * multi + (akz == null ? 0 : akz.hashCode());
		hash = hash * multi + (name == null ? 0 : name.hashCode());
		hash = hash * multi + (password == null ? 0 : password.hashCode());
		hash = hash * multi + (gruppe == null ? 0 : gruppe.hashCode());
		hash = hash * multi + (farbe == null ? 0 : farbe.hashCode());
		hash = hash * multi + (isAttendant ? 1 : 0);
		hash = hash * multi + (isAuthor ? 1 : 0);
		
		return hash;
	}
	
	public final static int NAME_MAX_LEN = 60;
	public final static int ACRONYM_MAX_LEN = 20;
	public final static int PASSWORD_MAX_LEN = 60;
	
	private String uci = "";
	private String acronym = "";
	private String akz = "";
	private String name = "";
	private String password = "";
	private String gruppe = "";
	private String farbe = "";
	private boolean isAttendant = false;
	private boolean isAuthor = false;
	
}
